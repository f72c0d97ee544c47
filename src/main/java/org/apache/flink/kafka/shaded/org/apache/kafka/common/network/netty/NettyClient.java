/*
 * Keeps one HTTP/2 connection per server address and opens streams on it for callers. createStream
 * looks the address up under the read lock and dials through createConnection when it finds none.
 * It then takes the write lock to register the new connection, or to adopt one that another caller
 * registered first, and opens a stream with the request headers on whichever connection is kept. A
 * connection counts as ready only after the server's first SETTINGS frame has arrived. Every
 * connection channel and stream channel joins trackedChannels, so shutdown can close them all
 * together and empty the map.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.network.netty;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.handler.codec.http2.Http2Frame;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2Settings;
import io.netty.handler.ssl.SslContext;
import io.netty.util.concurrent.Future;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.ConnectionMode;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.utils.LogContext;
import org.slf4j.Logger;

public class NettyClient {
    /**
     * HTTP/2 caps a flow-control window at 2^31-1, which equals Integer.MAX_VALUE, so this default
     * asks the initializer to widen the connection window to that ceiling.
     */
    public static final int DEFAULT_CONNECTION_WINDOW_SIZE = Integer.MAX_VALUE;
    private final Logger log;
    private final LogContext logContext;
    /**
     * Guarded by connectionMapLock: lookups take the read lock, while registration, removal on
     * close and shutdown take the write lock.
     */
    private final Map<InetSocketAddress, NettyHttp2Connection> connections = new HashMap<>();
    private final ReadWriteLock connectionMapLock = new ReentrantReadWriteLock();
    /**
     * Shared with every initializer and connection this client creates; each connection channel
     * and each stream channel opened through them is added here.
     */
    private final ChannelGroup trackedChannels;
    private final SslContext sslContext;
    private final EventLoopGroup eventLoopGroup;
    private final boolean flowControlEnabled;
    private final Http2Settings http2Settings;
    private final int connectionWindowSize;

    public NettyClient(SslContext sslContext, EventLoopGroup eventLoopGroup, LogContext logContext, boolean flowControlEnabled, Http2Settings http2Settings, int connectionWindowSize) {
        this.sslContext = sslContext;
        this.eventLoopGroup = eventLoopGroup;
        // The group's close futures are tied to one executor taken from the event loop group.
        this.trackedChannels = new DefaultChannelGroup(eventLoopGroup.next());
        this.log = logContext.logger(NettyClient.class);
        this.logContext = logContext;
        this.connectionWindowSize = connectionWindowSize;
        this.flowControlEnabled = flowControlEnabled;
        this.http2Settings = http2Settings;
    }

    public NettyClient(SslContext sslContext, EventLoopGroup eventLoopGroup, LogContext logContext, boolean flowControlEnabled, Http2Settings http2Settings) {
        this(sslContext, eventLoopGroup, logContext, flowControlEnabled, http2Settings, DEFAULT_CONNECTION_WINDOW_SIZE);
    }

    public NettyClient(SslContext sslContext, EventLoopGroup eventLoopGroup, LogContext logContext, boolean flowControlEnabled) {
        this(sslContext, eventLoopGroup, logContext, flowControlEnabled, new Http2Settings());
    }

    public NettyClient(SslContext sslContext, EventLoopGroup eventLoopGroup, LogContext logContext, int connectionWindowSize) {
        this(sslContext, eventLoopGroup, logContext, true, new Http2Settings(), connectionWindowSize);
    }

    public NettyClient(SslContext sslContext, EventLoopGroup eventLoopGroup, LogContext logContext) {
        this(sslContext, eventLoopGroup, logContext, true, new Http2Settings());
    }

    /**
     * The map is cleared right after the close starts, without waiting for the channels to finish
     * closing. The returned future tracks the close itself and fails with its cause if the group
     * cannot close its channels.
     */
    public CompletableFuture<Void> shutdown() {
        this.log.info("Stopping HTTP/2 client");
        CompletableFuture<Void> future = new CompletableFuture<>();
        this.trackedChannels.close().addListener(Utils.exceptionSafe(future, (closeResult) -> {
            if (closeResult.isSuccess()) {
                future.complete(null);
                this.log.info("Stopped HTTP/2 client");
            } else {
                this.log.error("Unable to close HTTP/2 client channels", closeResult.cause());
                future.completeExceptionally(closeResult.cause());
            }

        }));
        this.connectionMapLock.writeLock().lock();

        try {
            this.connections.clear();
        } finally {
            this.connectionMapLock.writeLock().unlock();
        }

        return future;
    }

    public int connectionWindowSize() {
        return this.connectionWindowSize;
    }

    public ChannelGroup trackedChannels() {
        return this.trackedChannels;
    }

    /**
     * Passes null buffer sizes, so SO_SNDBUF and SO_RCVBUF stay at the transport's defaults.
     */
    public CompletableFuture<NettyStream> createStream(InetSocketAddress address, NettyStream.StreamHandler streamHandler, Http2Headers http2Headers) {
        return createStream(address, null, null, streamHandler, http2Headers);
    }

    public CompletableFuture<NettyStream> createStream(InetSocketAddress address, Integer sendBufferSize, Integer receiveBufferSize, NettyStream.StreamHandler streamHandler, Http2Headers http2Headers) {
        NettyHttp2Connection connection;
        // The lock is released before dialing, so two callers that both miss may both dial the
        // same address; the write-locked block below decides which connection is kept.
        this.connectionMapLock.readLock().lock();

        try {
            connection = this.connections.get(address);
        } finally {
            this.connectionMapLock.readLock().unlock();
        }

        CompletableFuture<NettyHttp2Connection> conFuture;
        if (connection == null) {
            conFuture = createConnection(address, sendBufferSize, receiveBufferSize);
        } else {
            conFuture = CompletableFuture.completedFuture(connection);
        }

        CompletableFuture<NettyStream> futureToReturn = new CompletableFuture<>();
        // Runs once the connection future settles; if this callback throws, futureToReturn fails
        // instead.
        conFuture.whenComplete(Utils.exceptionSafe(futureToReturn, (nettyConnection, throwable) -> {
            NettyHttp2Connection conn = nettyConnection;
            this.connectionMapLock.writeLock().lock();

            try {
                // When the address is already registered, the caller gets a stream on the
                // registered connection even if this dial failed.
                if (this.connections.containsKey(address)) {
                    // Another connection to this address was registered first; reuse it and drop ours
                    conn = this.connections.get(address);
                    if (nettyConnection != null && conn != nettyConnection) {
                        nettyConnection.close();
                    }
                } else if (throwable == null) {
                    this.connections.put(address, nettyConnection);
                    // A connection that closes leaves the map, so the next createStream dials anew.
                    nettyConnection.channel().closeFuture().addListener((closed) -> {
                        this.connectionMapLock.writeLock().lock();
                        try {
                            // The two-argument remove drops the entry only while it still maps to
                            // this connection, so a later connection registered for the same
                            // address stays in place.
                            this.connections.remove(address, nettyConnection);
                        } finally {
                            this.connectionMapLock.writeLock().unlock();
                        }
                    });
                } else {
                    this.log.error("Unable to create connection to endpoint {}", address, throwable);
                    futureToReturn.completeExceptionally(throwable);
                    return;
                }
            } finally {
                this.connectionMapLock.writeLock().unlock();
            }

            // Called outside the lock; the stream future completes once the headers have been
            // written, not when a response arrives.
            Future<NettyHttp2Stream> streamFuture = conn.createStream(http2Headers, streamHandler);
            streamFuture.addListener(Utils.exceptionSafe(futureToReturn, (future) -> {
                if (future.isSuccess()) {
                    futureToReturn.complete(streamFuture.get());
                } else {
                    this.log.error("Unable to create connection to endpoint {}", address, future.cause());
                    futureToReturn.completeExceptionally(future.cause());
                }

            }));
        }));
        return futureToReturn;
    }

    /**
     * Package-private dialer whose future completes only after both the connect succeeds and the
     * first SETTINGS frame arrives. A connect failure, or a failed settings future, completes it
     * exceptionally.
     */
    CompletableFuture<NettyHttp2Connection> createConnection(final InetSocketAddress endPoint, Integer sendBufferSize, Integer receiveBufferSize) {
        Bootstrap b = new Bootstrap();
        b.group(this.eventLoopGroup);
        b.channel(Utils.channelTypeForEventLoop(this.eventLoopGroup));
        b.option(ChannelOption.SO_KEEPALIVE, true);
        // Each buffer option is set only when a size is given.
        if (sendBufferSize != null) {
            b.option(ChannelOption.SO_SNDBUF, sendBufferSize);
        }

        if (receiveBufferSize != null) {
            b.option(ChannelOption.SO_RCVBUF, receiveBufferSize);
        }

        // Streams that the server opens get this handler, which only logs each frame it reads at
        // warn level.
        NettyHttp2ConnectionInitializer channelHandler = new NettyHttp2ConnectionInitializer(ConnectionMode.CLIENT, this.trackedChannels, this.sslContext, this.http2Settings, new SimpleChannelInboundHandler<Http2Frame>() {
            protected void channelRead0(ChannelHandlerContext ctx, Http2Frame msg) {
                log.warn("This should never happen. Received unexpected frame: {}", msg);
            }
        }, this.logContext, this.connectionWindowSize);
        b.handler(channelHandler);
        // Completed by the initializer's settings handler; because it is a CompletableFuture, a
        // listener attached after completion still runs.
        CompletableFuture<Void> firstSettingsFrameReceived = channelHandler.firstSettingsFrameReceived();
        final CompletableFuture<NettyHttp2Connection> connectionFuture = new CompletableFuture<>();
        // Connects by host name and port, so the name is resolved again at connect time;
        // getHostName can itself trigger a reverse lookup when the address was built from an IP.
        final ChannelFuture connectFuture = b.connect(endPoint.getHostName(), endPoint.getPort());
        connectFuture.addListener(Utils.exceptionSafe(connectionFuture, (future) -> {
            if (future.isSuccess()) {
                final Channel channel = connectFuture.channel();
                firstSettingsFrameReceived.whenComplete(Utils.exceptionSafe(connectionFuture, (settings, throwable) -> {
                    if (throwable != null) {
                        this.log.error("Failed to create a new connection to endpoint {}", endPoint, throwable);
                        connectionFuture.completeExceptionally(throwable);
                    } else {
                        NettyHttp2Connection newConnection = new NettyHttp2Connection(channel, this.trackedChannels, this.logContext, this.flowControlEnabled);
                        this.log.info("Connected to http2 server [{}] on channel {}", endPoint, channel);
                        connectionFuture.complete(newConnection);
                    }

                }));
            } else {
                this.log.error("Failed to create a new connection to endpoint {}", endPoint);
                connectionFuture.completeExceptionally(future.cause());
            }

        }));
        return connectionFuture;
    }
}
