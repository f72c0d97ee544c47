/*
 * Starts local Netty servers from this package's connection initializers, then drives them from a
 * `NettyHttp2Selector`, a `NettyClient` or a raw-bytes client bootstrap. Each test owns an event
 * loop group and a `ChannelGroup` of tracked channels, and closes both in `finally`. On the
 * server, each stream gets an `AnsweringHandler` or a subclass of it, which is what makes the
 * selector's results observable. On the client, `pollUntil` repeatedly polls the selector and
 * gathers completed sends, receives and disconnects. The raw-bytes tests instead collect received
 * bytes into a shared stream and check them with `assertReceived`.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.network.netty;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assumptions.assumeThat;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.handler.codec.http2.Http2Connection;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2Settings;
import io.netty.handler.codec.http2.Http2StreamChannel;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.ByteBufferSend;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.ChannelState;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.ConnectionMode;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.NetworkReceive;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.NetworkSend;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.Send;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.record.DefaultRecordsSend;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.record.FileRecords;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.utils.LogContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Runs the HTTP/2 selector and the raw-bytes server against servers built from these classes on 127.0.0.1. */
class NettyHttp2SelectorTest {

    /**
     * One log context shared by every initializer, client and selector in these tests.
     */
    private static final LogContext LOG = new LogContext();

    /** Answers each size-prefixed request with "re:" and the request; "close" closes the stream. */
    static class AnsweringHandler implements NettyStream.StreamHandler {
        private final NettyStream stream;
        /**
         * The frame being assembled. It lives across `handleData` calls because one request can
         * arrive split over several chunks. It is null between frames.
         */
        private ByteBufReceive receive;

        AnsweringHandler(NettyStream stream) {
            this.stream = stream;
        }

        @Override
        public void handleData(ByteBuf data) {
            // One chunk may hold the end of one request and the start of the next. The loop
            // therefore relies on `readFrom` stopping at the end of a frame, and starts a new
            // receive for any bytes left over.
            while (data.isReadable()) {
                if (receive == null) {
                    receive = new ByteBufReceive(data.alloc(), Integer.MAX_VALUE);
                }
                receive.readFrom(data);
                if (receive.complete()) {
                    try (ReadableByteBuf payload = receive.payload()) {
                        byte[] request = payload.readArray(payload.remaining());
                        if ("close".equals(new String(request, StandardCharsets.UTF_8))) {
                            // A "close" request gets no answer: the server closes the stream. The
                            // selector test below expects this to show up as a disconnect in
                            // `LOCAL_CLOSE` state.
                            stream.closeStream();
                        } else {
                            ByteBuf response = stream.alloc().buffer();
                            // The size prefix counts the three bytes of "re:" as well as the
                            // request. For example, "hi" is answered with the prefix 5 followed by
                            // "re:hi".
                            response.writeInt(request.length + 3).writeBytes("re:".getBytes(StandardCharsets.UTF_8));
                            stream.send(response.writeBytes(request), true);
                        }
                    }
                    // Closing and clearing the finished receive lets the next bytes start a fresh
                    // frame.
                    receive.close();
                    receive = null;
                }
            }
            // Asks the stream for more data once this chunk has been handled.
            stream.receiveMore();
        }

        @Override
        public void handleReadyForSend() {}

        @Override
        public void handleException(Throwable t) {
            // Any error on a stream closes just that stream.
            stream.closeStream();
        }

        @Override
        public void handleClose() {}
    }

    /**
     * Binding port 0 on loopback lets the OS choose a free port. `syncUninterruptibly` waits for
     * the bind, so `localAddress()` is valid as soon as this returns.
     */
    static Channel serve(EventLoopGroup group, io.netty.channel.ChannelHandler initializer) {
        return new ServerBootstrap().group(group).channel(Utils.serverChannelTypeForEventLoop(group, false))
                .childHandler(initializer).bind("127.0.0.1", 0).syncUninterruptibly().channel();
    }

