package org.apache.flink.kafka.shaded.org.apache.kafka.common.network.netty;

import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollDomainSocketChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerDomainSocketChannel;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDomainSocketChannel;
import io.netty.channel.socket.nio.NioServerDomainSocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http2.Http2Settings;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;
import io.netty.util.concurrent.Promise;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.function.BiConsumer;

import javax.net.ssl.SSLSession;

import org.apache.flink.kafka.shaded.org.apache.kafka.shaded.com.google.common.util.concurrent.ThreadFactoryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal helper class for netty related operations.
 */
public class Utils {

    private static final Logger LOGGER = LoggerFactory.getLogger(Utils.class);

    private Utils() { }

    public static EventLoopGroup createEventLoopGroup(int nrThreads, String threadNameSuffix) {
        // Guava numbers threads from 0, so the suffix "fetch" gives names like
        // "http2-client-fetch-worker-0".
        ThreadFactory threadFactory = new ThreadFactoryBuilder()
            .setNameFormat("http2-client-" + threadNameSuffix + "-worker-%d").build();
        return createEventLoopGroup(nrThreads, threadFactory);
    }

    /**
     * Create a new instance of {@link EventLoopGroup}, by performing a runtime check if epoll is available
     * use it by default, if not fallback to {@link NioEventLoopGroup}.
     *
     * @param nThreads number of threads to assign to event loop group
     * @param threadFactory factory used to create the event loop threads
     * @return the event loop group
     */
    public static EventLoopGroup createEventLoopGroup(int nThreads, ThreadFactory threadFactory) {
        // Epoll is a native transport and is only available where its native library loads;
        // everywhere else NIO is used.
        if (Epoll.isAvailable()) {
            return new EpollEventLoopGroup(nThreads, threadFactory);
        } else {
            LOGGER.warn("Epoll is not available, falling back to NIO. This may result in degraded performance.");
            return new NioEventLoopGroup(nThreads, threadFactory);
        }
    }

    /**
     * Get the channel class implementation based on the type of {@link EventLoopGroup} passed in.
     * <p>This only supports the two {@link EventLoopGroup} implementations that this framework creates, it will not
     * work for a custom derivation of {@link io.netty.channel.MultithreadEventLoopGroup}.
     *
     * @param group the event loop group
     * @return the channel class
     */
    public static Class<? extends Channel> channelTypeForEventLoop(EventLoopGroup group) {
        return channelTypeForEventLoop(group, false);
    }

    public static Class<? extends ServerChannel> serverChannelTypeForEventLoop(EventLoopGroup group, boolean isUds) {
        // Any group that is not an EpollEventLoopGroup gets the NIO class. The channel class must
        // match the group's transport.
        return group instanceof EpollEventLoopGroup
            ? (isUds ? EpollServerDomainSocketChannel.class : EpollServerSocketChannel.class)
            : (isUds ? NioServerDomainSocketChannel.class : NioServerSocketChannel.class);
    }

    public static Class<? extends Channel> channelTypeForEventLoop(EventLoopGroup group, boolean isUds) {
        // This uses the same mapping as the server variant above. isUds selects the domain socket
        // channel instead of TCP.
        return group instanceof EpollEventLoopGroup
            ? (isUds ? EpollDomainSocketChannel.class : EpollSocketChannel.class)
            : (isUds ? NioDomainSocketChannel.class : NioSocketChannel.class);
    }

    /**
     * Wraps the action so that any throwable it raises completes the given future exceptionally.
     */
    public static <T, F> BiConsumer<? super T, ? super Throwable> exceptionSafe(CompletableFuture<F> future, BiConsumer<? super T, ? super Throwable> action) {
        // A throwable from the action does not reach the thread running the callback; it completes
        // the future instead. If the future is already complete, the call has no effect.
        return (result, throwable) -> {
            try {
                action.accept(result, throwable);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        };
    }

    /**
     * Wraps the listener so that any throwable it raises completes the given future exceptionally.
     */
    public static <T, F> GenericFutureListener<? extends Future<? super T>> exceptionSafe(CompletableFuture<F> future, GenericFutureListener<Future<? super T>> listener) {
        // A throwable from the listener does not escape to the thread that notifies listeners; it
        // is routed into the future instead.
        return (Future<? super T> sourceFuture) -> {
            try {
                listener.operationComplete(sourceFuture);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        };
    }

    /**
     * Wraps the listener so that any throwable it raises fails the given promise.
     */
    public static <T, F> GenericFutureListener<? extends Future<? super T>> exceptionSafe(Promise<F> promise, GenericFutureListener<Future<? super T>> listener) {
        // A failure here is reported through the promise rather than being thrown to the thread
        // that notifies listeners.
        return (Future<? super T> sourceFuture) -> {
            try {
                listener.operationComplete(sourceFuture);
            } catch (Throwable t) {
                promise.setFailure(t);
            }
        };
    }

    /**
     * Returns the initial flow control window size from the settings, or 150 KiB when it is not set.
     */
    public static int getInitialWindowSize(Http2Settings http2Settings) {
        // A null value means the setting is absent. 150 * 1024 is 153600 bytes.
        return Optional.ofNullable(http2Settings.initialWindowSize()).orElse(150 * 1024);
    }

    /**
     * Returns the max frame size from the settings, or 16 KiB when it is not set.
     */
    public static int getMaxFrameSize(Http2Settings http2Settings) {
        // 16 * 1024 is 16384 bytes, the HTTP/2 default maximum frame size.
        return Optional.ofNullable(http2Settings.maxFrameSize()).orElse(16 * 1024);
    }

    /**
     * Returns information about the session or empty, based on the presence
     * of an {@link SslHandler} in the pipeline.
     */
    public static Optional<SSLSession> sslSession(Channel channel) {
        // A pipeline without TLS has no SslHandler. A null session is also mapped to empty.
        SslHandler sslHandler = channel.pipeline().get(SslHandler.class);
        if (sslHandler != null) {
            return Optional.ofNullable(sslHandler.engine().getSession());
        } else {
            return Optional.empty();
        }
    }
}
