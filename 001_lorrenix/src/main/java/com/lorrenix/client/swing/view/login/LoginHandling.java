/*
 * Drives the login panel: it wires the panel's listeners and runs each login attempt on a
 * background thread. Pressing OK, or Enter in a field, calls the instance login, which reads the
 * fields, locks the inputs and passes them to the static login with a callback that unlocks the
 * panel again. The static login verifies the credentials on a new thread, then uses invokeAndWait
 * to load or create the user, store the credentials and set the menu buttons, sync engine and
 * update checker from the verification flags. Failures go through handleError, which clears the
 * current user and session username and shows a message; a non-null callback runs from a finally
 * block after success and after each caught failure.
 */
package com.lorrenix.client.swing.view.login;

import com.lorrenix.client.swing.Configuration;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.connector.gcal.GoogleCalendarConnector;
import com.lorrenix.client.swing.db.DesktopSessionFactoryProvider;
import com.lorrenix.client.swing.menu.MenuCreator;
import com.lorrenix.client.swing.sync.SyncEngine;
import com.lorrenix.client.swing.update.UpdateChecker;
import com.lorrenix.client.swing.view.login.improved.ImprovedLoginService;
import com.lorrenix.client.swing.view.project.ProjectPanelWithButtons;
import com.lorrenix.core.domain.ConnectionInfo;
import com.lorrenix.core.domain.ConnectionProperty;
import com.lorrenix.core.domain.User;
import com.lorrenix.core.service.DBCreator;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.util.UrlOpener;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every listener registered here acts on the one panel passed to the constructor.
 */
public class LoginHandling {

    private static final Log log = LogFactory.getLog(LoginHandling.class);
    private final LoginPanel loginPanel;

    /**
     * Listeners are added at construction, so each further instance built on the same panel adds
     * another set, and one Enter press would then start one login per instance.
     */
    public LoginHandling(final LoginPanel loginPanel) {
        this.loginPanel = loginPanel;

        addOkButtonListener();

        // Enter in either field starts a login, the same as pressing OK.
        loginPanel.usernameField.addKeyListener(new LoginKeyListener());
        loginPanel.passwordField.addKeyListener(new LoginKeyListener());

        loginPanel.usernameField.addFocusListener(new FocusAdapter() {

            public void focusGained(FocusEvent evt) {
                // Selection is deferred to a later event-queue pass so it is applied after the
                // focus change has been processed, leaving the whole username selected for
                // overtyping.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        loginPanel.usernameField.selectAll();
                    }
                });
            }

