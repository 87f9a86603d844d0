/*
 * Refuses to start on a Java runtime older than 6; otherwise it instantiates two client classes by
 * name.
 */
package com.lorrenix.desktop;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Launcher {
	public static void main(String[] args) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		
		String version = System.getProperty("java.runtime.version");
		
		// check Java version
		if (version.startsWith("1.") && version.compareTo("1.6") < 0) {
			JFrame frame = new JFrame("Unable to start LorreNix!");
			JEditorPane text = new JEditorPane( "text/html",
					new StringBuffer().append("<html><body>Java SE 6 or newer is required to run LorreNix!<br><br>")
						.append("Detected version is <b>").append(version).append("</b>.<br><br>")
						.append("Please, visit <i>http://java.sun.com</i> to get the latest<br>").append("version of Java SE Runtime Environment (JRE).<br>").toString());
			text.setEditable(false);
			text.setOpaque(false);
			JOptionPane.showMessageDialog(frame, text, "Unable to start LorreNix", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		else {
			// StartupLoader is instantiated before LorreNix; Class.forName throws if either class
			// is missing from the class path.
			Class loader = Class.forName("com.lorrenix.client.swing.StartupLoader");
			loader.newInstance();
			Class tgt = Class.forName("com.lorrenix.client.swing.LorreNix");
			tgt.newInstance();
		}

	}

}
