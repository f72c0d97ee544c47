/*
 * Implements a Kafka-style Selectable on top of HTTP/2 streams opened by NettyClient, with one
 * StreamChannel per connection id. Netty callbacks for stream creation, send progress, received
 * data, errors and closes never change the selector's map or result lists directly. They queue
 * Runnables on pollTasks, and poll() drains and runs these on the caller's thread. Each poll first
 * clears the connected, disconnected, completedSends and completedReceives results, so they are
 * readable only until the next poll. wakeup() ends a blocked poll by queuing a no-op.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.EventLoopGroup;
import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.ssl.SslContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.ChannelState;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.NetworkReceive;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.NetworkSend;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.Selectable;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.utils.LogContext;
import org.slf4j.Logger;

/**
 * Selectable backed by HTTP/2 streams. Stream events are queued and applied on the poll thread.
 */
public class NettyHttp2Selector implements Selectable, AutoCloseable {
    /**
     * Queued by wakeup only to end a blocking wait in poll; running it changes no state.
     */
    private static final Runnable NOOP = () -> { };

    private final LogContext logContext;
    private final Logger log;
    private final NettyClient nettyClient;

    /**
     * An entry is added by connect before its stream exists and removed by close, failed creation
     * or remote close. Netty callbacks change it only through tasks run inside poll.
     */
    private final Map<String, StreamChannel> streams = new HashMap<>();
    /**
     * Unbounded, thread-safe hand-off from event-loop threads to the poll thread. It is also what
     * poll waits on for its timeout.
     */
    private final BlockingQueue<Runnable> pollTasks = new LinkedBlockingQueue<>();

    // Results of the current poll
    private final List<String> connected = new ArrayList<>();
    /**
     * If several tasks in one poll report the same id, only the last state put for it is kept.
     */
    private final Map<String, ChannelState> disconnected = new HashMap<>();
    private final List<NetworkSend> completedSends = new ArrayList<>();
    private final List<NetworkReceive> completedReceives = new ArrayList<>();

    public NettyHttp2Selector(EventLoopGroup eventLoopGroup,
                              SslContext sslContext,
                              LogContext logContext) {
        // Defaults to HTTP/2 flow control enabled.
        this(eventLoopGroup, sslContext, logContext, true);
    }

    public NettyHttp2Selector(EventLoopGroup eventLoopGroup,
                              SslContext sslContext,
                              LogContext logContext,
                              boolean flowControlEnabled) {
        this.logContext = logContext;
        this.log = logContext.logger(NettyHttp2Selector.class);
        this.nettyClient = new NettyClient(sslContext, eventLoopGroup, logContext, flowControlEnabled);
    }

    @Override
    public void connect(String id, InetSocketAddress address, int sendBufferSize, int receiveBufferSize) {
        // An id stays taken while its stream is pending or open; after close(id) it may be
        // connected again.
        if (streams.containsKey(id))
            throw new IllegalStateException("There is already a connection for id " + id);

        // The channel is registered before the stream exists, so a close(id) during creation can
        // be detected when the future completes.
        StreamChannel streamChannel = new StreamChannel(id, logContext);
        streams.put(id, streamChannel);
        CompletableFuture<NettyStream> streamFuture = nettyClient.createStream(address, sendBufferSize, receiveBufferSize, streamChannel, streamCreationHeaders());
        // The future may complete on a Netty thread, so the outcome is applied inside a poll task.
        streamFuture.whenComplete((stream, t) -> {
            scheduleOnPollThread(() -> {
                if (t != null) {
                    log.error("Unable to create connection to endpoint {} for connection id {}", address, id, t);
                    // make sure a new stream is not created and our stream is removed
                    if (streams.remove(id, streamChannel)) {
                        disconnected.put(id, ChannelState.NOT_CONNECTED);
                    }
                } else {
                    // This is an identity check. If close(id) or a new connect replaced the entry,
                    // the new stream is closed instead of attached, and no connected event is
                    // reported.
                    if (streams.get(id) == streamChannel) {
                        streamChannel.stream(stream);
                        connected.add(id);
                    } else { // someone closed this stream, close the stream completely.
                        stream.closeStream();
                    }
                }
            });
        });
    }

