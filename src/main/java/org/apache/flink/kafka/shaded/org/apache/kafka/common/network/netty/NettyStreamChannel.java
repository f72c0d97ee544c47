package org.apache.flink.kafka.shaded.org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.util.concurrent.Future;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.util.concurrent.ExecutionException;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.TransferableChannel;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.utils.LogContext;
import org.slf4j.Logger;

/**
 * Netty channel supporting bulk reads using zero-copy and bulk writes. Large reads are
 * fragmented into smaller chunks and sent sequentially
 */
public abstract class NettyStreamChannel implements TransferableChannel {

    public static final int DEFAULT_CHUNK_SIZE = 8192;

    private final Logger log;
    private final int fileTransferChunkSize;
    private final int byteBufferTransferChunkSize;

    public NettyStreamChannel(LogContext logContext) {
        this(logContext, DEFAULT_CHUNK_SIZE, DEFAULT_CHUNK_SIZE);
    }

    public NettyStreamChannel(LogContext logContext,
                              final int fileTransferChunkSize,
                              final int byteBufferTransferChunkSize) {
        if (fileTransferChunkSize <= 0) {
            throw new IllegalArgumentException("fileTransferChunkSize must be greater than 0");
        }
        if (byteBufferTransferChunkSize <= 0) {
            throw new IllegalArgumentException("byteWriteChunkSize must be greater than 0");
        }
        this.fileTransferChunkSize = fileTransferChunkSize;
        this.byteBufferTransferChunkSize = byteBufferTransferChunkSize;
        this.log = logContext.logger(NettyStreamChannel.class);
    }

    protected abstract NettyStream nettyStream();

    @Override
    public boolean hasPendingWrites() {
        // Bytes are handed straight to the stream on each send and nothing is buffered here, so
        // there is never anything left to flush.
        return false;
    }

    /**
     * Reads bytes from {@code fileChannel} and sends them to {@code nettyStream()} in chunks.
     *
     * @param fileChannel The file channel to read from.
     * @param position    The position within the file at which the transfer is to begin
     * @param count       The maximum number of bytes to be transferred
     *
     * @return The amount of data sent.
     */
    @Override
    public long transferFrom(FileChannel fileChannel, long position, long count) throws IOException {
        if (!nettyStream().isOpen()) {
            throw new ClosedChannelException();
        }
        // The result can be less than count when the stream stops being ready, and the caller is
        // expected to call again from the new position.
        long writtenBytes = 0;
        // send entire file in chunks while the stream is ready for sending,
        // otherwise write is natural interrupt point
        while (nettyStream().isReadyForSending() && count > 0) {
            // The cast cannot overflow because the chunk size is an int. For example, a count of
            // 20000 with 8192-byte chunks gives 8192, 8192, then 3616.
            int bytesToRead = (int) Math.min(count, fileTransferChunkSize);
            ByteBuf byteBuf = nettyStream().alloc().buffer(bytesToRead);
            boolean ownershipTransferred = false;
            try {
                // This reads at the given position, so the file channel's own position is left
                // unchanged.
                int actualBytesRead = byteBuf.writeBytes(fileChannel, position, bytesToRead);
                if (actualBytesRead < 0) {
                    // A negative result means end of file. The bytes already sent are reported and
                    // no flush is done.
                    break; // ignore EOF and return current written size
                }
                // A short read fails the whole call rather than sending a partial chunk whose size
                // would not match what was asked for.
                if (actualBytesRead != bytesToRead) {
                    throw new IOException("Failed to read " + bytesToRead
                        + " bytes from file channel, only " + actualBytesRead + " bytes read."
                        + " Position: " + position + ", count: " + count + ".");
                }
                nettyStream().send(byteBuf, false);
                // Once send is called the stream owns the buffer. The finally block releases it
                // only if an exception came earlier, so each buffer is released exactly once.
                ownershipTransferred = true;
                position += actualBytesRead;
                count -= actualBytesRead;
                writtenBytes += actualBytesRead;
                // The final chunk triggers a flush, and so does a chunk after which the stream
                // stops being ready: unflushed chunks would keep it from becoming ready again.
                if (count == 0 || !nettyStream().isReadyForSending()) {
                    nettyStream().flush(); // ensure everything is written
                }
            } finally {
                if (!ownershipTransferred) {
                    byteBuf.release();
                }
            }
        }
        return writtenBytes;
    }

