/*
 * Converts a String payload to the compressed form made by StringCompressor and back. Every
 * failure, including an argument of the wrong type, is reported as MessageEncodingException.
 */
package com.lorrenix.core.sync.message;

import com.lorrenix.core.util.StringCompressor;

import java.io.Serializable;

public class Compressor implements DataTransformer {

    @Override
    public Serializable encode(Serializable object) throws MessageEncodingException {
        try {
            // The cast is inside the try, so an argument that is not a String is reported as
            // MessageEncodingException.
            return StringCompressor.compress((String)object);
        } catch(Exception e) {
            throw new MessageEncodingException(e);
        }
    }

    @Override
    public <T extends Serializable> T decode(Serializable message, Class<T> clazz) throws MessageEncodingException {
        try {
            byte[] compressed = (byte[])message;
            String uncompressed = StringCompressor.uncompress(compressed);
            // This cast to T is unchecked and clazz is never consulted, so the returned value is
            // always a String.
            return (T)uncompressed;
        } catch(Exception e) {
            throw new MessageEncodingException(e);
        }
    }

}
