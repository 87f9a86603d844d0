package com.lorrenix.core.util;

public class ObjectUtil {

    /**
     * Null-safe equals: two nulls are equal, null and non-null are not, otherwise a.equals(b)
     * decides.
     */
    public static boolean equals(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }
}
