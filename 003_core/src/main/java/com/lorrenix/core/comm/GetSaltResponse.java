package com.lorrenix.core.comm;

/**
 * Carries salt bytes, plus the hash field inherited from PkcsResponse.
 */
public class GetSaltResponse extends PkcsResponse {
    public byte[] salt;
}
