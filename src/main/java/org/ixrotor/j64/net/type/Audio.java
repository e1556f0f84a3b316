package org.ixrotor.j64.net.type;

/**
 * One block of sound samples, sent as is.
 */
public final class Audio implements Transmit<byte[]> {

    final byte[] data;

    public Audio(byte[] data) {
        this.data = data;
    }

    @Override
    public byte[] getData() {
        return data;
    }
}
