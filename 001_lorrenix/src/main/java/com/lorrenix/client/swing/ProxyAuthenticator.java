/*
 * Gives a fixed user name and password to java.net authentication requests of requestor type PROXY
 * and returns null for all others; the password must not be null.
 */
package com.lorrenix.client.swing;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class ProxyAuthenticator extends Authenticator {

    private String user;
    private char[] pass;

    public ProxyAuthenticator(String username, String password) {
        user = username;
        pass = password.toCharArray();
    }

    @Override
    public PasswordAuthentication getPasswordAuthentication() {
        if (!getRequestorType().equals(RequestorType.PROXY)) {
            return null;
        }
        return new PasswordAuthentication(user, pass);
    }
}