    /**
     * Subclasses can override this to add headers to the request that opens each stream; the
     * default sends none.
     */
    protected Http2Headers streamCreationHeaders() {
        return new DefaultHttp2Headers();
    }

    @Override
    public void close() {
        // Drops every channel without closing its stream. Client shutdown is asynchronous: close
        // returns at once, and the result is only logged.
        streams.clear();
        nettyClient.shutdown().whenComplete((ignore, throwable) -> {
            if (throwable == null) {
                log.info("Successfully closed http client.");
            } else {
                log.error("Failed to close http client.", throwable);
            }
        });
    }

    /**
     * Closes the stream of the given connection id.
     *
     * @param connectionId the connection id
     */
    @Override
    public void close(String connectionId) {
        // Removing first makes later handleClose or handleException tasks for this id find no
        // entry and add no disconnected event. A channel still connecting is only dropped, and
        // connect's completion then closes its stream.
        StreamChannel streamChannel = streams.remove(connectionId);
        if (streamChannel != null && streamChannel.stream() != null) {
            streamChannel.stream().closeStream().addListener(closeResult -> {
                if (closeResult.isSuccess()) {
                    log.info("Successfully closed stream with id {}", connectionId);
                } else {
                    log.error("Failed to close stream with id {}", connectionId, closeResult.cause());
                }
            });
        }
    }

    @Override
    public void send(NetworkSend send) {
        String connectionId = send.destinationId();
        // An unknown id throws NullPointerException, and a still-connecting one throws
        // IllegalStateException. The write itself runs on the stream's event loop.
        streams.get(connectionId).checkInitialized().startSend(send);
    }

