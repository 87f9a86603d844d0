/*
 * Shared Swing appearance settings and configuration keys, held as interface constants: property
 * keys, margins, colors, a look-and-feel instance, view-header gradient paints, a selection
 * border, title fonts and on/off flags. Several values are derived from others when the interface
 * is initialized. The header paints split a VIEW_HEADER_GRADIENT_HEIGHT band into a top and a
 * bottom half, and each half's colors are lightened or saturated with SubstanceColorUtilities.
 * Because these fields are not compile-time constants, initializing the interface constructs a
 * TLookAndFeel and two JPanels.
 */
package com.lorrenix.client.swing.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Paint;

import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.jvnet.substance.utils.SubstanceColorUtilities;

public interface UIConf {

    // keys of configurable properties
    public static final String TGT_PROJECT_EXPANSION_PROP_KEY = "tgt.projectexpansion";

    public static final String TGT_TIMEZONE_PROP_KEY = "tgt.timezone";

    public static final String TGT_AUTOSTART = "tgt.autostart";

    public static final String TGT_FONTSIZE_PROP_KEY = "tgt.fontsize";

    public static final String TGT_DATEFORMAT_PROP_KEY = "tgt.dateformat";

    public static final String TGT_DATETIMEFORMAT_PROP_KEY = "tgt.datetimeformat";

    public static final String TGT_LANG_PROP_KEY = "tgt.language";

    public static final String TGT_GRACE_PROP_KEY = "tgt.grace";

    public static final String TGT_REMEMBERME_PROP_KEY = "tgt.rememberme";

    public static final String TGT_OFFLINE_PROP_KEY = "tgt.offline";

    public static final String TGT_NETWORK_SETTINGS = "tgt.networksettings";

    // SWING APP
    public static final int APP_MARGIN_SIZE = 4;

    public static final int APP_DIVIDER_SIZE = 4;

    /**
     * Lightness factor applied by ContextCellRenderer to the look-and-feel's odd-row striping
     * color.
     */
    public static final double ODD_ROWS_LIGHTNESS = 1;

    public static final boolean BUTTON_BACKGROUNDS = true;

    public static final Color PANEL_TEXT_FOREGROUND = new Color(0, 0, 0);

    /**
     * ContextTable uses this as its background, and fillsViewportHeight carries it into the empty
     * area below the rows.
     */
    public static final Color PANEL_BACKGROUND = new Color(255, 255, 255);

    public static final Color TEXT_COMPONENT_BACKGROUND_UNFOCUSED = new Color(250, 250, 250);

    public static final Color TEXT_COMPONENT_BACKGROUND_FOCUSED = new Color(255, 255, 255);

    public static final Color TEXT_COMPONENT_BORDER_FOCUSED = new Color(111, 145, 185);

    public static final Color TEXT_COMPONENT_BORDER_UNFOCUSED = new Color(227, 227, 227);

    /**
     * ContextCellRenderer uses this grey for archived contexts and PANEL_TEXT_FOREGROUND for all
     * other contexts.
     */
    public static final Color PANEL_DELETED_TEXT_FOREGROUND = new Color(140, 140, 140);

    public static final Color PANEL_ACTIVE_TEXT_FOREGROUND = new Color(0, 0, 0);

    public static final Color PANEL_ACTIVE_DELETED_TEXT_FOREGROUND = new Color(200, 200, 200);

    // SUBSTANCE LF

    public static final LookAndFeel LNF = new TLookAndFeel();

    // BACKGROUNDS

    public static final Color APP_BACKGROUND = new Color(213, 230, 250);

    // VIEWS

    public static final int VIEW_HEADER_GRADIENT_HEIGHT = 24;
public static final Color VIEW_COLOR_1 = new Color(233, 241, 250);
    
    /**
     * VIEW_COLOR_2 and VIEW_COLOR_3 alias VIEW_COLOR_1. As a result, both ends of every TOP paint
     * get the same color, and only the BOTTOM half actually fades, from a VIEW_COLOR_1 variant to
     * a VIEW_COLOR_4 variant.
     */
    public static final Color VIEW_COLOR_2 = VIEW_COLOR_1;
    
    public static final Color VIEW_COLOR_3 = VIEW_COLOR_1;
    
    public static final Color VIEW_COLOR_4 = new Color(223, 231, 240);
    
    /**
     * VIEW_DARKER_1 is the factor passed to getSaturatedColor for the SELECTED paints, and
     * VIEW_DARKER_3 is the factor for the NOTOP_SELECTED paints.
     */
    public static final double VIEW_DARKER_1 = 0.25;
    
    public static final double VIEW_DARKER_2 = 0.1;
    
    public static final double VIEW_DARKER_3 = 0.08;
    
    /**
     * Normal headers lighten each end color by 0.1, while the selected variants below saturate the
     * end colors instead.
     */
    public static final Paint VIEW_NORMAL_PAINT_TOP = new GradientPaint(0, 0, SubstanceColorUtilities
            .getLighterColor(VIEW_COLOR_1, 0.1), 0, VIEW_HEADER_GRADIENT_HEIGHT/2, SubstanceColorUtilities
            .getLighterColor(VIEW_COLOR_2, 0.1), false);
    
