/*
 * Names the docs.save API method and its file parameter key.
 */
package com.vk.api.docs;

public final class DocsSave {

    public static String METHOD = "docs.save";

    public static String FILE = "file";
}
