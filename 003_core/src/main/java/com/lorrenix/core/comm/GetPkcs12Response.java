/*
 * Plain data holder with public fields only: keystore bytes, a registered flag and a hash.
 */
package com.lorrenix.core.comm;

public class GetPkcs12Response {
    public byte[] pkcs12;
    public boolean registered;
    public byte[] hash;
}
