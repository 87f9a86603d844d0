/*
 * Plain data holder with public fields only: a hash, a username and a details string.
 */
package com.lorrenix.core.comm;

public class VerifyPasswordRequest {
    public byte[] hash;
    public String username;
    public String details;
}
