package com.lorrenix.client.swing.menu;

import com.lorrenix.client.swing.Configuration;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.controller.TGTEventListener;
import com.lorrenix.client.swing.controller.UIService;
import com.lorrenix.client.swing.db.Backuper;
import com.lorrenix.client.swing.db.DesktopSessionFactoryProvider;
import com.lorrenix.client.swing.menu.action.DeleteAction;
import com.lorrenix.client.swing.menu.action.DemoteProjectAction;
import com.lorrenix.client.swing.menu.action.LoginEnabledAction;
import com.lorrenix.client.swing.menu.action.PasteAction;
import com.lorrenix.client.swing.menu.action.PromoteTaskAction;
import com.lorrenix.client.swing.menu.action.UndeleteAction;
import com.lorrenix.client.swing.menu.action.UndoAction;
import com.lorrenix.client.swing.sync.SyncEngine;
import com.lorrenix.client.swing.update.UpdateChecker;
import com.lorrenix.client.swing.view.AboutDialog;
import com.lorrenix.client.swing.view.FeedbackDialog;
import com.lorrenix.client.swing.view.FocusablePanel;
import com.lorrenix.client.swing.view.ResourceRepository;
import com.lorrenix.client.swing.view.UIEnablementConstants;
import com.lorrenix.client.swing.view.context.ContextPanelWithButtons;
import com.lorrenix.client.swing.view.importing.RTMDialog;
import com.lorrenix.client.swing.view.login.CheckNetwork;
import com.lorrenix.client.swing.view.login.LoginHandling;
import com.lorrenix.client.swing.view.login.PasswordDialog;
import com.lorrenix.client.swing.view.project.ProjectPanelWithButtons;
import com.lorrenix.client.swing.view.preferences.ui.PreferencesDialog;
import com.lorrenix.core.domain.Identifiable;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskTiming;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.util.UrlOpener;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.JPasswordField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the main window's menu bar and owns the menu actions; the tags popup shares them through
 * getAction. Every command reaches actionPerformed under its action name. The session buttons at
 * the right end of the bar start hidden: LoginHandling shows the ones that fit after a login, and
 * a logout hides them all again.
 */
public class MenuCreator implements ActionListener {
	private static final Log log = LogFactory.getLog(MenuCreator.class);

	/**
	 * Focus moves (STOP_EDITING) and selection changes alter what the focused-selection actions
	 * can do, without a BUTTON_STATE_CHANGED event.
	 */
	private static final Set<Integer> VALIDATING_CODES = new HashSet<Integer>(Arrays.asList(
			TGTEventListener.STOP_EDITING, TGTEventListener.PROJECT_SELECTED,
			TGTEventListener.TASK_SELECTED, TGTEventListener.CONTEXT_SELECTED));

	public JButton mergeButton;
	public JToggleButton onlineButton;
	public JButton activateButton;
	public JButton loginButton;

	private final Map<String, LoginEnabledAction> actions = new HashMap<String, LoginEnabledAction>();
	private JMenuBar bar;
	private JCheckBoxMenuItem showDeletedItem;
	private JCheckBoxMenuItem subprojectsItem;
	private JCheckBoxMenuItem revealItem;

	/**
	 * The undo queue sends no events, and the clipboard none for new text of the same kind, so
	 * every menu is re-checked as it opens.
	 */
	private final MenuListener validator = new MenuListener() {
		public void menuSelected(MenuEvent e) {
			validateActions();
		}

		public void menuDeselected(MenuEvent e) {
			// closing changes nothing
		}

		public void menuCanceled(MenuEvent e) {
			// closing changes nothing
		}
	};

