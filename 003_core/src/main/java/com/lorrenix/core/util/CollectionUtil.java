/*
 * Renders a collection or an array as a bracketed list with one element per line, printing null
 * for a null container or a null element.
 */
package com.lorrenix.core.util;

import java.util.Arrays;
import java.util.Collection;

public class CollectionUtil {

    public static final <T> String toStringLn(Collection<T> objs) {
        if(objs == null) {
            return "null";
        }
        StringBuilder result = new StringBuilder("[");
        boolean first = true;
        // Example: elements a, null and b give a bracketed list with a comma and line break after
        // a and after null; an empty collection gives [].
        for(T obj : objs) {
            if(!first) {
                result.append(",\n");
            } else {
                first = false;
            }
            result.append(obj == null ? "null" : obj.toString());
        }
        result.append("]");

        return result.toString();
    }

    public static final <T> String toStringLn(T[] objs) {
        return toStringLn(objs == null ? null : Arrays.asList(objs));
    }

}