    /**
     * Polls for up to 50 ms at a time until the condition holds, failing the test after 20
     * seconds. `onPoll` runs after each poll, so results reported by that poll are gathered before
     * the condition is checked again.
     */
    static void pollUntil(NettyHttp2Selector selector, BooleanSupplier condition, Runnable onPoll) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean()) {
            assertThat(System.nanoTime()).as("condition reached in time").isLessThan(deadline);
            selector.poll(50);
            onPoll.run();
        }
    }

    /**
     * Fills the array from a seeded `Random`, so a given size and seed always produce the same
     * bytes.
     */
    static byte[] bytes(int size, long seed) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void selectorExchangesRequestsOverHttp2Streams(boolean epoll) throws Exception {
        // The epoll case is skipped, not failed, where the native transport can't load.
        assumeThat(!epoll || Epoll.isAvailable()).as("epoll loads here").isTrue();
        EventLoopGroup group = epoll ? Utils.createEventLoopGroup(2, "test") : new NioEventLoopGroup(2);
        ChannelGroup tracked = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
        Set<Http2Connection> connections = ConcurrentHashMap.newKeySet();
        // Records the server-side HTTP/2 connection behind each stream. The size check further
        // down uses this to show that both selector ids share one connection.
        BiFunction<NettyStream, Http2Headers, NettyStream.StreamHandler> creator = (stream, headers) -> {
            connections.add(((NettyHttp2Stream) stream).connection());
            return new AnsweringHandler(stream);
        };
        Channel server = serve(group, new NettyHttp2ConnectionInitializer(ConnectionMode.SERVER, tracked, null,
                new Http2Settings(), new NettyHttp2ConnectionInitializer.NettyHttp2StreamInitializer(creator, tracked, LOG, true), LOG));
        InetSocketAddress address = (InetSocketAddress) server.localAddress();
        try (NettyHttp2Selector selector = new NettyHttp2Selector(group, null, LOG)) {
            selector.connect("a", address, 65536, 65536);
            selector.connect("b", address, 65536, 65536);
            List<String> connected = new ArrayList<>();
            pollUntil(selector, () -> connected.size() == 2, () -> connected.addAll(selector.connected()));
            assertThat(connected).containsExactlyInAnyOrder("a", "b");

            // The 20000- and 300000-byte requests exceed HTTP/2's default 16384-byte frame size,
            // so they must be split into frames and put back together on each side.
            List<byte[]> requests = List.of(bytes(10, 1), bytes(20_000, 2), bytes(300_000, 3));
            List<String> responses = new ArrayList<>();
            // The next request is not sent until the selector reports the current one as sent.
            // Answers may arrive during those polls, so they are gathered here too.
            for (byte[] request : requests) {
                selector.send(new NetworkSend("a", ByteBufferSend.sizePrefixed(ByteBuffer.wrap(request))));
                List<NetworkSend> sent = new ArrayList<>();
                pollUntil(selector, () -> !sent.isEmpty(), () -> {
                    sent.addAll(selector.completedSends());
                    selector.completedReceives().forEach(r -> responses.add(text(r)));
                });
            }
            // Then it waits for any answers still outstanding. The check by index relies on
            // answers on "a" arriving in the order the requests were sent.
            pollUntil(selector, () -> responses.size() == 3,
                    () -> selector.completedReceives().forEach(r -> responses.add(text(r))));
            for (int i = 0; i < requests.size(); i++) {
                // ISO-8859-1 maps each byte to exactly one character, so random bytes compare
                // without loss. UTF-8 decoding could replace invalid sequences.
                assertThat(responses.get(i)).isEqualTo("re:" + new String(requests.get(i), StandardCharsets.ISO_8859_1));
            }

            selector.send(new NetworkSend("b", ByteBufferSend.sizePrefixed(ByteBuffer.wrap("hi".getBytes()))));
            List<String> onB = new ArrayList<>();
            pollUntil(selector, () -> !onB.isEmpty(), () -> selector.completedReceives().forEach(r -> onB.add(text(r))));
            assertThat(onB).containsExactly("re:hi");
            // Every stream seen so far came over one server-side connection, even though two ids
            // were connected.
            assertThat(connections).hasSize(1);

            // Sending "close" makes the server close the stream on "b". The selector must report
            // only "b" as disconnected, in `LOCAL_CLOSE` state.
            selector.send(new NetworkSend("b", ByteBufferSend.sizePrefixed(ByteBuffer.wrap("close".getBytes()))));
            List<String> disconnected = new ArrayList<>();
            pollUntil(selector, () -> !disconnected.isEmpty(), () -> selector.disconnected().forEach((id, state) -> {
                assertThat(state).isEqualTo(ChannelState.LOCAL_CLOSE);
                disconnected.add(id);
            }));
            assertThat(disconnected).containsExactly("b");
            selector.close("a");
            assertThat(selector.isChannelReady("a")).isFalse();

            // Binding a socket and closing it at once yields a port with nothing listening.
            // Connecting there fails, and "c" must be reported as `NOT_CONNECTED`.
            int closedPort;
            try (ServerSocket socket = new ServerSocket(0, 1, address.getAddress())) {
                closedPort = socket.getLocalPort();
            }
            selector.connect("c", new InetSocketAddress("127.0.0.1", closedPort), 65536, 65536);
            List<ChannelState> states = new ArrayList<>();
            pollUntil(selector, () -> !states.isEmpty(), () -> states.addAll(selector.disconnected().values()));
            assertThat(states).containsExactly(ChannelState.NOT_CONNECTED);
        } finally {
            // Closes the tracked channels first, then the listening channel, then the event loops,
            // with no quiet period and at most one second of waiting.
            tracked.close().syncUninterruptibly();
            server.close().syncUninterruptibly();
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        }
    }

    @Test
    void clientDialsAgainAfterThePeerClosesItsCachedConnection() throws Exception {
        EventLoopGroup group = Utils.createEventLoopGroup(1, "redial");
        ChannelGroup tracked = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
        Channel server = serve(group, new NettyHttp2ConnectionInitializer(ConnectionMode.SERVER, tracked, null, new Http2Settings(),
                new NettyHttp2ConnectionInitializer.NettyHttp2StreamInitializer((stream, headers) -> new AnsweringHandler(stream), tracked, LOG, true), LOG));
        InetSocketAddress address = (InetSocketAddress) server.localAddress();
        NettyClient client = new NettyClient(null, group, LOG);
        try {
            // The first stream makes the client open and cache a connection. The handler gets no
            // stream because it only serves as a client-side placeholder here.
            client.createStream(address, new AnsweringHandler(null), new DefaultHttp2Headers()).get(20, TimeUnit.SECONDS);
            // The connection is the tracked channel that is not an HTTP/2 child stream.
            Channel connection = client.trackedChannels().stream().filter(c -> !(c instanceof Http2StreamChannel)).findFirst().orElseThrow();
            CompletableFuture<Void> closed = new CompletableFuture<>();
            connection.closeFuture().addListener(f -> closed.complete(null));
            // Closing the server's tracked channels drops the connection from the server side. The
            // test then waits until the client's channel has closed too.
            tracked.close().syncUninterruptibly();
            closed.get(20, TimeUnit.SECONDS);

            // This stream can only be ready if the client noticed the closed connection and opened
            // a new one.
            NettyStream stream = client.createStream(address, new AnsweringHandler(null), new DefaultHttp2Headers()).get(20, TimeUnit.SECONDS);
            assertThat(stream.isReadyForSending()).isTrue();
        } finally {
            // The client shuts down first, then the server side and the event loops.
            client.shutdown().get(20, TimeUnit.SECONDS);
            tracked.close().syncUninterruptibly();
            server.close().syncUninterruptibly();
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        }
    }

    /**
     * Copies all remaining payload bytes and decodes them as ISO-8859-1, one character per byte,
     * matching how the expected strings are built.
     */
    private static String text(NetworkReceive receive) {
        ByteBuffer payload = receive.payload();
        byte[] bytes = new byte[payload.remaining()];
        payload.get(bytes);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    @Test
    void rawBytesServerEchoesAFileSentThroughTheStreamChannel(@TempDir Path dir) throws Exception {
        EventLoopGroup group = Utils.createEventLoopGroup(1, "raw");
        ChannelGroup tracked = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
        Channel server = serve(group, new NettyRawBytesConnectionInitializer(tracked, null,
                (stream, headers) -> new AnsweringHandler(stream) {
                    @Override
                    public void handleData(ByteBuf data) {
                        stream.send(data, true);
                        stream.receiveMore();
                    }
                }, LOG, false, true));
        byte[] content = bytes(50_000, 4);
        Path file = Files.write(dir.resolve("data"), content);
        ByteArrayOutputStream echoed = new ByteArrayOutputStream();
        CompletableFuture<NettyStream> client = rawClient(group, tracked, server, echoed);
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            long position = 0;
            // `transferFrom` may move fewer bytes than requested. The position advances by what
            // was moved until the whole 50000-byte file has been sent.
            while (position < content.length) {
                position += client.get().transferableChannel().transferFrom(channel, position, content.length - position);
            }
            assertReceived(echoed, content);
        } finally {
            tracked.close().syncUninterruptibly();
            server.close().syncUninterruptibly();
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        }
    }

    /** Connects a raw-bytes client that collects every byte it receives. */
    static CompletableFuture<NettyStream> rawClient(EventLoopGroup group, ChannelGroup tracked, Channel server,
                                                    ByteArrayOutputStream received) {
        // Completes once the raw-bytes initializer creates the client-side stream. A caller's
        // `get()` therefore blocks until the connection has a stream to send on.
        CompletableFuture<NettyStream> client = new CompletableFuture<>();
        new Bootstrap().group(group).channel(Utils.channelTypeForEventLoop(group))
                .handler(new NettyRawBytesConnectionInitializer(tracked, null, (stream, headers) -> {
                    client.complete(stream);
                    return new AnsweringHandler(stream) {
                        @Override
                        public void handleData(ByteBuf data) {
                            // Writes happen on the event loop thread while the test thread reads
                            // in `assertReceived`, so both lock the same stream object.
                            synchronized (received) {
                                received.writeBytes(io.netty.buffer.ByteBufUtil.getBytes(data));
                            }
                            // The bytes have already been copied out, so the handler releases the
                            // buffer it was given.
                            data.release();
                        }
                    };
                }, LOG, false, false))
                .connect(server.localAddress()).syncUninterruptibly();
        return client;
    }

    /**
     * Waits until at least the expected number of bytes has arrived, or 20 seconds have passed.
     * The extra 50 ms lets any surplus bytes land, so the equality check would catch them.
     */
    static void assertReceived(ByteArrayOutputStream received, byte[] expected) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (received.size() < expected.length && System.nanoTime() < deadline) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
        synchronized (received) {
            assertThat(received.toByteArray()).isEqualTo(expected);
        }
    }

    @Test
    void rawBytesServerSendsAFileRangeLargerThanTheWriteBufferFromItsReadyHandler(@TempDir Path dir) throws Exception {
        byte[] content = bytes(250_000, 5);
        EventLoopGroup group = Utils.createEventLoopGroup(1, "file");
        ChannelGroup tracked = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
        // The file of records stays open for the whole test, because the server's sends read from
        // it, and it is closed at the end of the `try`.
        try (FileRecords records = FileRecords.open(Files.write(dir.resolve("records"), content).toFile())) {
            // Sends as the selector's StreamChannel does: started queued, continued when ready.
            Channel server = serve(group, new NettyRawBytesConnectionInitializer(tracked, null,
                    (stream, headers) -> new AnsweringHandler(stream) {
                        // Holds a send that has not finished, across readiness callbacks. It is
                        // null when nothing is pending.
                        private Send pendingSend;

                        @Override
                        public void handleData(ByteBuf data) {
                            // The request's content is ignored: any data starts the file send.
                            data.release();
                            // Running on the event loop puts the setup on the same thread that
                            // calls `handleReadyForSend`, so `pendingSend` is touched by only one
                            // thread.
                            stream.runOnEventLoop(() -> {
                                // The slice starts at byte 777 and runs 200000 bytes. That is why
                                // the client expects bytes 777 to 200777 of the file.
                                pendingSend = new DefaultRecordsSend<>(records.slice(777, 200_000));
                                // Writes at once only if the stream can take data now. Otherwise
                                // the first write waits for the ready callback.
                                if (stream.isReadyForSending()) {
                                    handleReadyForSend();
                                }
                            }, true);
                        }

                        @Override
                        public void handleReadyForSend() {
                            if (pendingSend == null) {
                                return;
                            }
                            try {
                                // One call may write only part of the slice. The rest goes out on
                                // later ready callbacks, because `pendingSend` is only cleared
                                // once it is complete.
                                pendingSend.writeTo(stream.transferableChannel());
                            } catch (IOException e) {
                                throw new UncheckedIOException(e);
                            }
                            if (pendingSend.completed()) {
                                pendingSend = null;
                            }
                        }
                    }, LOG, false, false));
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            // A single byte is enough to trigger the server's send.
            rawClient(group, tracked, server, received).get().send(Unpooled.wrappedBuffer(new byte[] {1}), true);
            assertReceived(received, Arrays.copyOfRange(content, 777, 200_777));
        } finally {
            tracked.close().syncUninterruptibly();
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        }
    }
}
