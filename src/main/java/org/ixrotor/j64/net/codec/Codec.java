package org.ixrotor.j64.net.codec;

import java.io.IOException;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * A serializer to be used by encoding and decoding handlers.
 *
 * @param <T> the object type
 */
public interface Codec<T> {

    /**
     * Decode the received bytes back to an object. No need to release any
     * resources from the channel buffer.
     *
     * @param buffer where the serialized object reside
     * @return an well formed object or null on error
     * @exception IOException on read / write error
     */
    public T decode(ChannelBuffer buffer) throws IOException;

    /**
     * Encode an object into bytes. No need to release any resources from the
     * channel buffer.
     *
     * @param value an object to send over the network
     * @return a ChannelBuffer (byte stream) to write to the Netty channel
     * @exception IOException on read / write error
     */
    public ChannelBuffer encode(T value) throws IOException;
}
