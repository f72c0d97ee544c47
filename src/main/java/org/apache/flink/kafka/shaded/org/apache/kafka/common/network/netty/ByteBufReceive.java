package org.apache.flink.kafka.shaded.org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.CompositeByteBuf;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.InvalidReceiveException;

/**
 * Collects one size-prefixed message from the buffers a stream receives: a 4-byte size, then that
 * many bytes. It takes the buffers it reads from and releases each once it is read to its end.
 */
public class ByteBufReceive implements AutoCloseable {

    private final ByteBuf sizeBuf;
    private final CompositeByteBuf payload;
    private final int maxSize;
    private int size = -1;

    public ByteBufReceive(ByteBufAllocator alloc, int maxSize) {
        this.sizeBuf = alloc.buffer(4, 4);
        this.payload = alloc.compositeBuffer();
        this.maxSize = maxSize;
    }

    /** Reads from the buffer what this message still lacks. */
    public void readFrom(ByteBuf data) {
        try {
            if (size < 0) {
                data.readBytes(sizeBuf, Math.min(sizeBuf.writableBytes(), data.readableBytes()));
                if (sizeBuf.isWritable()) {
                    return;
                }
                size = sizeBuf.readInt();
                if (size < 0 || size > maxSize) {
                    throw new InvalidReceiveException("Invalid receive (size = " + size + ", max = " + maxSize + ")");
                }
            }
            final int missing = size - payload.readableBytes();
            if (missing > 0 && data.isReadable()) {
                payload.addComponent(true, data.readRetainedSlice(Math.min(missing, data.readableBytes())));
            }
        } finally {
            if (!data.isReadable()) {
                data.release();
            }
        }
    }

    public boolean complete() {
        return size >= 0 && payload.readableBytes() == size;
    }

    /** The message without its size; the caller closes it. */
    public ReadableByteBuf payload() {
        return new ReadableByteBuf(payload);
    }

    @Override
    public void close() {
        sizeBuf.release();
        payload.release();
    }
}
