/*
 * Starts the desktop client and holds its shell state in static fields that other classes read
 * through the getters. The constructor runs two blocks on the event thread and waits for each, and
 * it opens the database on the calling thread between them. The UIService must exist before
 * createFrame runs, because the menu bar and the search panel register with it. Every path that
 * ends the program goes through exit or crashBadly, and both call System.exit. The tray icon, when
 * present, changes what closing the window does.
 */
package com.lorrenix.client.swing;

import com.lorrenix.client.swing.controller.TGTEventListener;
import com.lorrenix.client.swing.controller.UIService;
import com.lorrenix.client.swing.db.DesktopSessionFactoryProvider;
import com.lorrenix.client.swing.menu.MenuCreator;
import com.lorrenix.client.swing.sync.SyncEngine;
import com.lorrenix.client.swing.view.LaunchError;
import com.lorrenix.client.swing.view.MainPanel;
import com.lorrenix.client.swing.view.ResourceRepository;
import com.lorrenix.client.swing.view.SplashScreen;
import com.lorrenix.client.swing.view.StatusBar;
import com.lorrenix.client.swing.view.login.LoginEnablingPanel;
import com.lorrenix.client.swing.view.search.SearchPanel;
import com.lorrenix.client.swing.view.upgrade.UpgradeDialog;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.sync.SubscriptionStatus;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The program's main class, loaded by name from the launchers after StartupLoader. The no-arg
 * constructor boots the application: look and feel, translations, splash, database, the one
 * UIService, the main frame with its login screen, the tray and the another-instance watchdog.
 * It also handles the shell's events that no panel handles.
 */
public class LorreNix implements TGTEventListener {

	private static final Log log = LogFactory.getLog(LorreNix.class);

	public static final Dimension INITIAL_WINDOW_SIZE = new Dimension(1000, 700);

	/**
	 * True when the program was started to the tray without showing the main window.
	 */
	public static boolean minimizedStart = false;

	/**
	 * Each of these is set once during construction. The getters return null before that, which is
	 * why setStatusFieldText and powerfulOpen check for null.
	 */
	private static LorreNix lorreNix;
	private static UIService uiService;
	private static JFrame frame;
	private static MenuCreator menuCreator;
	private static StatusBar statusBar;

	/**
	 * Stays null when the platform has no system tray or when adding the icon fails. Closing the
	 * window then exits, and setTrayTooltip does nothing.
	 */
	private TrayIcon trayIcon;
	private MenuItem trayOpenItem;

	public LorreNix() {
		lorreNix = this;
		// A one-element array lets the two event-thread Runnables share the splash, since a
		// captured local variable can't be reassigned.
		final SplashScreen[] splash = new SplashScreen[1];
		onEventThread(new Runnable() {
			public void run() {
				LookAndFeelConfigurer.initLookAndFeel();
				Tr.initTranslations();
				splash[0] = new SplashScreen();
				splash[0].setVisible(true);
				splash[0].start();
				splash[0].setStatus(Tr.SPLASH_INIT_DB);
			}
		});
		// The session factory provider must be the first one asked for, before any LorreNixService
		// exists; opening it opens (or migrates) the common database.
		ServiceLocator.findService(DesktopSessionFactoryProvider.class);
		// The UIService is created before createFrame, and frame is assigned before createMenuBar
		// runs. createMenuBar reads both through getUIService and getFrame.
		onEventThread(new Runnable() {
			public void run() {
				splash[0].setStatus(Tr.SPLASH_INITIALIZING);
				uiService = new UIService();
				uiService.addListener(LorreNix.this);
				Configuration.getInstance().reloadNetworkSettings();
				uiService.initTimeZoneSettings();
				uiService.reloadAutoStartSettings();
				splash[0].setStatus(Tr.SPLASH_PREPARING_UI);
				createFrame();
				if (SystemTray.isSupported()) {
					createTray();
				}
				splash[0].setStatus(Tr.SPLASH_DONE);
				splash[0].stop();
				splash[0].dispose();
				// With minimizedStart set, the frame is built but stays hidden until the tray or
				// another instance opens it.
				frame.setVisible(!minimizedStart);
			}
		});
		// Runs on the constructing thread, only after both event-thread blocks have finished.
		AnotherInstanceUtil.initAnotherInstanceWatchdog();
	}

