/*
 * Plain data holder whose single public field is a username.
 */
package com.lorrenix.core.comm;

public class GetSaltRequest {
    public String username;
    
}
