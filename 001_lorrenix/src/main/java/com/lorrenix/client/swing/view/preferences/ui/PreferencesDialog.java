/*
 * Shows a modal dialog of preference elements on a single general tab, seeded from the initial
 * properties it is given. On OK it reads every tracked element's value and sorts them by context.
 * It saves user and connector values only while a user is logged in, and always saves client
 * values through the UI service. It then reloads network, connector and auto-start settings and
 * leaves the combined result in props. open() builds the initial properties, blocks while the
 * modal dialog is shown, then copies any result into the system properties.
 */
package com.lorrenix.client.swing.view.preferences.ui;

import com.lorrenix.client.swing.Configuration;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.sync.SyncEngine;
import com.lorrenix.client.swing.view.ResourceRepository;
import com.lorrenix.client.swing.view.preferences.model.PrefElement;
import com.lorrenix.client.swing.view.preferences.model.PrefElementsBuilder;
import com.lorrenix.core.domain.Client;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.util.PropertiesResolver;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PreferencesDialog extends JDialog
{
  /**
   * Version UID
   */
  private static final long serialVersionUID = 9093472123535672089L;

  /**
   * Logger
   */
  private static final Log log = LogFactory.getLog(PreferencesDialog.class);

  /**
   * Stays null until OK is pressed; Cancel resets it to null, and closing through the window frame
   * also leaves it null, so a null result means nothing was accepted.
   */
  private Properties props;

  /**
   * Filled by trackPrefs while the tabs are built; on OK, the elements are read back in this
   * order.
   */
  private List<PrefElement> managedPrefs = new ArrayList<PrefElement>();

  public PreferencesDialog(JFrame owner, Properties initialProps, final boolean loggedIn)
  {
    // The dialog is modal, so setVisible in open() blocks until one of the buttons or the window
    // frame disposes it.
    super(owner, true);
    setTitle(Tr.PREFERENCES_TITLE);

    // Header
    JPanel topPanel = new JPanel();
    topPanel.setPreferredSize(new Dimension(10, 66));
    topPanel.setBackground(Color.white);
    topPanel.setLayout(new BorderLayout(10, 10));
    topPanel.putClientProperty("substancelaf.colorizationFactor", 1.0);
    JLabel titleLabel = new JLabel(Tr.PREFERENCES);
    titleLabel.setBorder(new EmptyBorder(0, 20, 0, 0));
    titleLabel.setForeground(new Color(51, 51, 51));
    titleLabel.setFont(titleLabel.getFont().deriveFont(20F));
    topPanel.add(titleLabel, BorderLayout.WEST);
    topPanel.add(new JLabel(ResourceRepository.DIALOG_CORNER), BorderLayout.EAST);

    final MatteBorder topWhiteLine = BorderFactory.createMatteBorder(0, 0, 1, 0, Color.white);
    final MatteBorder topBlueLine = BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(110, 144, 184));
    // The outer white and inner blue one-pixel lines draw a double rule under the header; the
    // footer below uses the same colours in reverse order, with 10 pixels of padding above and
    // below.
    topPanel.setBorder(BorderFactory.createCompoundBorder(topWhiteLine, topBlueLine));

    // Footer
    JPanel buttonRow = new JPanel();
    final MatteBorder bottomWhiteLine = BorderFactory.createMatteBorder(1, 0, 0, 0, Color.white);
    final MatteBorder bottomBlueLine = BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(110, 144, 184));
    buttonRow.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(bottomBlueLine,
        bottomWhiteLine), new EmptyBorder(10, 0, 10, 0)));
    buttonRow.setLayout(new FlowLayout());
    JButton buttonOK = new JButton(Tr.OK);
    JButton buttonCancel = new JButton(Tr.CANCEL);
    buttonCancel.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        props = null;
        dispose();
      }
    });

    buttonOK.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Properties clientProps = new Properties();
        Properties userProps = new Properties();
        Properties connectorProps = new Properties();

        // retrieve settings from editing components
        Iterator<PrefElement> it = managedPrefs.iterator();
        // An element whose value is null is skipped, so it neither saves nor overwrites anything.
        // Contexts other than the three handled are dropped. If two elements in one context share
        // a key, the later element's value wins.
        while (it.hasNext())
        {
          PrefElement el = it.next();
          String val = el.getValue();
          if (val != null)
          {
            switch (el.getContext())
            {
            case USER:
              userProps.put(el.getKey(), val);
              break;
            case CLIENT:
              clientProps.put(el.getKey(), val);
              break;
            case CONNECTOR:
              connectorProps.put(el.getKey(), val);
              break;
            default:
              break;
            }
          }
        }

        // Built up with |= so that a single update reporting true is enough to show the restart
        // message.
        boolean requiresRestart = false;
        try
        {
          // User and connector settings are stored only while a user is logged in, and only then
          // reach props below.
          if (loggedIn)
          {
            // If this call throws, the connector update below is skipped too, because both calls
            // share one try block.
            requiresRestart |= LorreNix.getUIService().updateUserPreferences(userProps);

            LorreNix.getUIService().createOrUpdateConnector(connectorProps);
          }
        }
        catch (IOException e1)
        {
          e1.printStackTrace();
        }

        // The result holds the client values, plus the user values when logged in; connector
        // values never reach it, so open() never copies them into system properties.
        props = new Properties();
        // User values go in first, so a client value with the same key overwrites the user value.
        if (loggedIn)
          props.putAll(userProps);

        props.putAll(clientProps);
        try
        {
          // Client preferences are saved whether or not a user is logged in; a failure is only
          // logged, and the dialog still closes with props already set.
          requiresRestart |= LorreNix.getUIService().updateClientPreferences(clientProps);
        }
        catch (IOException e1)
        {
          log.error(e1);
        }

        if (requiresRestart)
        {
          // Deferred to a later event, so the message appears after this handler has disposed the
          // dialog.
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              JOptionPane.showMessageDialog(LorreNix.getFrame(), Tr.PREFERENCES_CHANGE_MESSAGE,
                  Tr.PREFERENCES_CHANGE_TITLE, JOptionPane.INFORMATION_MESSAGE);
            }
          });
        }

        // Runs after the saves so these services pick up the new values; when no sync engine is
        // registered, the connector reload is skipped.
        Configuration.getInstance().reloadNetworkSettings();
        SyncEngine syncEngine = ServiceLocator.findService(SyncEngine.class);
        if (syncEngine != null)
          syncEngine.reloadConnectors();
        LorreNix.getUIService().reloadAutoStartSettings();

        dispose();
      }
    });

    buttonOK.setFont(buttonOK.getFont().deriveFont(14f));
    buttonCancel.setFont(buttonCancel.getFont().deriveFont(14f));

    buttonRow.add(buttonOK);
    buttonRow.add(buttonCancel);

    // Tabs
    JTabbedPane tabs = new JTabbedPane(SwingConstants.TOP);
    tabs.setFont(tabs.getFont().deriveFont(16f).deriveFont(Font.BOLD));

    // general page
    PrefElement[] generalPrefs = PrefElementsBuilder.getGlobalPrefElements();
    tabs.add(Tr.PREFERENCES_GLOBAL, new GlobalPrefPanel(generalPrefs, initialProps));
    trackPrefs(generalPrefs);

    // Index 0 is the general tab, which is therefore required to be the first tab added.
    tabs.setMnemonicAt(0, 103);
    tabs.setIconAt(0, ResourceRepository.WRENCH_ORANGE);

    // Build Dialog
    setLayout(new BorderLayout());
    add(topPanel, BorderLayout.NORTH);
    add(tabs, BorderLayout.CENTER);
    add(buttonRow, BorderLayout.SOUTH);

    // Set before pack() so the packed size is 500 by 500 rather than the content's natural size.
    setPreferredSize(new Dimension(500, 500));

    setModal(true);
    pack();

    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    // Runs after pack() so that the final size is used to centre the dialog on its owner.
    setLocationRelativeTo(owner);
  }

  private void trackPrefs(PrefElement[] prefs)
  {
    for (int i = 0; i < prefs.length; i++)
    {
      managedPrefs.add(prefs[i]);
    }
  }

  /**
   * the properties that have been set (only when "ok" has been pressed)
   * 
   * @return the set properties, or null if the dialog was cancelled
   */
  public Properties getProperties()
  {
    return props;
  }

  /**
   * utility method to open the preferences dialog
   */
  public static void open()
  {
    // get initial properties
    PropertiesResolver resolver = new PropertiesResolver(System.getProperties());
    // A user being present counts as logged in. The flag controls both which local properties are
    // loaded here and what the dialog saves on OK.
    boolean loggedIn = LorreNix.getUIService().getUser() != null;
    try
    {
      // Layers are added in this order: system properties, then the user's local properties, then
      // the client's, then the language key.
      if (loggedIn)
      {
        resolver.putToProperties(LorreNix.getUIService().getUser().getLocalProperties());
      }

      Client client = LorreNix.getUIService().getClient();
      resolver.putToProperties(client.getLocalProperties());

      // fall back to the current language if the client has no locale
      String locale = client.getLocale();
      if (locale == null || locale.isEmpty())
      {
        locale = Tr.getLanguage();
      }
      // For example, a client locale of null falls back to Tr.getLanguage(), and that value is
      // then stored under the language key.
      resolver.getProperties().put("tgt.language", locale);
    }
    catch (IOException e1)
    {
      // An IOException stops the remaining layers, but the dialog still opens with whatever was
      // added before the failure.
      log.error("Got IOExeption while trying to insert properties to property resolver!",
          e1);
    }

    // open the dialog and wait for the user to close it
    PreferencesDialog dialog = new PreferencesDialog(LorreNix.getFrame(), resolver.getProperties(),
        loggedIn);
    // Returns only after the dialog is disposed.
    dialog.setVisible(true);

    // after dialog has been closed, put new properties to system properties
    Properties newProps = dialog.getProperties();
    Properties cur = System.getProperties();
    // putAll only adds or overwrites keys, so a preference missing from the result keeps its
    // current system value.
    if (newProps != null)
      cur.putAll(newProps);
  }
}
