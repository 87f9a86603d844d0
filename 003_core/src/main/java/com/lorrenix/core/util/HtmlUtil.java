package com.lorrenix.core.util;

import java.awt.Color;
import java.awt.Font;

/**
 * Builds the HTML that Swing labels render. Every method edits the given builder in place.
 */
public class HtmlUtil {
    private static final String HTML_OPEN = "<html>";
    private static final String HTML_CLOSE = "</html>";
    private static final String BODY_OPEN = "<body";
    private static final String BODY_CLOSE = "</body>";

    /**
     * Wraps the text in an html body styled with the font. Text already wrapped in html and body
     * tags is unwrapped first, so the new style replaces the old one.
     */
    public static void styleBody(StringBuilder text, Font font) {
        styleBody(text, font, null);
    }

    /**
     * As styleBody(StringBuilder, Font), with the color as the body's text color; a null color
     * sets none.
     */
    public static void styleBody(StringBuilder text, Font font, Color color) {
        unwrapBody(text);
        StringBuilder head = new StringBuilder(128);
        head.append(HTML_OPEN).append(BODY_OPEN).append(" style=\"");
        appendStyle(head, font, color);
        head.append("\">");
        text.insert(0, head);
        text.append(BODY_CLOSE).append(HTML_CLOSE);
    }

    /**
     * Wraps the text in a font tag of the color.
     */
    public static void styleText(StringBuilder text, Color color) {
        text.insert(0, "<font color=\"" + toHex(color) + "\">");
        appendCloseFontTag(text);
    }

    /**
     * Appends a font tag with the font's family, size and style and the color. A null font sets
     * only the color.
     */
    public static void appendOpenFontTag(StringBuilder text, Font font, Color color) {
        text.append("<font style=\"");
        appendStyle(text, font, color);
        text.append("\">");
    }

    public static void appendCloseFontTag(StringBuilder text) {
        text.append("</font>");
    }

    /**
     * Appends CSS declarations, e.g. "font-family:Dialog; font-size:12pt; font-weight:bold;
     * color:#0000ff; ". Null arguments add nothing.
     */
    private static void appendStyle(StringBuilder style, Font font, Color color) {
        if (font != null) {
            style.append("font-family:").append(font.getFamily()).append("; ");
            style.append("font-size:").append(font.getSize()).append("pt; ");
            style.append("font-weight:").append(font.isBold() ? "bold" : "normal").append("; ");
            style.append("font-style:").append(font.isItalic() ? "italic" : "normal").append("; ");
        }
        if (color != null) {
            style.append("color:").append(toHex(color)).append("; ");
        }
    }

    /**
     * Removes a leading html tag with the body tag after it and the matching closing tags.
     * Text that does not start with an html tag is left as it is.
     */
    private static void unwrapBody(StringBuilder text) {
        String lower = text.toString().toLowerCase();
        if (!lower.startsWith(HTML_OPEN)) {
            return;
        }
        int start = HTML_OPEN.length();
        if (lower.startsWith(BODY_OPEN, start)) {
            start = lower.indexOf('>', start) + 1;
        }
        int end = lower.length();
        if (lower.endsWith(HTML_CLOSE)) {
            end -= HTML_CLOSE.length();
        }
        if (lower.startsWith(BODY_CLOSE, end - BODY_CLOSE.length())) {
            end -= BODY_CLOSE.length();
        }
        text.delete(end, text.length());
        text.delete(0, start);
    }

    private static String toHex(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }
}
