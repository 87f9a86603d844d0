/*
 * Opens a modal dialog with a text area that a background thread fills with a network diagnostic
 * report. The thread reloads the network settings, resolves two host names, and describes the
 * proxy setup. Next it calls the login service's getSalt as a live test. If a user is logged in,
 * it then opens and closes a connection to the sync URL. A failed login test ends the report
 * early. Close interrupts the thread and disposes the dialog, and main just calls open.
 */
package com.lorrenix.client.swing.view.login;

import com.lorrenix.client.swing.Configuration;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.view.login.improved.ImprovedLoginService;
import com.lorrenix.client.swing.view.preferences.model.NetworkSettings;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.sync.message.SyncUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.JMSException;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;

import org.apache.activemq.ActiveMQConnection;

/**
 * Application for checking connectivity with cloud services. 
 * Should run stand-alone and display detailed status of network connectivity
 * for each service that might need access in the application.
 *
 */
public class CheckNetwork {
	
	public static void open() {
		// Owned by the application frame; setLocationRelativeTo(null) later centres the dialog on
		// the screen.
		final JDialog d = new JDialog(LorreNix.getFrame(), "Network status", true);
		Container pane = d.getContentPane();
		BorderLayout layout = new BorderLayout(10, 10);
		pane.setLayout(layout);
		
		// 20 rows by 50 columns sets the preferred size, and the area is read-only so only the
		// worker writes to it.
		final JTextArea area = new JTextArea(20, 50);
		area.setBackground(Color.white);
		area.setMargin(new Insets(5, 5, 5, 5));
		area.setEditable(false);
		area.setAutoscrolls(true);
		pane.add(area, BorderLayout.CENTER);
		
		JButton ok = new JButton("Close");
		pane.add(ok, BorderLayout.SOUTH);

		area.append("Checking network connectivity...");
		
		//separate thread because of potential long blocking operations
		//such as DNS resolutions
		final Thread t = new Thread(new Runnable() {
			
			public void run() {
				//refresh settings
				Configuration.getInstance().reloadNetworkSettings();
				//in this case, we just try to resolve domain names
				area.append("\nResolving sync.secure.com to... ");
				try {
					InetAddress machine = 
						InetAddress.getByName("sync.tasksync.example");
					area.append(machine.getHostAddress());
				} catch (UnknownHostException e) {
					// On failure the exception message takes the place of the address, and the
					// report goes on to the next step.
					area.append(e.getMessage());
				}
				area.append("\nResolving secure.secure.com to... ");
				try {
					InetAddress machine = 
						InetAddress.getByName("secure.tasksync.example");
					area.append(machine.getHostAddress());
				} catch (UnknownHostException e) {
					area.append(e.getMessage());
				}
				
				NetworkSettings netSettings = Configuration.getInstance().getNetworkSettings();
				try{
					netSettings.getType();
				} catch (Throwable e) {
					area.append("\n" + e.getMessage());
				}
				// The DEFAULT type is reported as no proxy, and no host, port or authentication
				// lines follow.
				if(netSettings.getType().equals(NetworkSettings.TYPE.DEFAULT)) {
					area.append("\nNo proxy configured.");
				} else {
					area.append("\nProxy: " + netSettings.getType());
					area.append("\nProxy host and port: " + 
							netSettings.getHost() + ":" + netSettings.getPort());
					// Shows only whether a password is set, never its value; both null and empty
					// count as no password.
					area.append("\nProxy authentication: " + 
							(!netSettings.hasAuth() ? "no" :
								"yes, username:" + netSettings.getUsername() + 
								", password:" + 
								(netSettings.getPassword() == null || 
								netSettings.getPassword().length() <= 0 ? 
								"NO PASSWORD" : "***HIDDEN****")));
				}
				
				//now test if we connect to the login service properly using proxy
				//if configured
				area.append("\nConnecting to secure.tasksync.example...");
				// Calls getSalt with a fixed test user to test the login service through any
				// configured proxy. Any exception is printed, and the return ends the thread, so
				// the sync test and the final line are skipped.
				try {
					LoginService ls = ServiceLocator.findService(ImprovedLoginService.class);
					ls.getLsc().getSalt("testuser");
					area.append("\n... success! Service working normally.");
				}catch(Exception e) {
					e.printStackTrace();
					area.append("\n... failed! " + e.getMessage());
					return;
				}
				
				//test the sync service only if user is logged in
				area.append("\nUser logged in? " + (LorreNix.getUIService().getUser() != null ? 
						"yes" : "no. Skipping sync.tasksync.example service test."));
				// The sync service is tested only when a user is logged in; otherwise the skip
				// notice above is the last check.
				if(LorreNix.getUIService().getUser() != null) {
					area.append("\n... Connecting to " + Configuration.SYNC_URL);
					ActiveMQConnection conn = 
						SyncUtil.connect(Configuration.SYNC_URL);
					area.append("\n... Successfully connected! Service working normally.");
					// A failure to close the connection is reported and ends the check before the
					// final line.
					try{
						conn.close();
					} catch(JMSException e) {
						area.append("\n... Unexpected error while closing sync service connection: " + 
								e.getMessage());
						return;
					}
				}
				
				area.append("\nDone. All good!");
			}
		}, "Network Connectivity Check Thread");
		
		// The interrupt only signals the worker, whose code never checks its interrupt status.
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				t.interrupt();
				d.dispose();
			}
		});
		
		d.pack();
		d.setLocationRelativeTo(null);
		// The dialog is modal, so setVisible blocks until it closes; starting the thread in
		// windowOpened lets the checks begin once the dialog is showing.
		d.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				//start the test thread
				t.start();
			}
		});
		d.setVisible(true);
	}
	
	//standalone application
	public static void main(String[] args) {
		// Standalone entry point that opens the same dialog.
		open();
	}
}
