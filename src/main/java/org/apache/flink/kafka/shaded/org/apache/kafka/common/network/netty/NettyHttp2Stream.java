/*
 * Adapts a Netty Http2StreamChannel to the NettyRawBytesStream contract. Outgoing data becomes
 * HTTP/2 DATA frames, sendHeaders opens the stream with a HEADERS frame, and with flow control on,
 * read bytes are returned to the peer by explicit WINDOW_UPDATE frames from receiveMore. The
 * nested NettyHttp2StreamHandler reads inbound frames. A HEADERS frame can create the
 * StreamHandler through a creator function on the server side, and DATA frame contents go to that
 * StreamHandler. Failures while refilling the window are fired down the stream pipeline as
 * exceptions.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http2.DefaultHttp2DataFrame;
import io.netty.handler.codec.http2.DefaultHttp2HeadersFrame;
import io.netty.handler.codec.http2.DefaultHttp2WindowUpdateFrame;
import io.netty.handler.codec.http2.Http2Connection;
import io.netty.handler.codec.http2.Http2DataFrame;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2HeadersFrame;
import io.netty.handler.codec.http2.Http2LocalFlowController;
import io.netty.handler.codec.http2.Http2Stream;
import io.netty.handler.codec.http2.Http2StreamChannel;
import io.netty.handler.codec.http2.Http2StreamChannelOption;
import io.netty.handler.codec.http2.Http2StreamFrame;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.Promise;

import java.util.Optional;
import java.util.function.BiFunction;

import javax.net.ssl.SSLSession;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.utils.LogContext;
import org.slf4j.Logger;

/**
 * HTTP/2 implementation of a stream.
 */
public final class NettyHttp2Stream extends NettyRawBytesStream {
    private final Logger log;

    private final Http2StreamChannel streamChannel;
    private final boolean flowControlEnabled;
    private final Http2Connection http2Connection;
    /**
     * Cached by http2Stream() on first use.
     */
    private Http2Stream currentStream;
    // force to fire an exception if failure
    private final ChannelFutureListener fireExceptionOnFailure = new ChannelFutureListener() {
        @Override
        public void operationComplete(ChannelFuture future) {
            if (!future.isSuccess()) {
                streamChannel.pipeline().fireExceptionCaught(future.cause());
            }
        }
    };

    public NettyHttp2Stream(Http2StreamChannel streamChannel, LogContext logContext) {
        this(streamChannel, logContext, true);
    }

    public NettyHttp2Stream(Http2StreamChannel streamChannel, LogContext logContext, boolean flowControlEnabled) {
        // The last argument turns off the raw-bytes layer's own flow control, since HTTP/2 windows
        // are handled here.
        super(streamChannel, NettyStreamChannel.DEFAULT_CHUNK_SIZE, NettyStreamChannel.DEFAULT_CHUNK_SIZE, logContext, false);
        this.streamChannel = streamChannel;
        this.http2Connection = NettyHttp2ConnectionInitializer.getHttp2Connection(streamChannel);
        this.log = logContext.logger(NettyHttp2Stream.class);

        if (flowControlEnabled) {
            // Turning off automatic stream flow control makes the window grow only when
            // receiveMore sends updates. setOption returns false if the channel rejects the
            // option, and the constructor then throws.
            this.flowControlEnabled = streamChannel.config().setOption(Http2StreamChannelOption.AUTO_STREAM_FLOW_CONTROL, false);
            if (!this.flowControlEnabled) {
                throw new IllegalArgumentException("Manual stream flow control is not supported on " + streamChannel.getClass().getName());
            }
        } else {
            this.flowControlEnabled = false;
        }
    }

    @Override
    public String streamId() {
        // The HTTP/2 stream id, in decimal.
        return String.valueOf(streamChannel.stream().id());
    }

    @Override
    public NettyStream.Priority priority() {
        return NettyStream.Priority.NORMAL;
    }

    public Future<NettyHttp2Stream> sendHeaders(Http2Headers http2Headers) {
        // Completes with this stream once the HEADERS frame is flushed, or fails with the write's
        // cause.
        Promise<NettyHttp2Stream> streamPromise = streamChannel.eventLoop().newPromise();
        ChannelFuture channelFuture = streamChannel.writeAndFlush(new DefaultHttp2HeadersFrame(http2Headers));
        channelFuture.addListener(cFuture -> {
            if (cFuture.isSuccess()) {
                streamPromise.setSuccess(this);
            } else {
                streamPromise.setFailure(cFuture.cause());
            }
        });
        return streamPromise;
    }

    @Override
    public Future<Void> send(ByteBuf data, boolean flush) {
        log.debug("Writing {} bytes to stream {}", data.readableBytes(), streamChannel);
        return sendMessage(new DefaultHttp2DataFrame(data), flush);
    }