	/**
	 * invokeAndWait blocks until the Runnable returns. An exception thrown inside it arrives
	 * wrapped, so getCause holds the real error. An interrupt has no cause, so the message becomes
	 * "null". crashBadly never returns, so construction stops here.
	 */
	private static void onEventThread(Runnable runnable) {
		try {
			SwingUtilities.invokeAndWait(runnable);
		} catch (Exception e) {
			log.error(e, e);
			crashBadly(String.valueOf(e.getCause()), "LorreNix");
		}
	}

	private void createFrame() {
		frame = new JFrame(Tr.WINDOW_TITLE);
		ResourceRepository.initFrameIconImages(frame);
		// The listener below decides the close behaviour, so Swing must not hide or dispose the
		// frame itself.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Without a tray there is nothing to hide to, so closing ends the program.
				if (trayIcon != null) {
					frame.setVisible(false);
				} else {
					exit();
				}
			}
		});
		menuCreator = new MenuCreator();
		frame.setJMenuBar(menuCreator.createMenuBar());

		SearchPanel searchPanel = new SearchPanel();
		uiService.setSearchPanel(searchPanel);
		statusBar = new StatusBar();

		JPanel content = new JPanel(new BorderLayout());
		content.add(searchPanel, BorderLayout.NORTH);
		content.add(new LoginEnablingPanel(new MainPanel(), true), BorderLayout.CENTER);
		content.add(statusBar, BorderLayout.SOUTH);
		frame.setContentPane(content);
		frame.setSize(INITIAL_WINDOW_SIZE);
		frame.setLocationRelativeTo(null);
	}

	private void createTray() {
		PopupMenu popup = new PopupMenu();
		trayOpenItem = new MenuItem(Tr.SYSTRAY_HIDE_MAIN_WINDOW);
		trayOpenItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Chooses by the frame's real visibility, not by the item's current label.
				if (frame.isVisible()) {
					frame.setVisible(false);
				} else {
					powerfulOpen();
				}
			}
		});
		MenuItem quickAdd = new MenuItem(Tr.SYSTRAY_QUICK_ADD);
		quickAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Without a logged-in user, the click does nothing.
				if (uiService.getUser() != null) {
					QuickAddProvider.showQuickAddWindow();
				}
			}
		});
		MenuItem exit = new MenuItem(Tr.SYSTRAY_MENU_EXIT);
		exit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		});
		popup.add(trayOpenItem);
		popup.add(quickAdd);
		popup.addSeparator();
		popup.add(exit);
		// Keeps the open/hide label in step with the window.
		frame.addComponentListener(new java.awt.event.ComponentAdapter() {
			@Override
			public void componentShown(java.awt.event.ComponentEvent e) {
				trayOpenItem.setLabel(Tr.SYSTRAY_HIDE_MAIN_WINDOW);
			}
			@Override
			public void componentHidden(java.awt.event.ComponentEvent e) {
				trayOpenItem.setLabel(Tr.SYSTRAY_OPEN_MAIN_WINDOW);
			}
		});

		trayIcon = new TrayIcon(ResourceRepository.TGT_ICON_IMAGE_SYSTRAY_16, Tr.SYSTRAY_DEFAULT_TOOLTIP, popup);
		trayIcon.setImageAutoSize(true);
		trayIcon.addMouseListener(new MouseAdapterWithDelayedExecutor());
		// A double click opens the main window.
		trayIcon.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				powerfulOpen();
			}
		});
		// If the tray refuses the icon, trayIcon is reset to null below. That makes closing the
		// window exit, instead of hiding it with no icon left to reopen it.
		try {
			SystemTray.getSystemTray().add(trayIcon);
		} catch (Exception e) {
			log.warn("Unable to add the tray icon.", e);
			trayIcon = null;
		}
	}

	public static UIService getUIService() {
		return uiService;
	}

	public static JFrame getFrame() {
		return frame;
	}

	public static LorreNix getLorreNix() {
		return lorreNix;
	}

	public static StartupLoader getStartupLoader() {
		return StartupLoader.getInstance();
	}

	public static MenuCreator getMenuCreator() {
		return menuCreator;
	}

	public static boolean isWin() {
		// An absent os.name property yields "", so the test gives false.
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	/**
	 * Restores, shows and brings the main window to the front; safe to call off the event thread.
	 */
	public static void powerfulOpen() {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				if (frame == null) {
					return;
				}
				frame.setVisible(true);
				// The extended state is a bit mask, so ICONIFIED is tested with &. For example,
				// iconified and maximized is 1|6 = 7, and 7 & 1 != 0, so the state is reset to
				// NORMAL and the maximized bits are dropped.
				if ((frame.getExtendedState() & Frame.ICONIFIED) != 0) {
					frame.setExtendedState(Frame.NORMAL);
				}
				frame.toFront();
				frame.requestFocus();
			}
		});
	}

	/**
	 * Shows the message and ends the JVM. It may run before the translations are ready and off the
	 * event thread.
	 */
	public static void crashBadly(final String message, final String title) {
		log.fatal(title + ": " + message);
		try {
			// The error dialog is skipped when there is no display. Any Throwable from it is only
			// logged, so the exit below still happens.
			if (!java.awt.GraphicsEnvironment.isHeadless()) {
				new LaunchError(message, title);
			}
		} catch (Throwable t) {
			log.error(t, t);
		}
		// A nonzero status marks the abnormal end, unlike the 0 used by exit.
		System.exit(1);
	}

	/**
	 * Ends the program: closes the databases and the signal files, then the JVM.
	 */
	public static void exit() {
		// If closing the session factory throws, AnotherInstanceUtil.cleanup is skipped. The
		// finally block still ends the JVM.
		try {
			ServiceLocator.findService(DesktopSessionFactoryProvider.class).close();
			AnotherInstanceUtil.cleanup();
		} finally {
			System.exit(0);
		}
	}

	public static void setStatusFieldText(String text) {
		if (statusBar != null) {
			statusBar.setStatusFieldText(text);
		}
	}

	public void setTrayTooltip(String text) {
		if (trayIcon != null) {
			// The given text is placed between the default tooltip and the configured postfix.
			trayIcon.setToolTip(Tr.SYSTRAY_DEFAULT_TOOLTIP + text + Configuration.SYSTRAY_TOOLTIP_POSTFIX);
		}
	}

	public Set<Integer> getSupportedEventCodes() {
		// A new set is built on each call.
		Set<Integer> codes = new HashSet<Integer>();
		codes.add(BUTTON_STATE_CHANGED);
		codes.add(SUBSCRIPTION_STATUS_CHANGED);
		codes.add(SYNC_LOCAL_ERROR);
		codes.add(SYNC_SERVER_ERROR);
		codes.add(NEW_VERSION_AVAILABLE);
		return codes;
	}

	public void handleEvent(int eventCode, Object eventPayload) {
		switch (eventCode) {
		case BUTTON_STATE_CHANGED:
			menuCreator.validateActions();
			break;
		case SUBSCRIPTION_STATUS_CHANGED:
			// The payload must be a SubscriptionStatus, or the cast fails.
			SubscriptionStatus status = (SubscriptionStatus) eventPayload;
			if (!status.isVersionOk()) {
				setStatusFieldText(Tr.UPDATE_REQUIRED + " " + Tr.UPDATE_REQUIRED_DESCR);
			} else {
				// For a supported version, READY is shown when sync is inactive or the engine
				// isn't running. Otherwise ONLINE or OFFLINE follows isConnected. For example,
				// sync active, engine running and not connected gives OFFLINE.
				setStatusFieldText(!status.isSyncActive() || !ServiceLocator.findService(SyncEngine.class).isRunning() ? Tr.STATUS_READY : status.isConnected() ? Tr.ONLINE : Tr.OFFLINE);
			}
			break;
		case SYNC_LOCAL_ERROR:
			setStatusFieldText(Tr.SYNC_GENERIC_EXCEPTION + " " + eventPayload);
			break;
		case SYNC_SERVER_ERROR:
			// The dialog is modal, so this blocks until the user dismisses it.
			JOptionPane.showMessageDialog(frame, eventPayload, Tr.ERROR_SERVER_INTERACTION, JOptionPane.ERROR_MESSAGE);
			break;
		case NEW_VERSION_AVAILABLE:
			// The payload must be a VersionInfo.
			new UpgradeDialog(frame, Tr.UPGRADE_AVAILABLE, (VersionInfo) eventPayload);
			break;
		}
	}

	public String getName() {
		return "LorreNix";
	}
}
