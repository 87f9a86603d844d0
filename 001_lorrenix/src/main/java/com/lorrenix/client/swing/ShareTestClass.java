/*
 * An empty public class with no fields or methods.
 */
package com.lorrenix.client.swing;

public class ShareTestClass {
}
