/*
 * Builds the Netty pipeline for an HTTP/2 connection channel in client or server mode. initChannel
 * adds optional TLS with ALPN that accepts only h2, then the HTTP/2 frame codec, a one-shot
 * handler for the first SETTINGS frame, and a multiplexer that gives each stream its own child
 * channel. The one-shot handler completes firstSettingsFrameReceived, which NettyClient waits on.
 * It also widens the connection flow-control window toward connectionWindowSize. The nested stream
 * initializer attaches a NettyHttp2Stream and its handler to each stream channel it initializes.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.network.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.handler.codec.http2.DefaultHttp2WindowUpdateFrame;
import io.netty.handler.codec.http2.Http2Connection;
import io.netty.handler.codec.http2.Http2FlowController;
import io.netty.handler.codec.http2.Http2FrameCodec;
import io.netty.handler.codec.http2.Http2FrameCodecBuilder;
import io.netty.handler.codec.http2.Http2FrameLogger;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2MultiplexHandler;
import io.netty.handler.codec.http2.Http2Settings;
import io.netty.handler.codec.http2.Http2SettingsFrame;
import io.netty.handler.codec.http2.Http2StreamChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.ssl.ApplicationProtocolNegotiationHandler;
import io.netty.handler.ssl.SslContext;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.ConnectionMode;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.utils.LogContext;
import org.slf4j.Logger;

public class NettyHttp2ConnectionInitializer extends AbstractConnectionInitializer<Channel> {
    private final Logger log;
    private final ConnectionMode connectionMode;
    private final SslContext sslContext;
    private final Http2Settings http2Settings;
    private final ChannelHandler http2MultiplexInboundStreamHandler;
    private final boolean enabledHttp2FrameLogging;
    private final int connectionWindowSize;
    /**
     * Completed on the first SETTINGS frame and never completed exceptionally here, so a peer that
     * sends no SETTINGS leaves it pending.
     */
    private final CompletableFuture<Void> firstSettingsFrameReceived;

    public NettyHttp2ConnectionInitializer(ConnectionMode connectionMode, ChannelGroup trackedChannels, SslContext sslContext, Http2Settings http2Settings, ChannelHandler http2MultiplexInboundStreamHandler, LogContext logContext) {
        // Uses a window target of 31457280 and no frame logging.
        this(connectionMode, trackedChannels, sslContext, http2Settings, http2MultiplexInboundStreamHandler, logContext, 31457280, false);
    }

    public NettyHttp2ConnectionInitializer(ConnectionMode connectionMode, ChannelGroup trackedChannels, SslContext sslContext, Http2Settings http2Settings, ChannelHandler http2MultiplexInboundStreamHandler, LogContext logContext, int connectionWindowSize) {
        this(connectionMode, trackedChannels, sslContext, http2Settings, http2MultiplexInboundStreamHandler, logContext, connectionWindowSize, false);
    }

    public NettyHttp2ConnectionInitializer(ConnectionMode connectionMode, ChannelGroup trackedChannels, SslContext sslContext, Http2Settings http2Settings, ChannelHandler http2MultiplexInboundStreamHandler, LogContext logContext, int connectionWindowSize, boolean enableHttp2FrameLogging) {
        super(trackedChannels);
        this.firstSettingsFrameReceived = new CompletableFuture<>();
        this.connectionMode = connectionMode;
        this.sslContext = sslContext;
        this.http2Settings = http2Settings;
        this.http2MultiplexInboundStreamHandler = http2MultiplexInboundStreamHandler;
        this.connectionWindowSize = connectionWindowSize;
        this.enabledHttp2FrameLogging = enableHttp2FrameLogging;
        this.log = logContext.logger(NettyHttp2ConnectionInitializer.class);
    }

    protected void initChannel(Channel channel) {
        ChannelPipeline pipeline = channel.pipeline();
        // A null SslContext gives a plaintext connection with no protocol negotiation.
        if (this.sslContext != null) {
            pipeline.addLast(this.sslContext.newHandler(channel.alloc()));
            // "h2" is also the fallback, so a peer that negotiates no protocol through ALPN is
            // still treated as HTTP/2; any other negotiated protocol closes the channel and
            // throws.
            pipeline.addLast(new ApplicationProtocolNegotiationHandler("h2") {
                protected void configurePipeline(ChannelHandlerContext ctx, String protocol) throws Exception {
                    if (!"h2".equals(protocol)) {
                        log.error("Unexpected protocol: {}, expected {}", protocol, "h2");
                        ctx.close();
                        throw new IllegalStateException("Protocol: " + protocol + " not supported");
                    }
                }
            });
        }

        // Order matters: the settings handler sits after the codec so it sees decoded frames, and
        // before the multiplexer so the frame it forwards with fireChannelRead still reaches the
        // multiplexer.
        pipeline.addLast(this.createHttp2FrameCodec());
        pipeline.addLast(new SimpleChannelInboundHandler<Http2SettingsFrame>() {
            protected void channelRead0(ChannelHandlerContext ctx, Http2SettingsFrame frame) {
                // complete runs waiting callbacks on this thread, so a waiter such as
                // NettyClient's connect listener runs before the frame is forwarded to the
                // multiplexer.
                firstSettingsFrameReceived.complete(null);
                ctx.fireChannelRead(frame);
                Http2Connection http2Connection = getHttp2Connection(ctx.channel());
                Http2FlowController localFlowController = http2Connection.local().flowController();
                // Reads the current local receive window of the connection stream, stream 0.
                int windowSize = localFlowController.windowSize(http2Connection.connectionStream());
                // Example: with the protocol's initial window of 65,535 and a target of
                // Integer.MAX_VALUE, the increment is 2,147,483,647 - 65,535 = 2,147,418,112. If
                // the window already meets the target, the result is zero or negative and nothing
                // is sent.
                int increment = connectionWindowSize - windowSize;
                if (increment > 0) {
                    log.debug("Expanding HTTP/2 connection window size by {} to {}", increment, connectionWindowSize);
                    // A WINDOW_UPDATE on the connection stream raises how much the peer may send
                    // before it needs further updates; if the write fails, the connection is
                    // closed.
                    ctx.writeAndFlush(new DefaultHttp2WindowUpdateFrame(increment)).addListener((writeResult) -> {
                        if (!writeResult.isSuccess()) {
                            log.error("Failed to expand HTTP/2 connection window size, closing connection {}", ctx.channel(), writeResult.cause());
                            ctx.close();
                        } else {
                            log.debug("HTTP/2 connection window size expanded successfully");
                        }

                    });
                }

                // Only the first SETTINGS frame is handled; after removal, later SETTINGS frames
                // pass straight on to the multiplexer.
                this.removeSelfIfPresent(ctx);
            }

            private void removeSelfIfPresent(ChannelHandlerContext ctx) {
                // pipeline.remove throws when the handler is no longer present, so removal happens
                // only while this context is still in the pipeline.
                if (!ctx.isRemoved()) {
                    ctx.pipeline().remove(this);
                }

            }
        });
        // Child stream channels opened by the peer get http2MultiplexInboundStreamHandler in their
        // pipelines.
        pipeline.addLast(new Http2MultiplexHandler(this.http2MultiplexInboundStreamHandler));
        // Without a group, the connection channel is simply not tracked.
        if (this.trackedChannels != null) {
            this.trackedChannels.add(channel);
        }

    }

    /**
     * Resolves a stream's connection state through its parent, the connection channel.
     */
    public static Http2Connection getHttp2Connection(Http2StreamChannel streamChannel) {
        return getHttp2Connection(streamChannel.parent());
    }

    /**
     * Reads the connection state from the pipeline's Http2FrameCodec; any failure, including a
     * pipeline without the codec, is rethrown as a RuntimeException that names the channel.
     */
    static Http2Connection getHttp2Connection(Channel channel) {
        try {
            return channel.pipeline().get(Http2FrameCodec.class).connection();
        } catch (Throwable e) {
            throw new RuntimeException("Failed to get HTTP/2 connection from channel " + channel, e);
        }
    }

    private Http2FrameCodec createHttp2FrameCodec() {
        // Chooses a server or client codec by connectionMode and advertises http2Settings as the
        // initial SETTINGS. A limit of 0 RST frames per 30-second window turns off Netty's check
        // on RST frame rates.
        Http2FrameCodecBuilder builder = (this.connectionMode == ConnectionMode.SERVER ? Http2FrameCodecBuilder.forServer() : Http2FrameCodecBuilder.forClient())
            .initialSettings(this.http2Settings).decoderEnforceMaxRstFramesPerWindow(0, 30);
        // Frames are logged at INFO level only when the eight-argument constructor enables it.
        if (this.enabledHttp2FrameLogging) {
            builder.frameLogger(new Http2FrameLogger(LogLevel.INFO));
        }

        return builder.build();
    }

    public CompletableFuture<Void> firstSettingsFrameReceived() {
        return this.firstSettingsFrameReceived;
    }

    /**
     * Sets up each stream channel it initializes: the channel gets a NettyHttp2Stream linked to a
     * pipeline handler built from handlerCreator, and joins the tracked group.
     */
    public static class NettyHttp2StreamInitializer extends AbstractConnectionInitializer<Http2StreamChannel> {
        private final BiFunction<NettyStream, Http2Headers, NettyStream.StreamHandler> handlerCreator;
        private final LogContext logContext;
        private final boolean flowControlEnabled;

        public NettyHttp2StreamInitializer(BiFunction<NettyStream, Http2Headers, NettyStream.StreamHandler> handlerCreator, ChannelGroup trackedChannels, LogContext logContext, boolean flowControlEnabled) {
            super(trackedChannels);
            this.handlerCreator = handlerCreator;
            this.logContext = logContext;
            this.flowControlEnabled = flowControlEnabled;
        }

        protected void initChannel(Http2StreamChannel streamChannel) {
            NettyHttp2Stream nettyHttp2Stream = new NettyHttp2Stream(streamChannel, this.logContext, this.flowControlEnabled);
            NettyHttp2Stream.NettyHttp2StreamHandler pipelineHandler = new NettyHttp2Stream.NettyHttp2StreamHandler(nettyHttp2Stream, this.handlerCreator, this.logContext);
            nettyHttp2Stream.setAbstractStreamHandler(pipelineHandler);
            streamChannel.pipeline().addLast(pipelineHandler);
            // Unlike the connection initializer, this step has no null check, so trackedChannels
            // must be set for stream initializers.
            this.trackedChannels.add(streamChannel);
        }
    }
}
