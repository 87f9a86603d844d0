/*
 * A split pane with no border, no one-touch arrows, a transparent background and a 4-pixel divider
 * that paints nothing. The divider can still be dragged but shows only as a gap. Because layout is
 * not continuous, the children are resized only when the drag is released.
 */
package com.lorrenix.client.swing.view;

import java.awt.Graphics;

import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class TSplitPane extends JSplitPane {
  public TSplitPane(int orientation) {
    super(orientation);
    this.setBorder(null);
    this.setDividerSize(4);
    this.setContinuousLayout(false);
    this.setOneTouchExpandable(false);
    this.setOpaque(false);

    // Divider that paints nothing
    this.setUI(new BasicSplitPaneUI() {
      @Override
      public BasicSplitPaneDivider getDivider() {
        return super.getDivider();
      }

      @Override
      public BasicSplitPaneDivider createDefaultDivider() {
        return new BasicSplitPaneDivider(this) {
          @Override
          public void paint(Graphics g) {
          }
        };
      }
    });
  }
}
