/*
 * Exposes a Netty ByteBuf through the ReadableBuf interface: fixed-size values and arrays are read
 * straight from the buffer, and varints through an InputStream over the same buffer, so every read
 * moves one shared reader index. The reader index at construction becomes a floor that position,
 * rewind, flip and nioBuffer measure from. The public constructor retains the buffer and close
 * releases that reference, while views made by slice neither retain nor release.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.Readable;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.ReadableBuf;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.utils.ByteUtils;

/**
 * {@link ReadableBuf} implementation backed by {@link ByteBuf} which supports various
 * types of buffers.
 */
public final class ReadableByteBuf implements ReadableBuf, AutoCloseable {

    private final ByteBuf byteBuf;
    private final int initialPosition;
    private final InputStream byteBufInputStream;
    /**
     * True only through the public constructor, which takes an extra reference; close releases
     * only when this is set.
     */
    private final boolean ownsBuffer;

    public ReadableByteBuf(ByteBuf byteBuf) {
        this(byteBuf, true);
    }

    private ReadableByteBuf(ByteBuf byteBuf, boolean takeOwnership) {
        this.ownsBuffer = takeOwnership;
        if (takeOwnership) {
            this.byteBuf = byteBuf.retain();
        } else {
            this.byteBuf = byteBuf;
        }
        this.byteBufInputStream = new ByteBufInputStream(byteBuf);
        // Must run after byteBuf is assigned, because position() reads the field's reader index.
        this.initialPosition = position();
    }

    private InputStream asInputStream() {
        return byteBufInputStream;
    }

    @Override
    public void close() {
        org.apache.flink.kafka.shaded.org.apache.kafka.common.utils.Utils.closeQuietly(byteBufInputStream,
            "ReadableByteBuf InputStream");
        if (ownsBuffer) {
            byteBuf.release();
        }
    }

    @Override
    public int position() {
        return byteBuf.readerIndex();
    }

    @Override
    public void position(int pos) {
        // Refuses positions before the starting reader index, so rewind and seeks never expose
        // bytes that preceded this view.
        if (pos < initialPosition) {
            throw new IndexOutOfBoundsException("Invalid position " + pos);
        }
        byteBuf.readerIndex(pos);
    }

    @Override
    public void rewind() {
        position(initialPosition);
    }

    @Override
    public void flip() {
        // The writer index moves to the current read position, so the bytes already read become
        // the readable content. Example: start 4, read up to 10, giving writer 10, reader 4 and 6
        // readable bytes.
        byteBuf.writerIndex(byteBuf.readerIndex());
        rewind();
    }

    /**
     * Copies the content from the initial position up to the writer index into a new heap buffer,
     * positioned at the current read position.
     */
    @Override
    public ByteBuffer nioBuffer() {
        // Example: start 4, writer 20, reader 9 allocates 16 bytes, copies indexes 4 to 19 and
        // sets position 5. The absolute getBytes leaves the reader index unchanged.
        ByteBuffer duplicate = ByteBuffer.allocate(byteBuf.writerIndex() - initialPosition);
        byteBuf.getBytes(initialPosition, duplicate);
        duplicate.position(position() - initialPosition);
        return duplicate;
    }

    @Override
    public byte readByte() {
        return byteBuf.readByte();
    }

    @Override
    public short readShort() {
        return byteBuf.readShort();
    }

    @Override
    public int readInt() {
        return byteBuf.readInt();
    }

    @Override
    public long readLong() {
        return byteBuf.readLong();
    }

    @Override
    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public byte[] readArray(int length) {
        byte[] result = new byte[length];
        byteBuf.readBytes(result);
        return result;
    }

    @Override
    public int readUnsignedVarint() {
        try {
            // The stream reads from the same ByteBuf, so varint reads advance the shared reader
            // index. IOException is wrapped because this method cannot declare it. The public
            // readVarint zigzag-decodes the unsigned varint; encoding it again gives the raw value.
            final int zigZagDecoded = ByteUtils.readVarint(asInputStream());
            // Example: raw 3 decodes to -2, and (-4) ^ (-1) gives 3 again.
            return (zigZagDecoded << 1) ^ (zigZagDecoded >> 31);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ByteBuffer readByteBuffer(int length) {
        // readSlice advances the reader index by length and takes no extra reference on the
        // buffer.
        return byteBuf.readSlice(length).nioBuffer();
    }

    @Override
    public int readVarint() {
        try {
            return ByteUtils.readVarint(asInputStream());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public long readVarlong() {
        try {
            return ByteUtils.readVarlong(asInputStream());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int remaining() {
        return byteBuf.readableBytes();
    }

    @Override
    public Readable slice() {
        // The slice covers only the currently readable bytes with its own indexes starting at 0,
        // so the new view's floor is 0. Closing it closes only its stream.
        return new ReadableByteBuf(byteBuf.slice(), false);
    }

    int refCnt() {
        return byteBuf.refCnt();
    }
}
