/*
 * Plain data holder with public fields only: verified and sync flags plus a username.
 */
package com.lorrenix.core.comm;

public class VerifyPasswordResponse {
    public boolean verified;
    public boolean syncEnabled;
    public String username;
}
