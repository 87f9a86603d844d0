/*
 * Plain data holder with public fields and no behaviour: a username, old and new password bytes,
 * and new keystore bytes.
 */
package com.lorrenix.core.comm;

public class ChangePasswordRequest {
    public byte[] oldPsw;
    public byte[] newPsw;
    public String username;
    public byte[] newPkcs12;
}
