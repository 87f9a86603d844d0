/*
 * Plain data holder with public fields only: old and new password bytes, keystore bytes, username
 * and a changed flag.
 */
package com.lorrenix.core.comm;

public class ChangePasswordResponse {
    public byte[] oldPsw;
    public byte[] newPsw;
    public byte[] newPkcs12;
    public String username;
    public boolean passwordChanged;
}