    @Override
    public void poll(long timeout) {
        completedSends.clear();
        completedReceives.clear();
        connected.clear();
        disconnected.clear();

        // Process and perform outstanding operations on the poll task queue
        List<Runnable> tasks = new ArrayList<>();
        // drainTo takes the tasks present now; tasks queued by Netty threads while these run wait
        // for the next poll.
        pollTasks.drainTo(tasks);
        tasks.forEach(Runnable::run);

        // Wait for expiry of poll timeout or the next wakeup
        if (completedSends.isEmpty() && completedReceives.isEmpty() && connected.isEmpty() && disconnected.isEmpty()) {
            try {
                Runnable op = pollTasks.poll(timeout, TimeUnit.MILLISECONDS);
                if (op != null)
                    op.run();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Interrupt the poll() of this channel.
     */
    @Override
    public void wakeup() {
        // Add a no-op to the queue to interrupt poll() if it is blocked
        pollTasks.add(NOOP);
    }

    @Override
    public List<NetworkSend> completedSends() {
        // This returns the live list, which the next poll clears; the other result getters do the
        // same.
        return completedSends;
    }

    @Override
    public Collection<NetworkReceive> completedReceives() {
        return completedReceives;
    }

    @Override
    public Map<String, ChannelState> disconnected() {
        return disconnected;
    }

    @Override
    public List<String> connected() {
        return connected;
    }

    /**
     * The mute methods do nothing, so receives keep flowing regardless of mute state.
     */
    @Override
    public void mute(String id) {
    }

    @Override
    public void unmute(String id) {
    }

    @Override
    public void muteAll() {
    }

    @Override
    public void unmuteAll() {
    }

    @Override
    public boolean isChannelReady(String id) {
        // True as soon as connect registers the id, before its stream exists; a send in that
        // window fails in checkInitialized.
        return streams.containsKey(id);
    }

    private void scheduleOnPollThread(Runnable op) {
        pollTasks.add(op);
    }

    /**
     * This accessor and pollTasks() expose the live map and queue to package code.
     */
    Map<String, StreamChannel> streams() {
        return this.streams;
    }

    BlockingQueue<Runnable> pollTasks() {
        return this.pollTasks;
    }

    /**
     * Receives stream callbacks on the stream's event loop. It holds at most one send in progress
     * and one partial receive, and hands results to the selector through pollTasks.
     */
    class StreamChannel implements NettyStream.StreamHandler {

        private final Logger log;
        private final String connectionId;
        private NettyStream nettyStream;
        private NetworkSend pendingSend;
        private ByteBufReceive pendingReceive;

        public StreamChannel(String id, LogContext logContext) {
            this.connectionId = id;
            this.log = logContext.logger(StreamChannel.class);
        }

        public void startSend(NetworkSend send) {
            // Running on the event loop keeps pendingSend confined to that thread, the same thread
            // that calls handleReadyForSend.
            nettyStream.runOnEventLoop(() -> {
                // A second send while one is in progress is logged and dropped; it is never
                // completed or failed.
                if (this.pendingSend != null) {
                    String errMsg = "Attempt to begin a send operation with prior send operation still in progress for connection " + this.connectionId;
                    log.error(errMsg, new IllegalStateException(errMsg));
                    return;
                }
                this.pendingSend = send;
                // If the stream cannot take writes yet, the send waits until the stream calls
                // handleReadyForSend.
                if (nettyStream.isReadyForSending()) {
                    handleReadyForSend();
                }
            }, true);
        }

        @Override
        public void handleReadyForSend() {
            if (this.pendingSend == null) {
                return;
            }
            try {
                // writeTo may write only part of the send. The rest is written on later
                // handleReadyForSend calls until completed() is true.
                pendingSend.writeTo(nettyStream.transferableChannel());
                if (pendingSend.completed()) {
                    NetworkSend completedSend = this.pendingSend;
                    this.pendingSend = null;
                    scheduleOnPollThread(() -> completedSends.add(completedSend));
                }
            } catch (IOException e) {
                // The close and FAILED_SEND report happen on the poll thread, because they change
                // selector state.
                scheduleOnPollThread(() -> {
                    NettyHttp2Selector.this.close(this.connectionId);
                    disconnected.put(this.connectionId, ChannelState.FAILED_SEND);
                });
                // Discard the send as we have closed the channel. Do not invoke the callbacks
                this.pendingSend = null;
            }
        }

        @Override
        public void handleData(ByteBuf data) {
            // One buffer may hold the end of one message and the start of the next, so the loop
            // keeps starting new receives until no bytes are left.
            while (data.isReadable()) {
                if (this.pendingReceive == null) {
                    // The size limit is Integer.MAX_VALUE, so receives are capped only by the int
                    // range.
                    this.pendingReceive = new ByteBufReceive(data.alloc(), Integer.MAX_VALUE);
                }
                pendingReceive.readFrom(data);
                if (pendingReceive.complete()) {
                    ReadableByteBuf payload = this.pendingReceive.payload();
                    NetworkReceive completedReceive = new NetworkReceive(this.connectionId, payload.nioBuffer());
                    payload.close();
                    pendingReceive.close(); // release the receive's memory early
                    pendingReceive = null;
                    scheduleOnPollThread(() -> completedReceives.add(completedReceive));
                }
            }
            // request more bytes from the server
            nettyStream.receiveMore();
        }

        @Override
        public void handleException(Throwable t) {
            scheduleOnPollThread(() -> {
                // Errors on an id that is already closed or removed are ignored.
                if (!streams.containsKey(this.connectionId)) {
                    return;
                }

                log.error("Closing channel {}, error: {}", this.connectionId, t.getMessage(), t);

                NettyHttp2Selector.this.close(this.connectionId);
                disconnected.put(this.connectionId, ChannelState.LOCAL_CLOSE);
            });
        }

        @Override
        public void handleClose() {
            scheduleOnPollThread(() -> {
                // Unlike handleException, this does not close the stream; it only drops the entry
                // and reports LOCAL_CLOSE.
                if (!streams.containsKey(this.connectionId)) {
                    return;
                }

                if (streams.remove(this.connectionId) != null) {
                    disconnected.put(this.connectionId, ChannelState.LOCAL_CLOSE);
                }
            });
        }

        public NettyStream stream() {
            return this.nettyStream;
        }

        ByteBufReceive pendingReceive() {
            return pendingReceive;
        }

        NetworkSend pendingSend() {
            return pendingSend;
        }

        public void stream(NettyStream nettyStream) {
            this.nettyStream = nettyStream;
        }

        /**
         * Guards send against a connection whose stream creation has not completed.
         */
        public StreamChannel checkInitialized() {
            if (this.nettyStream == null) {
                throw new IllegalStateException("Stream is not yet initialized.");
            }
            return this;
        }
    }
}
