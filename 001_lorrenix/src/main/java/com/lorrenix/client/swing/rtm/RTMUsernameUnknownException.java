/*
 * Thrown by RTMUtil when the fetched document is missing or HTML.
 */
package com.lorrenix.client.swing.rtm;

public class RTMUsernameUnknownException extends RTMLoginException {
}
