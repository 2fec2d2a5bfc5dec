/*
 * Holds the userName map key as a shared string constant.
 */
package com.vk.vkgrabber;

public final class UserFields {

    public static String userName = "userName";
}
