package com.lorrenix.core.comm;

/**
 * Deprecated holder with public fields only: a username and an availability flag.
 */
@Deprecated
public class UserExistsResponse {
    public String username;
    public boolean available;
}
