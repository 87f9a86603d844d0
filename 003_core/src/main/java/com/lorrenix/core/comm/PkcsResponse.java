package com.lorrenix.core.comm;

/**
 * Abstract class to be used by PKCS response objects verification
 * 
 *
 */
abstract class PkcsResponse {
    public byte[] hash; //General property
}
