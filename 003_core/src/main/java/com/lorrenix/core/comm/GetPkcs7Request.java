/*
 * Plain data holder with public fields only: certificate bytes, a hash and a username.
 */
package com.lorrenix.core.comm;

public class GetPkcs7Request {
    public byte[] pkcs;
    public byte[] hash;
    public String username;
}
