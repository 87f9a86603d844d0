package com.lorrenix.core.comm;

/**
 * Carries certificate bytes and a success flag, plus the hash field inherited from PkcsResponse.
 */
public class GetPkcs7Response extends PkcsResponse {
    public byte[] pkcs;
    public boolean success;
}
