package org.apache.flink.kafka.shaded.org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.Future;

import java.util.Optional;

import javax.net.ssl.SSLSession;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.TransferableChannel;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.utils.LogContext;
import org.slf4j.Logger;

/**
 * A stream that is a whole Netty channel, such as a plain TCP connection. With flow control the
 * channel reads only when {@link #receiveMore()} asks for it.
 */
public class NettyRawBytesStream implements NettyStream {

    private final Channel channel;
    private final boolean flowControlEnabled;
    private final TransferableChannel transferableChannel;
    private volatile AbstractStreamHandler<?> abstractStreamHandler;

    public NettyRawBytesStream(Channel channel, int fileTransferChunkSize, int byteBufferTransferChunkSize,
                               LogContext logContext, boolean flowControlEnabled) {
        this.channel = channel;
        this.flowControlEnabled = flowControlEnabled;
        if (flowControlEnabled) {
            channel.config().setAutoRead(false);
        }
        this.transferableChannel = new NettyStreamChannel(logContext, fileTransferChunkSize, byteBufferTransferChunkSize) {
            @Override
            protected NettyStream nettyStream() {
                return NettyRawBytesStream.this;
            }
        };
    }

    /** Links the stream to the pipeline handler that delivers its events. */
    public void setAbstractStreamHandler(AbstractStreamHandler<?> abstractStreamHandler) {
        this.abstractStreamHandler = abstractStreamHandler;
    }

    /** Writes a message; a failed write reaches the stream handler as an exception. */
    public Future<Void> sendMessage(Object message, boolean flush) {
        final ChannelFuture future = flush ? channel.writeAndFlush(message) : channel.write(message);
        return future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
    }

    @Override
    public String streamId() {
        return channel.id().asShortText();
    }

    @Override
    public Priority priority() {
        return Priority.NORMAL;
    }

    @Override
    public Future<Void> send(ByteBuf data, boolean flush) {
        return sendMessage(data, flush);
    }

    @Override
    public void flush() {
        channel.flush();
    }

    @Override
    public void receiveMore() {
        if (flowControlEnabled) {
            channel.read();
        }
    }

    @Override
    public Optional<SSLSession> sslSession() {
        return Utils.sslSession(channel);
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }

    /**
     * Ready while the channel takes more bytes and a stream handler is linked to be told when it
     * takes more again; without one, a send that the channel refused would never resume.
     */
    @Override
    public boolean isReadyForSending() {
        final AbstractStreamHandler<?> handler = abstractStreamHandler;
        return channel.isWritable() && handler != null && handler.streamHandler() != null;
    }

    @Override
    public ByteBufAllocator alloc() {
        return channel.alloc();
    }

    @Override
    public Future<Void> closeStream() {
        return channel.close();
    }

    @Override
    public boolean inEventLoop() {
        return channel.eventLoop().inEventLoop();
    }

    @Override
    public void runOnEventLoop(Runnable task, boolean alwaysQueue) {
        if (!alwaysQueue && inEventLoop()) {
            task.run();
        } else {
            channel.eventLoop().execute(task);
        }
    }

    @Override
    public TransferableChannel transferableChannel() {
        return transferableChannel;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + channel + "}";
    }

    /** Hands the bytes a raw channel reads to the stream handler. */
    public static class NettyRawBytesStreamHandler extends AbstractStreamHandler<ByteBuf> {

        public NettyRawBytesStreamHandler(NettyStream nettyStream, LogContext logContext) {
            super(nettyStream, null, logContext);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf data) {
            final NettyStream.StreamHandler handler = streamHandler();
            if (handler == null) {
                data.release();
                ctx.close();
                return;
            }
            handler.handleData(data);
        }
    }
}
