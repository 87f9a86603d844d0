package com.lorrenix.core.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileUtil {
    private static final Log log = LogFactory.getLog(FileUtil.class);

    private static final String ENCODING = "UTF-8";

    /**
     * Text of a classpath resource, e.g. "/version_info.txt", or null when it is missing or
     * unreadable.
     */
    public static String loadResource(String name) {
        return loadData(name, true, false);
    }

    /**
     * Text of a file, by a path relative to the working folder or absolute, or null when it is
     * missing or unreadable.
     */
    public static String loadFile(String name) {
        return loadData(name, false, false);
    }

    /**
     * Reads UTF-8 text from the classpath when fromResource is set, else from the file system.
     * With tryOther, a name not found there is looked up in the other place too. Returns null
     * when nothing could be read.
     */
    public static String loadData(String name, boolean fromResource, boolean tryOther) {
        String data = fromResource ? readResource(name) : readFile(name);
        if (data == null && tryOther) {
            data = fromResource ? readFile(name) : readResource(name);
        }
        return data;
    }

    private static String readResource(String name) {
        InputStream in = FileUtil.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        return readAndClose(in, name);
    }

    private static String readFile(String name) {
        File file = new File(name);
        if (!file.isFile()) {
            return null;
        }
        try {
            return readAndClose(new FileInputStream(file), name);
        } catch (IOException e) {
            log.warn("Failed to open " + name, e);
            return null;
        }
    }

    private static String readAndClose(InputStream in, String name) {
        try {
            return readText(in);
        } catch (IOException e) {
            log.warn("Failed to read " + name, e);
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads the whole stream as UTF-8 text; the stream is left open.
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(in, bytes);
        return new String(bytes.toByteArray(), ENCODING);
    }

    /**
     * Copies the stream to its end; neither stream is closed.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Copies the content of source to target, replacing an existing target. The target's folder
     * must exist.
     */
    public static void copy(File source, File target) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