    @Override
    public void receiveMore() {
        // When disabled, the channel's flow-control option was never changed, so there is no
        // window to refill here.
        if (!flowControlEnabled) {
            log.debug("This stream {} is not using HTTP/2 flow control, skipping", streamChannel);
            return;
        }

        runOnEventLoop(() -> {
            try {
                Http2LocalFlowController inboundFlowController = http2Connection.local().flowController();
                // Bytes received on this stream and not yet returned to its window. For example,
                // after one 16384-byte DATA frame with nothing returned, the update carries an
                // increment of 16384.
                int unconsumedBytes = inboundFlowController.unconsumedBytes(http2Stream());
                if (unconsumedBytes > 0) {
                    DefaultHttp2WindowUpdateFrame frame = new DefaultHttp2WindowUpdateFrame(unconsumedBytes).stream(streamChannel.stream());
                    // The frame is written on the parent connection channel, with this stream set
                    // on the frame so the update applies to this stream.
                    streamChannel.parent().writeAndFlush(frame).addListener(fireExceptionOnFailure);
                    log.debug("Refilled flow control window for stream {} with increment: {}", streamChannel, unconsumedBytes);
                } else {
                    log.debug("No unconsumed bytes for stream {}, skip refilling", streamChannel);
                }
            } catch (Throwable e) {
                log.error("Failed to update flow control window for stream {}, closing stream", streamChannel, e);
                // fail the stream channel through its pipeline
                streamChannel.pipeline().fireExceptionCaught(e);
            }
        }, false);
    }

    public boolean flowControlEnabled() {
        return flowControlEnabled;
    }

    public Http2Connection connection() {
        return http2Connection;
    }

    public Http2Stream http2Stream() {
        // Looked up once by id from the connection, then reused.
        if (currentStream == null) {
            currentStream = http2Connection.stream(streamChannel.stream().id());
        }
        return currentStream;
    }

    @Override
    public Optional<SSLSession> sslSession() {
        // The TLS session belongs to the parent connection channel, not the child stream.
        return Utils.sslSession(streamChannel.parent());
    }

    /**
     * Pipeline handler for one HTTP/2 stream. On the client the StreamHandler is supplied up
     * front. On the server the creator builds it from the first HEADERS frame.
     */
    public static class NettyHttp2StreamHandler extends AbstractStreamHandler<Http2StreamFrame> {

        private final Logger log;
        private final NettyStream nettyStream;
        private final BiFunction<NettyStream, Http2Headers, NettyStream.StreamHandler> handlerCreator;

        NettyHttp2StreamHandler(NettyStream nettyStream, BiFunction<NettyStream, Http2Headers, NettyStream.StreamHandler> handlerCreator,
                                       NettyStream.StreamHandler handler,
                                       LogContext logContext) {
            super(nettyStream, handler, logContext);
            this.nettyStream = nettyStream;
            this.handlerCreator = handlerCreator;
            this.log = logContext.logger(NettyRawBytesStreamHandler.class);
        }

        public NettyHttp2StreamHandler(NettyStream nettyStream, BiFunction<NettyStream, Http2Headers, NettyStream.StreamHandler> handlerCreator, LogContext logContext) {
            this(nettyStream, handlerCreator, null, logContext);
        }

        public NettyHttp2StreamHandler(NettyStream nettyStream, NettyStream.StreamHandler handler, LogContext logContext) {
            this(nettyStream, null, handler, logContext);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Http2StreamFrame frame) throws Exception {
            // Frames other than HEADERS and DATA are logged and dropped.
            if (frame instanceof Http2HeadersFrame) {
                onHeadersRead(ctx, (Http2HeadersFrame) frame);
            } else if (frame instanceof Http2DataFrame) {
                onDataRead(ctx, (Http2DataFrame) frame);
            } else {
                log.error("Received unexpected frame: {}", frame);
            }
        }

        private void onHeadersRead(ChannelHandlerContext ctx, Http2HeadersFrame headersFrame) {
            // Only responses carry a status pseudo-header.
            if (headersFrame.headers().status() != null) {
                // this is a response
                log.debug("Received response with status: {}", headersFrame.headers().status());
            }

            // handler has been inited.
            if (streamHandler() != null) {
                // A later HEADERS frame, such as trailers, is ignored once a handler exists.
                log.warn("Handler is already initialized, ignoring headers frame on stream {}", headersFrame.stream().id());
                return;
            }

            try {
                // server side stream handler creation scenario
                if (handlerCreator != null) {
                    log.debug("Creating handler for stream {}", nettyStream);
                    NettyStream.StreamHandler streamHandler = handlerCreator.apply(nettyStream, headersFrame.headers());
                    // The creator's result is kept only if nothing installed a handler while apply
                    // ran.
                    if (streamHandler() == null) { // others not created
                        streamHandler(streamHandler);
                    }
                }
            } catch (Throwable t) {
                log.error("Failed to create stream handler, closing channel", t);
                // A creator failure closes this stream's channel rather than leaving it without a
                // handler.
                ctx.channel().close();
            }
        }

        private void onDataRead(ChannelHandlerContext ctx, Http2DataFrame dataFrame) {
            log.debug("Received buffer size {}, initFlowControl {} on stream {}", dataFrame.content().readableBytes(), dataFrame.initialFlowControlledBytes(), nettyStream);

            NettyStream.StreamHandler handler = streamHandler();
            // DATA arriving before any handler exists, such as before the opening HEADERS on the
            // server, closes the channel.
            if (handler == null) {
                log.error("Stream handler is not initialized, cannot handle data frame, closing channel");
                ctx.channel().close();
                return;
            }

            // bytebuf processed will be released in ByteBufReceive, do not release here.
            try {
                handler.handleData(dataFrame.content());
            } catch (Throwable t) {
                log.error("Failed to handle data frame", t);
                // Errors thrown by handleData go to the StreamHandler, not the pipeline.
                handler.handleException(t);
            }
        }
    }

}
