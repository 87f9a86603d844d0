/*
 * Contract for a reversible payload conversion: encode produces a message, and decode rebuilds a
 * value of the requested class from it.
 */
package com.lorrenix.core.sync.message;

import java.io.Serializable;

public interface DataTransformer {
    Serializable encode(Serializable object) throws MessageEncodingException;
    <T extends Serializable> T decode(Serializable message, Class<T> clazz) throws MessageEncodingException;

}
