/*
 * Opens the given URI in the desktop's default browser through java.awt.Desktop.
 */
package com.lorrenix.core.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

public class UrlOpener {
    public static void openUrl(URI url) throws IOException{
        Desktop.getDesktop().browse(url);
    }
}
