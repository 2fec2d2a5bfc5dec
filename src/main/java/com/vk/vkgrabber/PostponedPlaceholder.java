/*
 * Empty final class with no fields, constructors or methods.
 */
package com.vk.vkgrabber;

public final class PostponedPlaceholder {
}
