/*
 * Plain data holder with public fields only: a hash byte array and a username.
 */
package com.lorrenix.core.comm;

public class GetPkcs12Request {
    public byte[] hash;
    public String username;
}
