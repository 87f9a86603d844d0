package com.lorrenix.core.comm;

/**
 * Object used for GSON serialization
 *
 */
public class SavePkcs12Request {
    public byte[] hash;
    public byte[] pkcs12;
    public String username;
}
