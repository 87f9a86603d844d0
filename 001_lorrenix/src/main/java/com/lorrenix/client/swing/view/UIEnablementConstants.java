/*
 * Compile-time switches: the toolbar and time tracking are both off.
 */
package com.lorrenix.client.swing.view;

public interface UIEnablementConstants {

    public static final boolean SHOW_TOOLBAR = false;

    public static final boolean SHOW_TIMETRACK = false;

}
