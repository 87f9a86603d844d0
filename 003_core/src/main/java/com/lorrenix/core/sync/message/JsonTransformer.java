/*
 * Turns a Serializable into JSON text and back using one Gson instance built by GsonSerializer.
 */
package com.lorrenix.core.sync.message;

import com.google.gson.Gson;
import com.lorrenix.core.comm.GsonSerializer;

import java.io.Serializable;

public class JsonTransformer implements DataTransformer {
    private final Gson gson = GsonSerializer.createGson(true);

    @Override
    public Serializable encode(Serializable object) throws MessageEncodingException {
        // Gson errors are not caught here, so they reach the caller unwrapped, unlike in decode.
        return gson.toJson(object);
    }

    @Override
    public <T extends Serializable> T decode(Serializable message, Class<T> clazz) throws MessageEncodingException {
        try {
            // The message must be a String; any other type is reported as
            // MessageEncodingException.
            return gson.fromJson((String)message, clazz);
        } catch(Exception e) {
            throw new MessageEncodingException(e);
        }
    }

}