	/**
	 * Call once, on the event thread, after the UIService exists.
	 */
	public JMenuBar createMenuBar() {
		bar = new JMenuBar();

		JMenu menu = menu(Tr.LORRENIX_MENU, Tr.LORRENIX_MENU_MNEMONIC);
		item(menu, Tr.PREFERENCES_MENUITEM, "preferences", false);
		item(menu, Tr.CHANGE_PASSWORD, "change_password", true).setMnemonic(Tr.CHANGE_PASSWORD_MNEMONIC.charAt(0));
		menu.addSeparator();
		item(menu, Tr.MENU_BACKUP, "backup", true);
		item(menu, Tr.MENU_RESTORE, "restore", true);
		JMenu importMenu = new JMenu(Tr.MENU_IMPORT);
		item(importMenu, Tr.MENU_IMPORT_RTM, "import_rtm", true);
		menu.add(importMenu);
		item(menu, Tr.MENU_PURGE_ARCHIVED, "purge_archived", true);
		menu.addSeparator();
		item(menu, Tr.MENU_LOGOUT, "logout", true).setMnemonic(Tr.MENU_LOGOUT_MNEMONIC.charAt(0));
		item(menu, Tr.MENU_CLOSE, "close", false).setMnemonic(Tr.MENU_CLOSE_MNEMONIC.charAt(0));
		item(menu, Tr.MENU_EXIT, "exit", false).setMnemonic(Tr.MENU_EXIT_MNEMONIC.charAt(0));

		// The tables leave Ctrl+C, Ctrl+V, Delete and Ctrl+Left/Right unbound, so these
		// accelerators reach the menu bar.
		menu = menu(Tr.MENU_EDIT, Tr.MENU_EDIT_MNEMONIC);
		add(menu, new UndoAction(Tr.MENU_UNDO, "undo", this, true), null);
		menu.addSeparator();
		add(menu, new LoginEnabledAction(Tr.COPY, "copy", this, true), "ctrl C");
		add(menu, new PasteAction(Tr.PASTE, "paste", this, true), "ctrl V");
		add(menu, new DeleteAction(Tr.MENU_DELETE, "delete", this, true), "DELETE");
		add(menu, new UndeleteAction(Tr.MENU_UNDELETE, "undelete", this, true), null);
		menu.addSeparator();
		item(menu, Tr.MENU_FIND, "find", true).setMnemonic(Tr.MENU_FIND_MNEMONIC.charAt(0));
		menu.addSeparator();
		showDeletedItem = check(menu, Tr.MENU_SHOWDELETED, "show_deleted");
		// Counters are shown until switched off; the setting outlives logins.
		check(menu, Tr.MENU_SHOW_COUNTERS, "show_counters").setSelected(true);

		menu = menu(Tr.MENU_PROJECT, Tr.MENU_PROJECT_MNEMONIC);
		item(menu, Tr.MENU_NEW_PROJECT, "new_project", true);
		item(menu, Tr.PROJECT_DELETE, "delete_project", true);
		add(menu, new DemoteProjectAction(Tr.PROJECT_DEMOTE_TASK, "demote", this, true), null);
		menu.addSeparator();
		subprojectsItem = check(menu, Tr.PROJECT_SUBPROJECTS_SHOW, "subprojects");
		revealItem = check(menu, Tr.PROJECT_REVEAL_TASK_PROJECT, "reveal_project");

		menu = menu(Tr.MENU_CONTEXT, Tr.MENU_CONTEXT_MNEMONIC);
		item(menu, Tr.MENU_NEW_TAG, "new_tag", true);
		item(menu, Tr.TAGS_DELETE, "delete_tag", true);

		menu = menu(Tr.MENU_TASK, Tr.MENU_TASK_MNEMONIC);
		item(menu, Tr.MENU_NEW_TASK, "new_task", true);
		item(menu, Tr.MENU_INSERT_TASK, "insert_task", true);
		item(menu, Tr.TASK_DELETE, "delete_task", true);
		add(menu, new PromoteTaskAction(Tr.TASK_PROMOTE_PROJECT, "promote", this, true), null);
		menu.addSeparator();
		item(menu, Tr.INPROGRESS, "inprogress", true);
		item(menu, Tr.IMPORTANT, "important", true);
		item(menu, Tr.URGENT, "urgent", true);
		menu.addSeparator();
		JMenu moveTo = new JMenu(Tr.MENU_MOVETOTIMING);
		JMenu moveAndDisplay = new JMenu(Tr.MENU_MOVEANDDISPLAY);
		TaskTiming[] timings = { TaskTiming.INBOX, TaskTiming.NEXT_ACTIONS, TaskTiming.WAITING_FOR,
				TaskTiming.SOMEDAY_MAYBE, TaskTiming.COMPLETED };
		String[] labels = { Tr.MOVE_TO_INBOX, Tr.MOVE_TO_NEXTACTIONS, Tr.MOVE_TO_WAITINGFOR,
				Tr.MOVE_TO_SOMEDAYMAYBE, Tr.MOVE_TO_COMPLETED };
		for (int i = 0; i < timings.length; i++) {
			item(moveTo, labels[i], "move_to_" + timings[i].getId(), true);
			item(moveAndDisplay, labels[i], "display_" + timings[i].getId(), true);
		}
		menu.add(moveTo);
		menu.add(moveAndDisplay);
		add(menu, new LoginEnabledAction(Tr.MOVE_TO_LEFT, "move_left", this, true), "ctrl LEFT");
		add(menu, new LoginEnabledAction(Tr.MOVE_TO_RIGHT, "move_right", this, true), "ctrl RIGHT");
		if (UIEnablementConstants.SHOW_TIMETRACK) {
			menu.addSeparator();
			item(menu, Tr.TIMETRACK_ACTIVATE, "timetrack_start", true);
			item(menu, Tr.TIMETRACK_DEACTIVATE, "timetrack_stop", true);
		}

		menu = menu(Tr.MENU_NAVIGATE, Tr.MENU_NAVIGATE_MNEMONIC);
		item(menu, Tr.PANEL_PROJECT_ACTIVATE, "panel_project", true);
		item(menu, Tr.PANEL_TASK_ACTIVATE, "panel_task", true);
		item(menu, Tr.PANEL_TASKINFO_ACTIVATE, "panel_taskinfo", true);
		item(menu, Tr.PANEL_TAGS_ACTIVATE, "panel_tags", true);
		item(menu, Tr.PANEL_NEXT, "panel_next", true);
		item(menu, Tr.PANEL_PREVIOUS, "panel_previous", true);
		menu.addSeparator();
		item(menu, Tr.GO_TO_TIMING_LEFT, "timing_left", true);
		item(menu, Tr.GO_TO_TIMING_RIGHT, "timing_right", true);

		menu = menu(Tr.MENU_HELP, Tr.MENU_HELP_MNEMONIC);
		item(menu, Tr.MENU_TGTWEB, "web", false);
		item(menu, Tr.FEEDBACK, "feedback", false);
		item(menu, Tr.MENU_CHECKFORUPDATES, "check_updates", false);
		item(menu, Tr.MENU_CHECKNETWORK, "check_network", false);
		menu.addSeparator();
		item(menu, Tr.MENU_ABOUT, "about", false);

		bar.add(Box.createHorizontalGlue());
		loginButton = sessionButton(new JButton(Tr.LOGIN), "login");
		activateButton = sessionButton(new JButton(Tr.ACTIVATE_SYNC), "activate");
		mergeButton = sessionButton(new JButton(ResourceRepository.ARROW_ROTATE_CLOCKWISE), "merge");
		onlineButton = sessionButton(new JToggleButton(Tr.OFFLINE, ResourceRepository.DISCONNECT), "online");
		onlineButton.setSelectedIcon(ResourceRepository.CONNECT);
		// Also follows LoginHandling's setSelected, which sends no action event.
		onlineButton.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				onlineButton.setText(onlineButton.isSelected() ? Tr.ONLINE : Tr.OFFLINE);
			}
		});
		Flags.addPropertyChangeListener("loggedIn", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (!Flags.getBooleanFlag("loggedIn")) {
					for (AbstractButton button : new AbstractButton[] { loginButton, activateButton, mergeButton, onlineButton }) {
						button.setVisible(false);
					}
				}
			}
		});

		// Text copied in another program enables paste as soon as the window is back in front.
		LorreNix.getFrame().addWindowFocusListener(new WindowAdapter() {
			public void windowGainedFocus(WindowEvent e) {
				validateActions();
			}
		});

		LorreNix.getUIService().addListener(new TGTEventListener() {
			public Set<Integer> getSupportedEventCodes() {
				return VALIDATING_CODES;
			}

			public void handleEvent(int eventCode, Object eventPayload) {
				validateActions();
			}

			public String getName() {
				return "MenuCreator";
			}
		});
		return bar;
	}

	/**
	 * Recomputes every action's enabled state and reloads the check items from the UI state. The
	 * shell calls it on BUTTON_STATE_CHANGED.
	 */
	public void validateActions() {
		for (LoginEnabledAction action : actions.values()) {
			// No action is ever disabled on purpose, so this only recomputes its state.
			action.setEnabled(true);
		}
		UIService ui = LorreNix.getUIService();
		showDeletedItem.setSelected(ui.isShowDeleted());
		subprojectsItem.setSelected(ui.isWithSubprojects());
		revealItem.setSelected(ui.isRevealTaskProject());
	}

	/**
	 * The action of the given name, for menus outside the bar that share its actions.
	 */
	public LoginEnabledAction getAction(String actionName) {
		return actions.get(actionName);
	}

	public void actionPerformed(ActionEvent e) {
		UIService ui = LorreNix.getUIService();
		JFrame frame = LorreNix.getFrame();
		String name = e.getActionCommand();
		if (name.startsWith("move_to_")) {
			ui.setTaskTiming(TaskTiming.getCategory(name.substring("move_to_".length())));
		} else if (name.startsWith("display_")) {
			ui.moveTaskToTimingAndDisplay(TaskTiming.getCategory(name.substring("display_".length())));
		}
		switch (name) {
		case "preferences":
			PreferencesDialog.open();
			break;
		case "change_password": {
			PasswordDialog dialog = new PasswordDialog(frame);
			dialog.setTitle(Tr.CHANGE_PASSWORD);
			dialog.pack();
			dialog.setVisible(true);
			break;
		}
		case "backup":
			new Backuper().backupDB();
			break;
		case "restore":
			new Backuper().restoreDB();
			break;
		case "import_rtm":
			new RTMDialog(frame);
			break;
		case "purge_archived":
			ui.purgeArchived();
			break;
		case "logout":
			ui.setUser(null);
			ServiceLocator.findService(DesktopSessionFactoryProvider.class).setUsername(null);
			break;
		case "close":
			// The frame's own close handling decides: hide to the tray, or exit without one.
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			break;
		case "exit":
			if (JOptionPane.showConfirmDialog(frame, Tr.EXIT_QUESTION, Tr.EXIT_QUESTION_TITLE,
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				LorreNix.exit();
			}
			break;
		case "undo":
			ui.undo();
			break;
		case "copy":
			ui.copyFocusedItem();
			break;
		case "paste":
			ui.pasteToFocused();
			break;
		case "delete":
			ui.deleteFromFocused();
			break;
		case "undelete":
			ui.undeleteFocused();
			break;
		case "find":
			ui.requestSearchFocus();
			break;
		case "show_deleted":
			ui.setShowDeleted(isSelected(e));
			break;
		case "show_counters":
			ui.setShowCounters(isSelected(e));
			break;
		case "new_project":
			addInPanel(ui.getMainPanel(ProjectPanelWithButtons.class), new Runnable() {
				public void run() {
					ui.addProject();
				}
			});
			break;
		case "delete_project":
			ui.deleteProject();
			break;
		case "promote":
		case "demote": {
			// The tasks the actions count: simple ones to promote, projects without children to
			// demote.
			boolean promote = "promote".equals(name);
			for (Identifiable item : new ArrayList<Identifiable>(ui.getFocusedSelected())) {
				if (item instanceof Task && ((Task) item).isSimple() == promote
						&& (promote || ((Task) item).getChildren() == null || ((Task) item).getChildren().isEmpty())) {
					((Task) item).setSimple(!promote);
					ui.save(item);
				}
			}
			ui.fireAllChanged();
			break;
		}
		case "subprojects":
			ui.setWithSubprojects(isSelected(e));
			break;
		case "reveal_project":
			ui.setRevealTaskProject(isSelected(e));
			break;
		case "new_tag":
			addInPanel(ui.getMainPanel(ContextPanelWithButtons.class), new Runnable() {
				public void run() {
					ui.addContext();
				}
			});
			break;
		case "delete_tag":
			ui.deleteContext();
			break;
		case "new_task":
			ui.requestInputFocus();
			break;
		case "insert_task":
			ui.addTask();
			break;
		case "delete_task":
			ui.deleteTask();
			break;
		case "inprogress":
			ui.switchTaskInProgress();
			break;
		case "important":
			ui.switchTaskImportant();
			break;
		case "urgent":
			ui.switchTaskUrgent();
			break;
		case "move_left":
			ui.toggleTimingView(true, true);
			break;
		case "move_right":
			ui.toggleTimingView(false, true);
			break;
		case "timetrack_start":
			ui.startTimeTracking();
			break;
		case "timetrack_stop":
			ui.stopTimeTracking();
			break;
		case "panel_project":
			ui.requestProjectPanelFocused();
			break;
		case "panel_task":
			ui.requestTaskPanelFocused();
			break;
		case "panel_taskinfo":
			ui.requestTaskInfoPanelFocus();
			break;
		case "panel_tags":
			ui.requestContextPanelFocused();
			break;
		case "panel_next":
			ui.requestNextFocus();
			break;
		case "panel_previous":
			ui.requestPreviousFocus();
			break;
		case "timing_left":
			ui.toggleTimingView(true, false);
			break;
		case "timing_right":
			ui.toggleTimingView(false, false);
			break;
		case "web":
			openUrl(Tr.LORRENIX_LINK);
			break;
		case "feedback":
			new FeedbackDialog(frame);
			break;
		case "check_updates":
			// Loads URLs; a newer version arrives as NEW_VERSION_AVAILABLE, an equal one says so here.
			new Thread(new Runnable() {
				public void run() {
					if (Boolean.FALSE.equals(UpdateChecker.checkForLatest())) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(frame, Tr.UPGRADE_UPTODATE, Tr.UPGRADE_TITLE, JOptionPane.INFORMATION_MESSAGE);
							}
						});
					}
				}
			}, "update check").start();
			break;
		case "check_network":
			CheckNetwork.open();
			break;
		case "about":
			new AboutDialog(frame);
			break;
		case "login": {
			// Logs the offline session's user in again online; LoginHandling sets the session
			// buttons from the result.
			JPasswordField password = new JPasswordField(15);
			if (JOptionPane.showConfirmDialog(frame, new Object[] { Tr.RELOGIN_PASSWORD, password }, Tr.LOGIN,
					JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
				LoginHandling.login(ui.getUser().getUsername(), password.getPassword(), false, null);
			}
			break;
		}
		case "activate":
			openUrl(Configuration.ACTIVATE_URL);
			break;
		case "merge":
			// The merger refreshes the UI itself when it has changed anything.
			new Thread(new Runnable() {
				public void run() {
					ServiceLocator.findService(SyncEngine.class).getMerger().process();
				}
			}, "merge").start();
			break;
		case "online":
			if (onlineButton.isSelected()) {
				ServiceLocator.findService(SyncEngine.class).start();
			} else {
				ServiceLocator.findService(SyncEngine.class).stop();
			}
			break;
		}
		// A copy fills the clipboard, and most commands change what can be undone or deleted.
		validateActions();
	}

	private JMenu menu(String label, String mnemonic) {
		JMenu menu = new JMenu(label);
		menu.setMnemonic(mnemonic.charAt(0));
		menu.addMenuListener(validator);
		bar.add(menu);
		return menu;
	}

	private JMenuItem item(JMenu menu, String label, String actionName, boolean useLogin) {
		return add(menu, new LoginEnabledAction(label, actionName, this, useLogin), null);
	}

	private JMenuItem add(JMenu menu, LoginEnabledAction action, String accelerator) {
		return menu.add(register(action, accelerator));
	}

	private JCheckBoxMenuItem check(JMenu menu, String label, String actionName) {
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(register(new LoginEnabledAction(label, actionName, this, true), null));
		menu.add(item);
		return item;
	}

	private LoginEnabledAction register(LoginEnabledAction action, String accelerator) {
		// The items send the action name as their command, whatever text they show.
		action.putValue(Action.ACTION_COMMAND_KEY, action.getActionName());
		if (accelerator != null) {
			action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(accelerator));
		}
		actions.put(action.getActionName(), action);
		return action;
	}

	private <T extends AbstractButton> T sessionButton(T button, String actionName) {
		button.setActionCommand(actionName);
		button.addActionListener(this);
		// Clicking must not move the keyboard focus away from the focused panel.
		button.setFocusable(false);
		button.setVisible(false);
		bar.add(button);
		return button;
	}

	/**
	 * Makes a new item as the panel's own add button does: the focus moves to the panel first, so the
	 * stop-editing sent as the other panel loses it comes before the item's name editor opens. Should
	 * the focus go elsewhere, nothing is made.
	 */
	private static void addInPanel(final FocusablePanel panel, final Runnable add) {
		if (panel.isFocused()) {
			add.run();
			return;
		}
		final KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		final Component previous = manager.getPermanentFocusOwner();
		// Named listeners hear the change after the panels' focus finder has handled it.
		manager.addPropertyChangeListener("permanentFocusOwner", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// The closing menu may hand the focus back to where it was before it moves on.
				if (evt.getNewValue() == null || evt.getNewValue() == previous) {
					return;
				}
				manager.removePropertyChangeListener("permanentFocusOwner", this);
				if (panel.isFocused()) {
					add.run();
				}
			}
		});
		panel.requestKeyboardFocus();
	}

	private static boolean isSelected(ActionEvent e) {
		return ((AbstractButton) e.getSource()).isSelected();
	}

	private static void openUrl(String url) {
		try {
			UrlOpener.openUrl(new URI(url));
		} catch (Exception e) {
			log.error(e, e);
		}
	}

}
