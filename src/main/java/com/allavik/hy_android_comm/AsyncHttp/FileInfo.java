/*
 * Holds one file's name, path and MIME type; two common image types are provided.
 */
package com.allavik.hy_android_comm.AsyncHttp;

public class FileInfo {
    public static final String MIME_JPEG = "image/jpeg";
    public static final String MIME_PNG = "image/png";

    public String fileName;
    public String filePath;
    public String fileType;
}
