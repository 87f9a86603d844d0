package com.lorrenix.core.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A fresh folder under the system temp folder, removed with all its content by dispose.
 */
public class TempDirectory {
    private File directory;

    /**
     * Creates a new, empty folder; getDirectory returns it afterwards.
     */
    public void create() {
        try {
            directory = Files.createTempDirectory("lorrenix").toFile();
        } catch (IOException e) {
            throw new RuntimeException("Failed to create a temporary directory", e);
        }
    }

    /**
     * Deletes the folder and everything in it.
     */
    public void dispose() {
        delete(directory);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public File getDirectory() {
        return directory;
    }
}
