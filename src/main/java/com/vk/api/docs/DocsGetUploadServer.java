/*
 * Holds the API method name used to request a document upload server.
 */
package com.vk.api.docs;

public final class DocsGetUploadServer {

    public static String METHOD = "docs.getUploadServer";
}
