package com.lorrenix.client.swing;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Launcher {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // Only 1.6, 1.7 and 1.8 runtimes are accepted, from vendors whose name contains sun,
        // oracle or apple in any case. Anything else gets the error dialog.
        String version = System.getProperty("java.runtime.version");
        String vendor = System.getProperty("java.vendor");
        boolean okVendor = vendor != null && (vendor.toLowerCase().contains("sun") || vendor.toLowerCase().contains("oracle") || vendor.toLowerCase().contains("apple"));
        if (okVendor && (version.startsWith("1.6") || version.startsWith("1.7") || version.startsWith("1.8"))) {
            // Loaded by name only after the check passes. StartupLoader is created before LorreNix.
            Class loader = Class.forName("com.lorrenix.client.swing.StartupLoader");
            loader.newInstance();
            Class tgt = Class.forName("com.lorrenix.client.swing.LorreNix");
            tgt.newInstance();
        } else {
            JFrame frame = new JFrame("Unable to start LorreNix!");
            JEditorPane text = new JEditorPane(
                    "text/html",
                    "<html><body>"+
                    "Java 6 or newer from Sun, Oracle or Apple is required to run LorreNix!<br><br>"+
                    "Detected version is <b>"+version+"; "+vendor+"</b>.<br><br>"+
                    "Please, visit <i>http://www.oracle.com/technetwork/java/javase/downloads/index.html</i> to get the latest<br>"+
                    "version of Java SE Runtime Environment (JRE).<br>");
            
            text.setEditable(false);
            text.setOpaque(false);
            JOptionPane.showMessageDialog(frame, text,
                    "Unable to start LorreNix", JOptionPane.ERROR_MESSAGE);
            // Exits once the message is dismissed.
            System.exit(0);
        }
    }
}