    @Override
    public long write(ByteBuffer[] byteBuffers, int offset, int length) throws IOException {
        if (!nettyStream().isOpen()) {
            throw new ClosedChannelException();
        }
        // This is written as offset > length - length instead of offset + length > length so that
        // large values cannot overflow int.
        if (offset < 0 || length < 0 || (offset > byteBuffers.length - length)) {
            throw new IndexOutOfBoundsException();
        }

        long writtenBytes = 0;
        // send the buffers in chunks while the stream is ready for sending,
        // otherwise write is natural interrupt point
        while (nettyStream().isReadyForSending() && length > 0) {
            // Each chunk may gather several source buffers until it is full.
            ByteBuf byteBuf = nettyStream().alloc().buffer(byteBufferTransferChunkSize);
            boolean ownershipTransferred = false;
            try {
                // fill chunk
                while (length > 0) {
                    int readableBytes = byteBuffers[offset].remaining();
                    int writeableBytes = byteBuf.writableBytes();
                    // A buffer that fits is consumed completely. An empty buffer takes no space
                    // and is simply skipped.
                    if (readableBytes <= writeableBytes) {
                        byteBuf.writeBytes(byteBuffers[offset]);
                        writtenBytes += readableBytes;
                        length--;
                        offset++;
                    } else {
                        // fill rest of the buffer
                        int position = byteBuffers[offset].position();
                        int writableLimit = position + writeableBytes;
                        // A duplicate with a smaller limit copies only what fits and leaves the
                        // caller's buffer limit untouched.
                        ByteBuffer src = byteBuffers[offset].duplicate();
                        src.limit(writableLimit);
                        byteBuf.writeBytes(src);
                        // The source is advanced by the bytes copied. For example, with 10000
                        // remaining and 8192 writable, 8192 are copied now and 1808 go into the
                        // next chunk.
                        byteBuffers[offset].position(writableLimit);
                        writtenBytes += writeableBytes;
                        // Offset and length still point at the partly drained buffer, so the next
                        // chunk continues from it.
                        break;
                    }
                }
                nettyStream().send(byteBuf, false);
                ownershipTransferred = true;
                if (length == 0 || !nettyStream().isReadyForSending()) {
                    nettyStream().flush(); // ensure everything is written
                }
            } finally {
                if (!ownershipTransferred) {
                    byteBuf.release();
                }
            }
        }

        return writtenBytes;
    }

    @Override
    public long write(ByteBuffer[] byteBuffers) throws IOException {
        return write(byteBuffers, 0, byteBuffers.length);
    }

    @Override
    public int write(ByteBuffer byteBuffer) throws IOException {
        // The cast holds because a single ByteBuffer has at most Integer.MAX_VALUE remaining.
        return (int) write(new ByteBuffer[]{byteBuffer});
    }

    @Override
    public boolean isOpen() {
        return nettyStream().isOpen();
    }

    @Override
    public void close() throws IOException {
        try {
            Future<Void> closeFuture = nettyStream().closeStream();
            // A future that has already completed is checked without blocking.
            if (closeFuture.isDone()) {
                if (!closeFuture.isSuccess()) {
                    throw new IOException("Unexpected error when closing channel.", closeFuture.cause());
                }
            } else {
                // Blocking the event loop thread is refused instead of waiting on it.
                if (nettyStream().inEventLoop()) {
                    throw new IllegalThreadStateException("Blocking method called on event loop thread.");
                }
                closeFuture.get();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers further up still see the interrupt.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (ExecutionException e) {
            throw new IOException(e);
        }
    }

    @Override
    public String toString() {
        return "NettyStreamChannel{" + nettyStream() + "}";
    }
}
