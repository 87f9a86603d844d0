/*
 * Turns UTF-8 text into GZIP bytes and back entirely in memory; uncompress(compress(s)) returns s.
 */
package com.lorrenix.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP compression of UTF-8 text.
 */
public class StringCompressor {
    private static final String ENCODING = "UTF-8";

    public static byte[] compress(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(bytes);
        out.write(text.getBytes(ENCODING));
        // Closing finishes the GZIP stream and writes its trailer; taking the bytes before this
        // would give truncated data.
        out.close();
        return bytes.toByteArray();
    }

    public static String uncompress(byte[] compressed) throws IOException {
        // The GZIP header is read here, so bytes that are not GZIP fail at once with an
        // IOException.
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            FileUtil.copy(in, bytes);
        } finally {
            in.close();
        }
        return new String(bytes.toByteArray(), ENCODING);
    }
}