            public void focusLost(FocusEvent e) {
                // Clears the selection on leaving so no highlighted range stays in the unfocused
                // field.
                loginPanel.usernameField.select(0, 0);
            }
        });

        loginPanel.passwordField.addFocusListener(new FocusAdapter() {

            public void focusGained(FocusEvent evt) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        loginPanel.passwordField.selectAll();
                    }
                });
            }

            public void focusLost(FocusEvent e) {
                loginPanel.passwordField.select(0, 0);
            }
        });

        // The registration label acts as a link: a hand cursor, and a click opens
        // Configuration.REGISTER_URL; a bad URI or a failing opener is only logged.
        loginPanel.labelRegistration.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        loginPanel.labelRegistration.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                try {
                    UrlOpener.openUrl(new URI(Configuration.REGISTER_URL));
                } catch (Exception e1) {
                    log.error(e1, e1);
                }
            }

        });

        // Each toggle stores this one preference at once, as the string true or false, without
        // waiting for a login.
        loginPanel.rememberMe.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Properties props = new Properties();
                props.put("tgt.rememberme", Boolean.toString(loginPanel.rememberMe.isSelected()));
                try {
                    LorreNix.getUIService().updateClientPreferences(props);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        });

        // Same pattern as rememberMe under the offline key; login() also reads this checkbox again
        // when an attempt starts.
        loginPanel.startOffline.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Properties props = new Properties();
                props.put("tgt.offline", Boolean.toString(loginPanel.startOffline.isSelected()));
                try {
                    LorreNix.getUIService().updateClientPreferences(props);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    class UserReference {
        private User user;

        public User getUser() {
            return user;
        }

        public void setUser(User user) {
            this.user = user;
        }
    }

    /**
     * OK reacts both to its action event and to Enter through LoginKeyListener.
     */
    private void addOkButtonListener() {
        loginPanel.okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                login();
            }

        });
        loginPanel.okButton.addKeyListener(new LoginKeyListener());
    }

    /**
     * Runs on the event thread, since it is only reached from Swing listeners.
     */
    private void login() {
        // Network settings are reloaded first so each attempt uses the current settings rather
        // than those loaded earlier.
        Configuration.getInstance().reloadNetworkSettings();

        // Field values are read here on the event thread and passed on as finals, so the worker
        // thread never reads the Swing components itself.
        final String username = loginPanel.usernameField.getText();

        final char[] password = loginPanel.passwordField.getPassword();

        final boolean offline = loginPanel.startOffline.isSelected();

        // Inputs stay disabled until the callback re-enables them, so no second login can be
        // started while one is running.
        loginPanel.okButton.setEnabled(false);
        loginPanel.usernameField.setEnabled(false);
        loginPanel.passwordField.setEnabled(false);
        loginPanel.rememberMe.setEnabled(false);
        loginPanel.startOffline.setEnabled(false);

        loginPanel.logoLabel.setIcon(LoginPanel.getIconAnim());

        loginPanel.startProgress();

        login(username, password, offline, new LoginCallback() {

            // The callback is invoked on the login thread, so it moves back to the event thread
            // before touching the panel.
            public void callback() {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        loginPanel.logoLabel.setIcon(LoginPanel.getLogoIcon());

                        loginPanel.okButton.setEnabled(true);
                        loginPanel.usernameField.setEnabled(true);
                        loginPanel.passwordField.setEnabled(true);
                        loginPanel.rememberMe.setEnabled(true);
                        loginPanel.startOffline.setEnabled(true);

                        loginPanel.stopProgress();
                        loginPanel.requestIntelligentFocus();

                        // The password field is emptied after every attempt, successful or not.
                        loginPanel.passwordField.setText(null);
                    }

                });
            }

        });
    }

    /**
     * Mutable holder because the anonymous Runnable can only capture final locals; it lets the
     * worker thread record success.
     */
    static class LoginResult {
        private boolean success;

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    /**
     * Starts the attempt on a new thread and returns right after starting it; completion is
     * signalled through the callback.
     */
    public static boolean login(final String username, final char[] password, final boolean offline, final LoginCallback callback) {

        final LoginResult result = new LoginResult();
        result.setSuccess(false);

        Thread loginThread = new Thread(new Runnable() {

            public void run() {
                try {
                    // The inner try turns login failures into user messages; the outer one catches
                    // the InterruptedException and InvocationTargetException that invokeAndWait,
                    // here or inside handleError, can throw.
                    try {
                        final LoginService loginService = ServiceLocator.findService(ImprovedLoginService.class);
                        // On success the returned flags online, syncEnabled and newUser steer
                        // everything below.
                        final ValidateResult loginResult = loginService.verifyLoginData(username, password, offline);

                        final LorreNixService tgtService = ServiceLocator.findService(LorreNixService.class);

                        final DesktopSessionFactoryProvider sessionFactoryProvider =
                                ServiceLocator.findService(DesktopSessionFactoryProvider.class);
                        // The session provider receives the username before the event-thread block
                        // reads or creates the user; handleError resets it to null.
                        sessionFactoryProvider.setUsername(username);

                        // invokeAndWait blocks the worker until this block ends, so success is
                        // recorded only after user and menus are set up, and an exception thrown
                        // inside reaches the outer catch as InvocationTargetException.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                User user = tgtService.getUser(username);
                                // An unknown username gets a new local user record; either way the
                                // user is saved without syncing.
                                if (user == null) {
                                    user = tgtService.createUser(username, 17);
                                }

                                tgtService.saveNoSync(user);

                                LorreNix.getUIService().setUser(user);
                                // The char array password is copied into a String for the stored
                                // credentials.
                                LorreNix.getUIService().setClientCredentials(username, new String(password));

                                // Only first-time users are asked about sample data; the dialog is
                                // modal on the event thread, so the rest of this block waits for
                                // the answer.
                                if (loginResult.newUser) {
                                    askAndCreateUserData(tgtService);
                                }

                                // The offline notice appears only when the server was not reached
                                // although offline start was not chosen, and never on a minimized
                                // start.
                                if (!loginResult.online && !offline && !LorreNix.minimizedStart) {
                                    JOptionPane.showMessageDialog(LorreNix.getFrame(), Tr.OFFLINE_MODE);
                                }

                                final MenuCreator menuCreator = LorreNix.getMenuCreator();
                                // Merge and online buttons are shown, and online is preselected,
                                // only when sync is enabled and the server was reached.
                                menuCreator.mergeButton.setVisible(
                                        loginResult.syncEnabled && loginResult.online
                                );
                                menuCreator.onlineButton.setVisible(
                                        loginResult.syncEnabled && loginResult.online
                                );

                                menuCreator.onlineButton.setSelected(
                                        loginResult.syncEnabled && loginResult.online
                                );

                                // Example: online true and syncEnabled false gives true, so the
                                // activate button and upgrade ad appear while merge and online
                                // stay hidden; with online false this is false whatever
                                // syncEnabled is.
                                final boolean onlineNonProUser = !loginResult.syncEnabled && loginResult.online;
                                LorreNix.getUIService().setOnlineNonProUser(onlineNonProUser);
                                ProjectPanelWithButtons.setUpgradeAdEnabled(onlineNonProUser);

                                menuCreator.activateButton.setVisible(onlineNonProUser);

                                // The login button is offered only while working offline, as a way
                                // to retry.
                                menuCreator.loginButton.setVisible(!loginResult.online);

                                // Sync starts immediately; the subscription refresh follows on a
                                // separate minimum-priority thread after a 15000 ms pause.
                                if (loginResult.syncEnabled && loginResult.online) {
                                    ServiceLocator.findService(SyncEngine.class).start();
                                    // Refresh the subscription status in the background a while after login
                                    Thread lazyInit = new Thread(new Runnable() {
                                        public void run() {
                                            try {
                                                Thread.sleep(15000);
                                            } catch (Exception e) {
                                            }
                                            ((SyncEngine) ServiceLocator.findService(SyncEngine.class)).refreshSubscriptionStatus();
                                        }
                                    }, "status request");
                                    lazyInit.setPriority(Thread.MIN_PRIORITY);
                                    lazyInit.start();
                                }

                                // Update checking starts only when online; a failure there is
                                // logged as a warning and does not fail the login.
                                if (loginResult.online) {
                                    try {
                                        UpdateChecker updateChecker = ServiceLocator.findService(UpdateChecker.class);
                                        updateChecker.start();
                                    } catch (Exception e) {
                                        LoginHandling.log.warn(e);
                                    }
                                }
                            }

                        });
                        // Reached only if verification and the whole event-thread block completed
                        // without throwing.
                        result.setSuccess(true);
                    } catch (SQLException e) {
                        handleError(e, Tr.ERROR_CAUSEDBY + e);
                    } catch (SSLHandshakeException e) {
                        handleError(e, Tr.LOGIN_SSL_ERROR);
                    } catch (ValidationException e) {
                        // The exception detail is appended on a new line only when present, so a
                        // null message adds nothing.
                        handleError(e, Tr.LOGIN_WRONGCREDENTIALS + (e.getMessage() != null ? " \nDetail: " + e.getMessage() : ""));
                    } catch (ConnectionException e) {
                        handleError(e, Tr.LOGIN_CONNECT_ERROR + (e.getMessage() != null ? " \nDetail: " + e.getMessage() : ""));
                    } catch (IOException e) {
                        // Any other IOException is reported with Tr.P12_ERROR, its message passed
                        // as the first MessageFormat argument.
                        handleError(e, MessageFormat.format(Tr.P12_ERROR, e.getMessage()));
                    } catch (GeneralCommunicationException e) {
                        e.printStackTrace();
                        handleError(e, Tr.LOGIN_GENERAL_ERROR + (e.getMessage() != null ? " \nDetail: " + e.getMessage() : ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                        handleError(e, Tr.LOGIN_GENERAL_ERROR + (e.getMessage() != null ? " \nDetail: " + e.getMessage() : ""));
                    }
                } catch (InterruptedException e) {
                    log.error(e, e);
                } catch (InvocationTargetException e) {
                    log.error(e, e);
                } finally {
                    // Runs after success and after each caught failure, so the panel is unlocked
                    // in both cases; a null callback is allowed.
                    if (callback != null) {
                        callback.callback();
                    }
                }
            }

            private void testConnector() {
                final LorreNixService service = ServiceLocator.findService(LorreNixService.class);
                List<ConnectionInfo> connectionInfos = service.getConnectionInfos();
                if (connectionInfos.size() > 0) {
                    return;
                }
                ConnectionInfo connectionInfo = new ConnectionInfo();

                List<ConnectionProperty> cplist = new ArrayList<ConnectionProperty>();

                ConnectionProperty property = new ConnectionProperty();
                property.setConnectionInfo(connectionInfo);
                property.setKey("enabled");
                property.setValue("true");
                cplist.add(property);

                property = new ConnectionProperty();
                property.setConnectionInfo(connectionInfo);
                property.setKey("identifier");
                property.setValue("GCAL-tester@mail.example");
                cplist.add(property);

                property = new ConnectionProperty();
                property.setConnectionInfo(connectionInfo);
                property.setKey("type");
                property.setValue(GoogleCalendarConnector.class.getSimpleName());
                cplist.add(property);

                property = new ConnectionProperty();
                property.setConnectionInfo(connectionInfo);
                property.setKey("username");
                property.setValue("tester@mail.example");
                cplist.add(property);

                property = new ConnectionProperty();
                property.setConnectionInfo(connectionInfo);
                property.setKey("password");
                property.setValue("PASSWORD_PLACEHOLDER");
                cplist.add(property);

                property = new ConnectionProperty();
                property.setConnectionInfo(connectionInfo);
                property.setKey("daysBefore");
                property.setValue("7");
                cplist.add(property);

                property = new ConnectionProperty();
                property.setConnectionInfo(connectionInfo);
                property.setKey("daysAfter");
                property.setValue("7");
                cplist.add(property);

                property = new ConnectionProperty();
                property.setConnectionInfo(connectionInfo);
                property.setKey("pollInterval");
                property.setValue("1");
                cplist.add(property);

                property = new ConnectionProperty();
                property.setConnectionInfo(connectionInfo);
                property.setKey("conflictStrategy");
                property.setValue("trustLocal");
                cplist.add(property);

                service.setConnection(connectionInfo, cplist);

                ServiceLocator.findService(SyncEngine.class).reloadConnectors();
            }

            // Undoes the partial login on the event thread by clearing the UI user and the session
            // username, waits while the message dialog is open, then logs on the worker thread.
            private void handleError(final Exception e, final String message) throws InterruptedException,
                    InvocationTargetException {
                SwingUtilities.invokeAndWait(new Runnable() {

                    public void run() {
                        LorreNix.getUIService().setUser(null);
                        ServiceLocator.findService(DesktopSessionFactoryProvider.class)
                                .setUsername(null);
                        JOptionPane.showMessageDialog(LorreNix.getFrame(), message);
                    }

                });
                log.error(e, e);
            }

        });
        loginThread.start();
        return result.isSuccess();
    }

    /**
     * Called inside the invokeAndWait block, so it runs on the event thread and the UI waits until
     * DBCreator.loadData returns; choosing No leaves everything unchanged.
     */
    private static void askAndCreateUserData(LorreNixService tgtService) {
        int choice = JOptionPane.showConfirmDialog(LorreNix.getFrame(), Tr.INITIAL_DATA_LOAD_TEXT,
                Tr.INITIAL_DATA_LOAD_TITLE, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (choice == JOptionPane.YES_OPTION) {
            LorreNix.setStatusFieldText("Creating sample data");
            DBCreator.loadData(tgtService);
            LorreNix.setStatusFieldText(Tr.STATUS_READY);
            // fireAllChanged is queued behind the current event-thread work, so views refresh
            // after the login setup block has finished.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    LorreNix.getUIService().fireAllChanged();
                }

            });
        }
    }

    /**
     * Shared by both fields and the OK button; it reacts only to Enter on key press.
     */
    private class LoginKeyListener extends KeyAdapter {
        @Override
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                login();
            }
        }
    }

}
