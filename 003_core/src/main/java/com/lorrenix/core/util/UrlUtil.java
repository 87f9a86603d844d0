package com.lorrenix.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UrlUtil {
    private static final Log log = LogFactory.getLog(UrlUtil.class);

    /**
     * The content of the URL as UTF-8 text, or null when it cannot be loaded.
     */
    public static String loadUrl(String url) {
        try {
            InputStream in = new URL(url).openStream();
            try {
                return FileUtil.readText(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            log.warn("Failed to load " + url + ": " + e);
            return null;
        }
    }

    /**
     * Downloads the URL into the file, replacing its content. The file's folder must exist.
     */
    public static void saveUrlToFile(String url, File file) throws IOException {
        InputStream in = new URL(url).openStream();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                FileUtil.copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
