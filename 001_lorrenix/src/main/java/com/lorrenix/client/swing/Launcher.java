/*
 * Entry point that checks the Java runtime version before the application classes are touched. On
 * an accepted version it loads StartupLoader and then LorreNix by name and creates one instance of
 * each, in that order; otherwise it shows an HTML error dialog naming the detected version.
 */
package com.lorrenix.client.swing;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Launcher {
	public static void main(String[] args) throws ClassNotFoundException, InstantiationException, IllegalAccessException{
		String version = System.getProperty("java.runtime.version");
		// Runtime 1.6 and every newer version (1.7, 1.8, then "9", "11.0.2", ...) are accepted.
		// Older ones, such as "1.5.0", show the error dialog and exit with status 0.
		if (!version.startsWith("1.") || version.compareTo("1.6") >= 0) {
			// OK.
			Class loader = Class.forName("com.lorrenix.client.swing.StartupLoader");
			loader.newInstance();
			Class tgt = Class.forName("com.lorrenix.client.swing.LorreNix");
			tgt.newInstance();
		} else {
			JFrame frame=new JFrame("Unable to start LorreNix!");
			JEditorPane text = new JEditorPane("text/html", "<html><body>Java SE 6 or newer is required to run LorreNix!<br><br>" +
					"Detected version is <b>" + version + "</b>.<br><br>" +
					"Please, visit <i>http://java.sun.com</i> to get the latest<br>" +
					"version of Java SE Runtime Environment (JRE).<br>" +
					"");
			text.setEditable(false);
			text.setOpaque(false);
			JOptionPane.showMessageDialog(frame, text,"Unable to start LorreNix",JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
	}
}
