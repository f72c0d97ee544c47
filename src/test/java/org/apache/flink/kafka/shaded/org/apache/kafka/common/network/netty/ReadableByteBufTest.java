/*
 * Checks that `ReadableByteBuf` decodes every primitive and varint written by Kafka's
 * `ByteBufferAccessor`, starting from the wrapped buffer's reader index. The tests also check its
 * position, rewind and flip behaviour, and that wrapping a buffer retains it while `close`
 * releases it again.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.network.netty;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.ByteBufferAccessor;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.Readable;
import org.junit.jupiter.api.Test;

class ReadableByteBufTest {

    @Test
    void readsWhatAKafkaWritableWrote() {
        ByteBuffer written = ByteBuffer.allocate(128);
        ByteBufferAccessor writer = new ByteBufferAccessor(written);
        writer.writeByte((byte) 7);
        writer.writeShort((short) -2);
        writer.writeInt(123456);
        writer.writeLong(Long.MIN_VALUE);
        writer.writeDouble(2.5);
        writer.writeUnsignedVarint(300);
        // As an unsigned varint, -1 is written as the 32-bit pattern 0xFFFFFFFF, which must read
        // back as the int -1.
        writer.writeUnsignedVarint(-1);
        writer.writeVarint(-5);
        writer.writeVarlong(1L << 40);
        // `writeByteArray` writes only the raw bytes. The 3 bytes remaining at the slice below
        // show there is no length prefix.
        writer.writeByteArray(new byte[] {1, 2, 3});
        written.flip();

        // A leading int 99 is skipped by setting the reader index to 4. Reading must therefore
        // start at the reader index, not at offset 0.
        ByteBuf buf = Unpooled.buffer().writeInt(99).writeBytes(written);
        buf.readerIndex(4);
        try (ReadableByteBuf readable = new ReadableByteBuf(buf)) {
            assertThat(readable.readByte()).isEqualTo((byte) 7);
            assertThat(readable.readShort()).isEqualTo((short) -2);
            assertThat(readable.readInt()).isEqualTo(123456);
            assertThat(readable.readLong()).isEqualTo(Long.MIN_VALUE);
            assertThat(readable.readDouble()).isEqualTo(2.5);
            assertThat(readable.readUnsignedVarint()).isEqualTo(300);
            assertThat(readable.readUnsignedVarint()).isEqualTo(-1);
            assertThat(readable.readVarint()).isEqualTo(-5);
            assertThat(readable.readVarlong()).isEqualTo(1L << 40);
            // The slice covers the same 3 remaining bytes but keeps its own position, so reading
            // from the original does not consume it.
            Readable rest = readable.slice();
            assertThat(rest.remaining()).isEqualTo(3);
            assertThat(readable.readArray(3)).containsExactly(1, 2, 3);
            assertThat(rest.readArray(3)).containsExactly(1, 2, 3);
        }
        // After `close`, the reference count is back to 1, so the wrapper gave back the reference
        // it took.
        assertThat(buf.refCnt()).isEqualTo(1);
    }

    @Test
    void keepsItsPositionRules() {
        ByteBuf buf = Unpooled.buffer().writeInt(99).writeInt(1).writeInt(2).writeInt(3);
        buf.readerIndex(4);
        try (ReadableByteBuf readable = new ReadableByteBuf(buf)) {
            // The count is 2 while the wrapper is open, because the wrapper holds its own
            // reference.
            assertThat(buf.refCnt()).isEqualTo(2);
            readable.readInt();
            // After one int is read, the NIO view spans the 12 bytes after the skipped prefix,
            // with position 4. Positions are counted from the reader index the wrapper started at.
            assertThat(readable.nioBuffer()).satisfies(nio -> {
                assertThat(nio.capacity()).isEqualTo(12);
                assertThat(nio.position()).isEqualTo(4);
            });
            assertThatThrownBy(() -> readable.position(3)).isInstanceOf(IndexOutOfBoundsException.class);
            readable.rewind();
            assertThat(readable.readInt()).isEqualTo(1);
            readable.readInt();
            readable.flip();
            assertThat(readable.position()).isEqualTo(4);
            assertThat(readable.remaining()).isEqualTo(8);
        }
        assertThat(buf.refCnt()).isEqualTo(1);
    }
}
