package com.lorrenix.core.comm;

/**
 * Carries a success flag, plus the hash field inherited from PkcsResponse.
 */
public class SavePkcs12Response extends PkcsResponse{
    public boolean success;
}
