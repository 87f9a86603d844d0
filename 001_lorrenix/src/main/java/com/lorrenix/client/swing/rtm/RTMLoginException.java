/*
 * Checked base type for the login failures raised during import.
 */
package com.lorrenix.client.swing.rtm;

public abstract class RTMLoginException extends Exception {
}
