package org.apache.flink.kafka.shaded.org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.util.concurrent.Future;

import java.util.Optional;

import javax.net.ssl.SSLSession;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.TransferableChannel;

/** A bidirectional byte stream on a Netty channel: a raw TCP connection or one HTTP/2 stream. */
public interface NettyStream {

    /** Receives the events of a stream; called on the stream's event loop. */
    interface StreamHandler {
        /** The stream can take more bytes after it refused some. */
        void handleReadyForSend();

        /** Bytes arrived; the handler owns the buffer. */
        void handleData(ByteBuf data);

        void handleException(Throwable t);

        void handleClose();
    }

    /** Scheduling priority of a stream. */
    enum Priority {
        NORMAL
    }

    String streamId();

    Priority priority();

    /** Writes the buffer, which the stream then owns; flushes it out when asked to. */
    Future<Void> send(ByteBuf data, boolean flush);

    void flush();

    /** Tells the peer that the bytes received so far were consumed and more may come. */
    void receiveMore();

    Optional<SSLSession> sslSession();

    boolean isOpen();

    boolean isReadyForSending();

    ByteBufAllocator alloc();

    Future<Void> closeStream();

    boolean inEventLoop();

    /**
     * Runs the task on the stream's event loop: at once when called there, unless {@code
     * alwaysQueue} asks for it to be queued behind the loop's pending tasks.
     */
    void runOnEventLoop(Runnable task, boolean alwaysQueue);

    /** The stream as a channel that Kafka sends write to. */
    TransferableChannel transferableChannel();
}
