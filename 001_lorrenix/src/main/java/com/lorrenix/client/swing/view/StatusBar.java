/*
 * A status bar panel: one transparent label inside a lowered bevel border, padded 2, 5, 2 and 2
 * pixels. It starts with the translated ready text and then shows whatever setStatusFieldText
 * sets.
 */
package com.lorrenix.client.swing.view;

import com.lorrenix.client.swing.Tr;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

public class StatusBar extends JPanel {

  private final JLabel statusLabel ;

  public StatusBar() {
    super(new BorderLayout());

    setOpaque(false);
    setBorder(new BevelBorder(BevelBorder.LOWERED));

    statusLabel = new JLabel();
    statusLabel.setOpaque(false);
    statusLabel.setBorder(new EmptyBorder(2, 5, 2, 2));
    add(statusLabel, BorderLayout.CENTER);
    setStatusFieldText(Tr.STATUS_READY);
  }


  public void setStatusFieldText(String text) {
    this.statusLabel.setText(text);
  }

}
