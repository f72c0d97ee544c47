package io.confluent.flink.formats.registry.utils;

import java.io.ByteArrayInputStream;

/** A byte array input stream whose buffer can be replaced, so one stream serves many messages. */
public class MutableByteArrayInputStream extends ByteArrayInputStream {

    public MutableByteArrayInputStream() {
        super(new byte[0]);
    }

    /** Reads the given bytes from their start; {@link #reset()} returns there. */
    public void setBuffer(byte[] buffer) {
        this.buf = buffer;
        this.pos = 0;
        this.mark = 0;
        this.count = buffer.length;
    }
}
