/*
 * Prepares a plain Netty channel for raw-byte streaming. In order, it adds TLS if configured, then
 * an optional logging handler, then a NettyRawBytesStream with its pipeline handler and a
 * StreamHandler built by handlerCreator. Finally it records the channel in the tracked group.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.network.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.group.ChannelGroup;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContext;

import java.util.function.BiFunction;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.utils.LogContext;

public class NettyRawBytesConnectionInitializer extends AbstractConnectionInitializer<Channel> {
    private final BiFunction<NettyStream, Http2Headers, NettyStream.StreamHandler> handlerCreator;
    private final SslContext sslContext;
    private final LogContext logContext;
    private final boolean addLoggingHandler;
    private final boolean flowControlEnabled;

    public NettyRawBytesConnectionInitializer(ChannelGroup trackedChannels,
                                              SslContext sslContext,
                                              BiFunction<NettyStream, Http2Headers, NettyStream.StreamHandler> handlerCreator,
                                              LogContext logContext, boolean addLoggingHandler, boolean flowControlEnabled) {
        super(trackedChannels);
        // Every channel needs a StreamHandler at init, so the creator is required; a null
        // sslContext only skips TLS.
        if (handlerCreator == null) {
            throw new IllegalArgumentException("Handler creator cannot be null.");
        }
        this.handlerCreator = handlerCreator;
        this.sslContext = sslContext;
        this.logContext = logContext;
        this.addLoggingHandler = addLoggingHandler;
        this.flowControlEnabled = flowControlEnabled;
    }

    @Override
    public void initChannel(Channel channel) {
        ChannelPipeline pipeline = channel.pipeline();
        if (sslContext != null) {
            // TLS goes first, so every later handler sees decrypted bytes.
            pipeline.addLast(sslContext.newHandler(channel.alloc()));
        }
        if (addLoggingHandler) {
            pipeline.addLast(new LoggingHandler(LogLevel.INFO));
        }

        // wrap the channel in a raw bytes stream with its pipeline handler
        NettyRawBytesStream nettyRawBytesStream = new NettyRawBytesStream(channel, NettyStreamChannel.DEFAULT_CHUNK_SIZE, NettyStreamChannel.DEFAULT_CHUNK_SIZE, logContext, flowControlEnabled);
        NettyRawBytesStream.NettyRawBytesStreamHandler pipelineHandler = new NettyRawBytesStream.NettyRawBytesStreamHandler(nettyRawBytesStream, logContext);

        // The stream is linked to its handler before the creator runs, so the creator can already
        // install a handler through the stream.
        nettyRawBytesStream.setAbstractStreamHandler(pipelineHandler);

        // create the stream handler, keeping one that was already set
        NettyStream.StreamHandler streamHandler = handlerCreator.apply(nettyRawBytesStream, null);
        if (pipelineHandler.streamHandler() == null) {
            pipelineHandler.streamHandler(streamHandler);
        }
        channel.pipeline().addLast(pipelineHandler);

        // Adds the channel to the group passed to the constructor.
        trackedChannels.add(channel);
    }
}
