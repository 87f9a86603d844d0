/*
 * An empty class with no fields.
 */
package com.lorrenix.core.comm;

public class UserExistsRequest {
}
