/*
 * Builds a Substance look and feel on the Office Blue 2007 skin with the decoration painter
 * swapped out. TSkin installs TSkinDecorationPainter, which splits the work by area type. Title
 * panes get a vertical gradient, taken from the skin's background scheme when their window has
 * focus and from a light gray scheme when it does not. Every other decoration area is filled flat:
 * menus and menu bars in the application background color, and anything else in the scheme's mid
 * color.
 */
package com.lorrenix.client.swing.view;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Window;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.jvnet.substance.SubstanceLookAndFeel;
import org.jvnet.substance.api.SubstanceColorScheme;
import org.jvnet.substance.api.SubstanceSkin;
import org.jvnet.substance.colorscheme.LightGrayColorScheme;
import org.jvnet.substance.painter.decoration.DecorationAreaType;
import org.jvnet.substance.painter.decoration.SubstanceDecorationPainter;
import org.jvnet.substance.painter.utils.SeparatorPainterUtils;
import org.jvnet.substance.skin.OfficeBlue2007Skin;
import org.jvnet.substance.utils.SubstanceCoreUtilities;

public class TLookAndFeel extends SubstanceLookAndFeel {

  private static class TSkinDecorationPainter implements SubstanceDecorationPainter {
    @Override
    public String getDisplayName() {
      return "Office Blue 2007 Decoration *";
    }

    /**
     * A light gray scheme whose ultra dark color equals its light color. Being static, it is one
     * shared instance for all painters.
     */
    private static SubstanceColorScheme LIGHT_GRAY;
    static {
      LIGHT_GRAY = new LightGrayColorScheme() {
        @Override
        public Color getUltraDarkColor() {
          // Light color instead of the ultra dark one, so the title gradient has no dark band
          return getLightColor();
        }
      };
    };

    public void paintDecorationArea(Graphics2D graphics, Component comp,
        DecorationAreaType decorationAreaType, int width, int height, SubstanceSkin skin) {

      switch (decorationAreaType) {
      case PRIMARY_TITLE_PANE:
      case SECONDARY_TITLE_PANE:
        // Title panes of unfocused windows are painted light gray
        Component window;
        // Walks up the parent chain to the enclosing Window. If comp is not inside any window,
        // window ends as null and the pane counts as unfocused.
        for (window = comp; window != null; window = window.getParent()) {
          if (window instanceof Window) {
            break;
          }
        }

        boolean focused = (window != null && ((Window) window).isFocused()); 

        SubstanceColorScheme scheme;
        if(focused){
          scheme = skin.getBackgroundColorScheme(decorationAreaType);
        }else{
          scheme = LIGHT_GRAY;
        }
        paintTitleBackground(graphics, comp, width, height, scheme);
        break;
      default:
        paintExtraBackground(graphics, SubstanceCoreUtilities.getHeaderParent(comp), comp, width,
            height, skin.getBackgroundColorScheme(decorationAreaType));
        break;
      }
    }

    private void paintTitleBackground(Graphics2D g, Component c, int width, int height,
        SubstanceColorScheme baseScheme) {
      Graphics2D g2d = (Graphics2D) g.create();

      // The two stops at 0.12, one a hair below the other, make a hard edge. The top 12% of the
      // height is flat light color, then the color jumps to ultra dark, blends through mid at 50%
      // to ultra light at 90%, and returns to light at the bottom. For a 25-pixel title the light
      // band ends near y 3. REPEAT would only matter beyond 0 to height, which fillRect never
      // reaches.
      MultipleGradientPaint gradient = new LinearGradientPaint(0, 0, 0, height, new float[] { 0f, 0.12f - 0.0000001f, 0.12f,
          0.5f, 0.9f, 1.0f }, new Color[] { baseScheme.getLightColor(), // 0f
          baseScheme.getLightColor(), // 0.12f
          baseScheme.getUltraDarkColor(), // 0.12f
          baseScheme.getMidColor(), // 0.5f
          baseScheme.getUltraLightColor(), // 0.9f
          baseScheme.getLightColor() // 1.0f
      }, MultipleGradientPaint.CycleMethod.REPEAT);
      g2d.setPaint(gradient);
      g2d.fillRect(0, 0, width, height);

      // Moves the origin to the last row so the separator runs along the bottom edge. The copy
      // made by create keeps this translation away from the caller's graphics.
      g2d.translate(0, height - 1);
      SeparatorPainterUtils.paintSeparator(c, g2d, width, 0, 0, false, 0);
      g2d.dispose();
    }

    private void paintExtraBackground(Graphics2D g, Container parent, Component component,
        int width, int height, SubstanceColorScheme principalCS) {

      // Menu painted with APP_BACKGROUND property

      boolean menu = component instanceof JMenu || component instanceof JMenuBar;

      if (menu) {
        g.setColor(UIConf.APP_BACKGROUND);
      } else {
        g.setColor(principalCS.getMidColor());
      }
      // A single solid fill with no gradient, so these areas appear as one flat color.
      g.fillRect(0, 0, width, height);
    }
  }

  static class TSkin extends OfficeBlue2007Skin {

    public TSkin() {
      super();
      // Replaces the decoration painter left by the parent constructor, which runs before this
      // line.
      this.decorationPainter = new TSkinDecorationPainter();
    }
  }

  public TLookAndFeel() {
    // Each TLookAndFeel gets its own TSkin, so the custom painter applies wherever this look and
    // feel is installed.
    super(new TSkin());
  }
}