    public static final Paint VIEW_NORMAL_PAINT_BOTTOM = new GradientPaint(0, VIEW_HEADER_GRADIENT_HEIGHT/2, SubstanceColorUtilities
            .getLighterColor(VIEW_COLOR_3, 0.1), 0, VIEW_HEADER_GRADIENT_HEIGHT, SubstanceColorUtilities
            .getLighterColor(VIEW_COLOR_4, 0.1), false);
    
    public static final Paint VIEW_SELECTED_PAINT_TOP = new GradientPaint(0, 0, SubstanceColorUtilities
            .getSaturatedColor(VIEW_COLOR_1, VIEW_DARKER_1), 0, VIEW_HEADER_GRADIENT_HEIGHT/2, SubstanceColorUtilities
            .getSaturatedColor(VIEW_COLOR_2, VIEW_DARKER_1), false);
    
    public static final Paint VIEW_SELECTED_PAINT_BOTTOM = new GradientPaint(0, VIEW_HEADER_GRADIENT_HEIGHT/2, SubstanceColorUtilities
            .getSaturatedColor(VIEW_COLOR_3, VIEW_DARKER_1), 0, VIEW_HEADER_GRADIENT_HEIGHT, SubstanceColorUtilities
            .getSaturatedColor(VIEW_COLOR_4, VIEW_DARKER_1), false);
    
    public static final Paint VIEW_NOTOP_SELECTED_PAINT_TOP = new GradientPaint(0, 0, SubstanceColorUtilities
            .getSaturatedColor(VIEW_COLOR_1, VIEW_DARKER_3), 0, VIEW_HEADER_GRADIENT_HEIGHT/2, SubstanceColorUtilities
            .getSaturatedColor(VIEW_COLOR_2, VIEW_DARKER_3), false);
    
    public static final Paint VIEW_NOTOP_SELECTED_PAINT_BOTTOM = new GradientPaint(0, VIEW_HEADER_GRADIENT_HEIGHT/2, SubstanceColorUtilities
            .getSaturatedColor(VIEW_COLOR_3, VIEW_DARKER_3), 0, VIEW_HEADER_GRADIENT_HEIGHT, SubstanceColorUtilities
            .getSaturatedColor(VIEW_COLOR_4, VIEW_DARKER_3), false);

    public static final Color VIEW_BACKGROUND = new Color(173, 208, 250);

    /**
     * Equals the bottom end color of VIEW_NORMAL_PAINT_BOTTOM, which is VIEW_COLOR_4 lightened by
     * 0.1.
     */
    public static final Color VIEW_UNSELECTED_BACKGROUND = SubstanceColorUtilities.getLighterColor(VIEW_COLOR_4, 0.1);
    
    public static final Color VIEW_BORDER_COLOR = new Color(180, 180, 180);
    
    /**
     * Derived from VIEW_BORDER_COLOR darkened by 0.25, so changing the base color also changes the
     * focused shade.
     */
    public static final Color VIEW_BORDER_FOCUSED = SubstanceColorUtilities.getDarkerColor(UIConf.VIEW_BORDER_COLOR, 0.25);

    public static final Color VIEW_BORDER_SHADOW = new Color(177, 201, 230);

    /**
     * Applied only to the focused cell by ContextCellRenderer and ProjectCellRenderer; other cells get no border.
     */
    public static final Border SELECTION_BORDER = new EmptyBorder(1, 1, 1, 1);

    // TASK

    public static final boolean TASK_DECORATORS_ITALIC = false;

    public static final boolean ANTIALIAS_TASK_EXTRAINFO = true;
    
    public static final boolean TASK_EXTRAINFO_AT_RIGHT = false;

    public static final Color TASK_PROJECT_HINT_COLOR = new Color(64, 150, 255);

    public static final Color TASK_CONTEXT_HINT_COLOR = new Color(168, 168, 168);

    public static final Color TASK_DATE_COLOR = new Color(162, 88, 88);

    // VIEW LABELS

    public static final Color VIEW_LABEL_UNFOCUSED = new Color(10, 10, 10);
    
    public static final Color VIEW_LABEL_FOCUSED = new Color(40, 40, 40);
    
    /**
     * Both fonts come from a fresh JPanel's default font at initialization time. They therefore
     * follow whatever look-and-feel defaults are installed at that moment, and differ only in BOLD
     * versus PLAIN style.
     */
    public static final Font VIEW_TITLE_FONT_FOCUSED = new JPanel().getFont().deriveFont(Font.BOLD);
    
    public static final Font VIEW_TITLE_FONT_UNFOCUSED = new JPanel().getFont().deriveFont(Font.PLAIN);
    
    // WINDOWS

    public static final boolean DECORATE_GLOBAL_WIN = true;

    // TASK TABLE TABS
    
    public static final Color TASK_TABLE_TAB_UNDERLINE = new Color(128,162,206);
    
    public static final Color TASK_TABLE_TAB_UNDERLINE_SELECTED = new Color(254,180,86);
    
    public static final Color TASK_TABLE_TAB_UNDERLINE_LIGHT = new Color(232,229,224);
    
    // NOLOOK
    
    public static final Color NOTOP_PANEL_BACKGROUND_UNSELECTED = new Color(226,233,241);
    
    public static final Color NOTOP_PANEL_BACKGROUND_SELECTED = new Color(205,222,240);
}
