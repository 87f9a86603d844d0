package com.lorrenix.client.swing.view.preferences.ui;

import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.view.preferences.model.ComboPrefElement;
import com.lorrenix.client.swing.view.preferences.model.NetworkSettings;
import com.lorrenix.client.swing.view.preferences.model.PrefElement;
import com.lorrenix.client.swing.view.preferences.model.PrefType;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Form for a page of preference elements: one row per element, rendered by its PrefType. Each
 * shown element starts from the value initialProps holds for its key (else the value its builder
 * gave it), and every edit is written straight back with PrefElement.setValue, where the dialog's
 * OK reads it. HIDDEN elements get no row and keep their value.
 */
public class GlobalPrefPanel extends JPanel
{
  /**
   * Version UID
   */
  private static final long serialVersionUID = -4313862510364861474L;

  private GridBagConstraints gbc = new GridBagConstraints();

  private int row = 0;

  public GlobalPrefPanel(PrefElement[] elements, Properties initialProps)
  {
    super(new GridBagLayout());
    setBorder(new EmptyBorder(10, 10, 10, 10));
    gbc.insets = new Insets(4, 4, 4, 4);
    gbc.anchor = GridBagConstraints.WEST;

    for (int i = 0; i < elements.length; i++)
    {
      PrefElement el = elements[i];
      if (el.getType() == PrefType.HIDDEN)
      {
        continue;
      }
      // The stored value wins over the builder's default, so OK saves what was stored unless the
      // user changed it.
      String stored = initialProps.getProperty(el.getKey());
      if (stored != null)
      {
        el.setValue(stored);
      }

      switch (el.getType())
      {
      case COMBO:
        addRow(el.getLabel(), createCombo((ComboPrefElement) el));
        break;
      case CHECKBOX:
        addWide(createCheckbox(el));
        break;
      case TEXTFIELD:
        addRow(el.getLabel(), bindText(el, new JTextField(20)));
        break;
      case PASSWORD:
        addRow(el.getLabel(), bindText(el, new JPasswordField(20)));
        break;
      case NETWORK_SETTING:
        addWide(createNetworkPanel(el));
        break;
      case DATA_DIR:
        addRow(el.getLabel(), createDataDir(el));
        break;
      default:
        break;
      }
    }

    // Takes the remaining height, so the rows stay at the top of the page.
    gbc.gridx = 0;
    gbc.gridy = row;
    gbc.gridwidth = 2;
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.BOTH;
    add(new JPanel(), gbc);
  }

