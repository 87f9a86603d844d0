/*
 * Reads and writes the system clipboard through AWT, with this class acting as the clipboard
 * owner. Writes accept any Transferable, and reads return plain text only.
 */
package com.lorrenix.core.util;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CopyUtil implements ClipboardOwner {
    private static final Log log = LogFactory.getLog(Encryption.class);

    /**
     * Nothing is done when another application takes over the clipboard.
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }

    public static void setClipboardContents(Transferable content) {
        getSystemClipboard().setContents(content, new CopyUtil());
    }

    public static String getClipboardContents() {
        // This empty string is returned when the clipboard holds no text or reading fails, so
        // callers cannot tell those cases apart from empty text.
        String fetchedData = "";
        Transferable contents = getSystemClipboard().getContents(null);
        boolean hasTransferableText = (contents != null) &&
                contents.isDataFlavorSupported(DataFlavor.stringFlavor);
        if (hasTransferableText) {
            try {
                // The two failure types are only logged, and fetchedData keeps its empty value.
                fetchedData = (String) contents.getTransferData(DataFlavor.stringFlavor);
            } catch (UnsupportedFlavorException e) {
                log.error(e, e);
            } catch (IOException e) {
              log.error(e, e);
            }
        }
        return fetchedData;
    }

    private static Clipboard getSystemClipboard() {
        // In a headless environment Toolkit throws HeadlessException here, and neither caller
        // catches it.
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }

}
