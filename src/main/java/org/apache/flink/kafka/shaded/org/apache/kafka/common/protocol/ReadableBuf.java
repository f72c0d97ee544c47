package org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol;

import java.nio.ByteBuffer;

/** A {@link Readable} over a buffer whose read position can be moved. */
public interface ReadableBuf extends Readable {

    int position();

    void position(int position);

    /** Moves the read position back to where reading started. */
    void rewind();

    /** Limits the content to what was read so far and reads it again from the start. */
    void flip();

    /** The content as a NIO buffer, positioned at the read position. */
    ByteBuffer nioBuffer();
}
