package org.apache.flink.kafka.shaded.org.apache.kafka.common.network.netty;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.utils.LogContext;
import org.slf4j.Logger;

/**
 * The pipeline end of a stream: hands the stream's events to its {@link NettyStream.StreamHandler}.
 * Messages are not released here; their handlers own the data.
 */
public abstract class AbstractStreamHandler<T> extends SimpleChannelInboundHandler<T> {

    private final Logger log;
    private final NettyStream nettyStream;
    private volatile NettyStream.StreamHandler streamHandler;

    protected AbstractStreamHandler(NettyStream nettyStream, NettyStream.StreamHandler streamHandler, LogContext logContext) {
        super(false);
        this.nettyStream = nettyStream;
        this.streamHandler = streamHandler;
        this.log = logContext.logger(AbstractStreamHandler.class);
    }

    public NettyStream.StreamHandler streamHandler() {
        return streamHandler;
    }

    public void streamHandler(NettyStream.StreamHandler streamHandler) {
        this.streamHandler = streamHandler;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        nettyStream.receiveMore();
        super.channelActive(ctx);
    }

    /**
     * Queues the ready event behind the running task: a flush inside a send can fire this at once,
     * and the handler must not start that send again while it runs.
     */
    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
        nettyStream.runOnEventLoop(() -> {
            final NettyStream.StreamHandler handler = streamHandler;
            if (ctx.channel().isWritable() && handler != null) {
                handler.handleReadyForSend();
            }
        }, true);
        super.channelWritabilityChanged(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        final NettyStream.StreamHandler handler = streamHandler;
        if (handler != null) {
            handler.handleException(cause);
        } else {
            log.error("Closing stream {} without handler after error", nettyStream, cause);
            ctx.close();
        }
    }
}
