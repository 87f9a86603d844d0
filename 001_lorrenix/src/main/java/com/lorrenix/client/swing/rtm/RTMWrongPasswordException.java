/*
 * Thrown by HttpClientUtil when a non-empty reply does not start with '<'.
 */
package com.lorrenix.client.swing.rtm;

public class RTMWrongPasswordException extends RTMLoginException {
}
