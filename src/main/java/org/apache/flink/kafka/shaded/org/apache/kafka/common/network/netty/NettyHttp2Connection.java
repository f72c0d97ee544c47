/*
 * Wraps one HTTP/2 connection channel and opens client streams on it. The public createStream
 * opens a child stream channel through Http2StreamChannelBootstrap and wires a NettyHttp2Stream
 * and its pipeline handler to it. It then sends the request headers and succeeds only once they
 * are written. Each stream channel joins the shared channel group, and the connection channel
 * itself is closed through close.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.network.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.group.ChannelGroup;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2StreamChannel;
import io.netty.handler.codec.http2.Http2StreamChannelBootstrap;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.Promise;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.utils.LogContext;
import org.slf4j.Logger;

public class NettyHttp2Connection {
    private final Logger log;
    private final LogContext logContext;
    private final Channel channel;
    private final ChannelGroup allChannels;
    private final Http2StreamChannelBootstrap streamChannelBootstrap;
    private final boolean flowControlEnabled;

    public NettyHttp2Connection(Channel channel, ChannelGroup allChannels, LogContext logContext, boolean flowControlEnabled) {
        this.channel = channel;
        this.streamChannelBootstrap = new Http2StreamChannelBootstrap(channel);
        this.allChannels = allChannels;
        this.log = logContext.logger(NettyHttp2Connection.class);
        this.logContext = logContext;
        this.flowControlEnabled = flowControlEnabled;
    }

    public Future<NettyHttp2Stream> createStream(Http2Headers http2Headers, NettyStream.StreamHandler handler) {
        // Promises come from the connection's event loop, so listeners on the returned future are
        // notified on that loop.
        Promise<NettyHttp2Stream> future = this.channel.eventLoop().newPromise();
        Future<NettyHttp2Stream> streamPromise = this.createStream(handler);
        streamPromise.addListener(Utils.exceptionSafe(future, (streamResult) -> {
            if (streamResult.isSuccess()) {
                NettyHttp2Stream stream = streamPromise.get();
                // The stream reaches the caller only after the header write finishes; a failed
                // write fails the returned future with its cause.
                stream.sendHeaders(http2Headers).addListener((headersResult) -> {
                    if (headersResult.isSuccess()) {
                        future.setSuccess(stream);
                    } else {
                        future.setFailure(headersResult.cause());
                    }

                });
            } else {
                future.setFailure(streamResult.cause());
            }

        }));
        return future;
    }

    /**
     * Completes once the stream channel is open and wired; no frames are sent here.
     */
    private Future<NettyHttp2Stream> createStream(NettyStream.StreamHandler handler) {
        Promise<NettyHttp2Stream> streamPromise = this.channel.eventLoop().newPromise();
        Future<Http2StreamChannel> channelFuture = this.streamChannelBootstrap.open();
        channelFuture.addListener(Utils.exceptionSafe(streamPromise, (openResult) -> {
            if (openResult.isSuccess()) {
                Http2StreamChannel streamChannel = channelFuture.get();
                // Joining the shared group lets client shutdown close this stream as well.
                this.allChannels.add(streamChannel);
                NettyHttp2Stream nettyHttp2Stream = new NettyHttp2Stream(streamChannel, this.logContext, this.flowControlEnabled);
                NettyHttp2Stream.NettyHttp2StreamHandler pipelineHandler = new NettyHttp2Stream.NettyHttp2StreamHandler(nettyHttp2Stream, handler, this.logContext);
                // Linked like the initializers do: a stream is ready for sending only with a linked
                // handler that tells the send when the stream takes more bytes.
                nettyHttp2Stream.setAbstractStreamHandler(pipelineHandler);
                streamChannel.pipeline().addLast(pipelineHandler);
                // The caller's handler is told of the stream channel's close, whatever caused it.
                streamChannel.closeFuture().addListener((__) -> {
                    handler.handleClose();
                });
                streamPromise.setSuccess(nettyHttp2Stream);
            } else {
                this.log.error("Failed to create HTTP/2 stream", openResult.cause());
                streamPromise.setFailure(openResult.cause());
            }

        }));
        return streamPromise;
    }

    public Channel channel() {
        return this.channel;
    }

    /**
     * Returns the channel's close future; the outcome is only logged here, so callers that need it
     * must listen on the returned future.
     */
    public Future<Void> close() {
        this.log.debug("Closing channel {}", this.channel);
        ChannelFuture closeFuture = this.channel.close();
        closeFuture.addListener((closeResult) -> {
            if (closeResult.isSuccess()) {
                this.log.debug("Connection channel closed successfully {}", this.channel);
            } else {
                this.log.error("Failed to close connection channel {}", this.channel, closeResult.cause());
            }

        });
        return closeFuture;
    }

    public String toString() {
        return "NettyHttp2Connection {channel = " + this.channel + "}";
    }
}