  /**
   * Shows the value labels; the value at the chosen index is stored. A value matching none of the
   * values leaves the combo without selection until the user picks one.
   */
  private JComboBox createCombo(final ComboPrefElement el)
  {
    final String[] values = el.getValueValues();
    final JComboBox combo = new JComboBox(el.getValueLabels());
    int selected = -1;
    for (int i = 0; i < values.length; i++)
    {
      if (values[i].equalsIgnoreCase(el.getValue()))
      {
        selected = i;
        break;
      }
    }
    combo.setSelectedIndex(selected);
    combo.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        int index = combo.getSelectedIndex();
        if (index >= 0)
        {
          el.setValue(values[index]);
        }
      }
    });
    return combo;
  }

  /**
   * The element's label is the check box text; the value is "true" or "false".
   */
  private JCheckBox createCheckbox(final PrefElement el)
  {
    final JCheckBox check = new JCheckBox(el.getLabel(), Boolean.valueOf(el.getValue()));
    check.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        el.setValue(Boolean.toString(check.isSelected()));
      }
    });
    return check;
  }

  /**
   * Fills the field from the element and stores its text on every change.
   */
  private JTextComponent bindText(final PrefElement el, final JTextComponent field)
  {
    field.setText(el.getValue());
    field.getDocument().addDocumentListener(new DocumentListener()
    {
      public void insertUpdate(DocumentEvent e)
      {
        el.setValue(field.getText());
      }

      public void removeUpdate(DocumentEvent e)
      {
        el.setValue(field.getText());
      }

      public void changedUpdate(DocumentEvent e)
      {
        el.setValue(field.getText());
      }
    });
    return field;
  }

  /**
   * A text field holding the directory path, and a button choosing it with a directory chooser.
   */
  private JPanel createDataDir(final PrefElement el)
  {
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    final JTextField field = new JTextField(20);
    bindText(el, field);
    c.gridx = 0;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    panel.add(field, c);

    JButton browse = new JButton("...");
    browse.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        JFileChooser chooser = new JFileChooser(field.getText());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(GlobalPrefPanel.this) == JFileChooser.APPROVE_OPTION)
        {
          File dir = chooser.getSelectedFile();
          // The document listener stores the new text in the element.
          field.setText(dir.getAbsolutePath());
        }
      }
    });
    c.gridx = 1;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(0, 4, 0, 0);
    panel.add(browse, c);
    return panel;
  }

  /**
   * Proxy choice (system default, HTTP or SOCKS) with host and port, stored as the conf string of
   * NetworkSettings. Proxy credentials are not edited here (AuthDialog asks for them when a proxy
   * needs them); those already in the stored value are kept while the proxy type is not DEFAULT.
   */
  private JPanel createNetworkPanel(final PrefElement el)
  {
    final NetworkSettings settings = new NetworkSettings();
    settings.setConfString(el.getValue());

    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBorder(BorderFactory.createTitledBorder(el.getLabel()));
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(2, 4, 2, 4);
    c.anchor = GridBagConstraints.WEST;

    final JRadioButton useDefault = new JRadioButton(Tr.SETTINGS_NETWORK_USEDEFAULT);
    final JRadioButton http = new JRadioButton(Tr.SETTINGS_HTTP_PROXY);
    final JRadioButton socks = new JRadioButton(Tr.SETTINGS_SOCKS_PROXY);
    ButtonGroup group = new ButtonGroup();
    group.add(useDefault);
    group.add(http);
    group.add(socks);
    useDefault.setSelected(settings.getType() == NetworkSettings.TYPE.DEFAULT);
    http.setSelected(settings.getType() == NetworkSettings.TYPE.HTTP);
    socks.setSelected(settings.getType() == NetworkSettings.TYPE.SOCKS);

    c.gridwidth = 4;
    c.gridx = 0;
    c.gridy = 0;
    panel.add(useDefault, c);
    c.gridy = 1;
    panel.add(http, c);
    c.gridy = 2;
    panel.add(socks, c);

    final JTextField host = new JTextField(settings.getHost(), 15);
    final JTextField port = new JTextField(settings.getPort() == null ? "" : settings.getPort().toString(), 5);
    c.gridwidth = 1;
    c.gridy = 3;
    c.gridx = 0;
    panel.add(new JLabel("Host:"), c);
    c.gridx = 1;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    panel.add(host, c);
    c.gridx = 2;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    panel.add(new JLabel("Port:"), c);
    c.gridx = 3;
    panel.add(port, c);

    host.setEnabled(!useDefault.isSelected());
    port.setEnabled(!useDefault.isSelected());

    final Runnable store = new Runnable()
    {
      public void run()
      {
        if (http.isSelected())
          settings.setType(NetworkSettings.TYPE.HTTP);
        else if (socks.isSelected())
          settings.setType(NetworkSettings.TYPE.SOCKS);
        else
          settings.setType(NetworkSettings.TYPE.DEFAULT);
        host.setEnabled(!useDefault.isSelected());
        port.setEnabled(!useDefault.isSelected());

        settings.setHost(host.getText().trim());
        String portText = port.getText().trim();
        if (portText.length() == 0)
        {
          settings.setPort(null);
        }
        else
        {
          try
          {
            settings.setPort(Integer.valueOf(portText));
          }
          catch (NumberFormatException e)
          {
            // Not a number yet: the element keeps the last value that was.
            return;
          }
        }
        el.setValue(settings.getConfString());
      }
    };

    ActionListener typeListener = new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        store.run();
      }
    };
    useDefault.addActionListener(typeListener);
    http.addActionListener(typeListener);
    socks.addActionListener(typeListener);

    DocumentListener fieldListener = new DocumentListener()
    {
      public void insertUpdate(DocumentEvent e)
      {
        store.run();
      }

      public void removeUpdate(DocumentEvent e)
      {
        store.run();
      }

      public void changedUpdate(DocumentEvent e)
      {
        store.run();
      }
    };
    host.getDocument().addDocumentListener(fieldListener);
    port.getDocument().addDocumentListener(fieldListener);

    return panel;
  }

  /**
   * Label in the first column, editor in the second.
   */
  private void addRow(String label, Component editor)
  {
    gbc.gridy = row++;
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.weightx = 0;
    gbc.fill = GridBagConstraints.NONE;
    add(new JLabel(label), gbc);
    gbc.gridx = 1;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    add(editor, gbc);
  }

  /**
   * One component across both columns.
   */
  private void addWide(Component comp)
  {
    gbc.gridy = row++;
    gbc.gridwidth = 2;
    gbc.gridx = 0;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    add(comp, gbc);
  }
}
