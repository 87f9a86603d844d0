/*
 * Implemented by containers that ParentFocusState notifies when focus enters or leaves.
 */
package com.lorrenix.client.swing.model;

public interface ParentFocusTrackable {
    public static final String FOCUSED="focused";
    public static final String NOT_FOCUSED="notfocused";
    void setPropertyChangeOnFocus(String value);
}
