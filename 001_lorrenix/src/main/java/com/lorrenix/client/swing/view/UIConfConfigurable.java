/*
 * Reads user-tunable display settings through SystemProperties, each with a fallback default, once
 * when the interface is initialized: a notes font size, plus row height, font size and font style
 * for project, context and task rows. All four font sizes read the same TGT_FONTSIZE_PROP_KEY with
 * default 13, so one setting governs every one of them. Formatters works differently: it re-reads
 * the date pattern on each call and returns a new SimpleDateFormat every time.
 */
package com.lorrenix.client.swing.view;

import com.lorrenix.core.util.SystemProperties;

import java.awt.Font;
import java.text.SimpleDateFormat;

public interface UIConfConfigurable {

    // NOTES AREA

    public static final float NOTES_AREA_FONTSIZE = SystemProperties.fetchFloatProperty(UIConf.TGT_FONTSIZE_PROP_KEY, 13f);

    public static class Formatters {

        public static final SimpleDateFormat createDateTimeFormatter() {
            // Appends a 24-hour time to the date pattern; with the default this gives "dd.MM.yy
            // HH:mm".
            return new SimpleDateFormat(getDateFormat() + " HH:mm");
        }

        public static final SimpleDateFormat createDateFormatter() {
            // A new instance on every call, so callers never share a SimpleDateFormat, which is
            // not thread-safe.
            return new SimpleDateFormat(getDateFormat());
        }

        private static String getDateFormat() {
            return SystemProperties.fetchString(UIConf.TGT_DATEFORMAT_PROP_KEY, "dd.MM.yy");
        }

    }

    // ROWS

    // PROJECT
    public static final int ROW_HEIGHT_PROJECT = SystemProperties.fetchIntProperty("project.row.height", 24);

    public static final float ROW_FONTSIZE_PROJECT = SystemProperties.fetchFloatProperty(UIConf.TGT_FONTSIZE_PROP_KEY, 13f);

    /**
     * Read as an int java.awt.Font style value; the default is PLAIN for project and context rows
     * and BOLD for task rows.
     */
    public static final int ROW_FONTSTYLE_PROJECT = SystemProperties.fetchIntProperty("project.row.fontstyle", Font.PLAIN);

    // CONTEXT
    public static final int ROW_HEIGHT_CONTEXT = SystemProperties.fetchIntProperty("context.row.height", 24);

    public static final float ROW_FONTSIZE_CONTEXT = SystemProperties.fetchFloatProperty(UIConf.TGT_FONTSIZE_PROP_KEY, 13f);

    public static final int ROW_FONTSTYLE_CONTEXT = SystemProperties.fetchIntProperty("context.row.fontstyle", Font.PLAIN);

    // TASK
    public static final int ROW_HEIGHT_TASK = SystemProperties.fetchIntProperty("task.row.height", 26);

    public static final float ROW_FONTSIZE_TASK = SystemProperties.fetchFloatProperty(UIConf.TGT_FONTSIZE_PROP_KEY, 13f);

    public static final int ROW_FONTSTYLE_TASK = SystemProperties.fetchIntProperty("task.row.fontstyle", Font.BOLD);
}
