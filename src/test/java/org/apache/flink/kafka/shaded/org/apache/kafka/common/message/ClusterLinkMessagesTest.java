/*
 * Round-trips `ListClusterLinksRequestData` through its binary form at versions 5 and 0, and
 * checks both directions of the JSON converters. The binary tests share one `write` helper, which
 * sizes a message, writes it, and checks that the two passes agree. A `MessageContext` is passed
 * to both sizing and writing, and it can rewrite entity names on the way out and back in. Other
 * tests check that unknown tagged fields are carried through unchanged, that an over-long string
 * or an inflated array length is rejected, and that a missing or wrongly typed JSON field fails.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.message;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.ByteBufferAccessor;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.EntityType;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.MessageContext;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.MessageSizeAccumulator;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.ObjectSerializationCache;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.types.RawTaggedField;
import org.junit.jupiter.api.Test;

class ClusterLinkMessagesTest {

    /**
     * Adds the prefix "tenant_" to each name it writes and removes it on read. Removal cuts the
     * first seven characters whatever they are, so it assumes the value was written through this
     * same context.
     */
    private static final MessageContext TENANT = new MessageContext() {
        @Override
        public String read(EntityType entityType, String value) {
            return value.substring("tenant_".length());
        }

        @Override
        public String write(EntityType entityType, String value) {
            return "tenant_" + value;
        }
    };

    /**
     * Computes the size first, then writes into a buffer of exactly that size. The same cache is
     * passed to both passes, so the writer can reuse what the size pass recorded. If `addSize` and
     * `write` disagree, the remaining-bytes check fails or the write overflows. `flip` makes the
     * bytes readable from the start.
     */
    private static ByteBuffer write(ListClusterLinksRequestData data, MessageContext context) {
        ObjectSerializationCache cache = new ObjectSerializationCache();
        MessageSizeAccumulator size = new MessageSizeAccumulator();
        data.addSize(size, cache, (short) 5, context);
        ByteBuffer buffer = ByteBuffer.allocate(size.totalSize());
        data.write(new ByteBufferAccessor(buffer), cache, (short) 5, context);
        assertThat(buffer.remaining()).as("size matches the bytes written").isZero();
        return buffer.flip();
    }

    @Test
    void listClusterLinksRoundTrips() {
        // Covers a filled list, an empty list and a null list. The `linkNames` check shows that
        // null comes back as null, not as an empty list.
        for (List<String> names : Arrays.asList(List.of("a", "b"), List.<String>of(), null)) {
            ListClusterLinksRequestData data =
                    new ListClusterLinksRequestData().setLinkNames(names).setIncludeTopics(true).setTimeoutMs(30);
            ListClusterLinksRequestData read =
                    new ListClusterLinksRequestData(new ByteBufferAccessor(write(data, MessageContext.DEFAULT)), (short) 5, MessageContext.DEFAULT);
            assertThat(read).isEqualTo(data);
            assertThat(read.linkNames()).isEqualTo(names);

            // Version 0 goes through the context-free `size`, `write` and `read` overloads
            // instead. Reading into an instance made with the no-argument constructor must also
            // give an equal message.
            ObjectSerializationCache cache = new ObjectSerializationCache();
            ByteBuffer buffer = ByteBuffer.allocate(data.size(cache, (short) 0));
            data.write(new ByteBufferAccessor(buffer), cache, (short) 0);
            ListClusterLinksRequestData plain = new ListClusterLinksRequestData();
            plain.read(new ByteBufferAccessor(buffer.flip()), (short) 0);
            assertThat(plain).isEqualTo(data);
        }
    }

    @Test
    void unknownTaggedFieldsSurviveAndContextsConvertNames() {
        ListClusterLinksRequestData data = new ListClusterLinksRequestData().setLinkNames(List.of("east"));
        // Tag 7 is unknown to this message type. It must be kept as raw bytes and written back
        // out.
        data.unknownTaggedFields().add(new RawTaggedField(7, new byte[] {1, 2}));
        ByteBuffer bytes = write(data, TENANT);
        // The wire bytes carry the prefixed name, which shows the context was applied when
        // writing.
        assertThat(new String(bytes.array(), StandardCharsets.UTF_8)).contains("tenant_east");

        // Reading back through the same context strips the prefix, so the result equals the
        // original, unknown tag included.
        ListClusterLinksRequestData read = new ListClusterLinksRequestData(new ByteBufferAccessor(bytes), (short) 5, TENANT);
        assertThat(read).isEqualTo(data);
        assertThat(read.unknownTaggedFields()).containsExactly(new RawTaggedField(7, new byte[] {1, 2}));
        // `rewind` goes back to the start. The default context applies no name conversion, so the
        // prefixed form on the wire shows through.
        ListClusterLinksRequestData raw =
                new ListClusterLinksRequestData(new ByteBufferAccessor(bytes.rewind()), (short) 5, MessageContext.DEFAULT);
        assertThat(raw.linkNames()).containsExactly("tenant_east");
    }

    @Test
    void rejectsTooLongNamesAndArrays() {
        // 0x8000 is 32768 characters, one more than `Short.MAX_VALUE` (32767), so writing must
        // fail.
        ListClusterLinksRequestData data = new ListClusterLinksRequestData().setLinkNames(List.of("x".repeat(0x8000)));
        assertThatThrownBy(() -> write(data, MessageContext.DEFAULT)).hasMessageContaining("too long to be serialized");
        // Read as an unsigned varint, 0xe8 0x07 is 104 + 7*128 = 1000. A compact array stores its
        // length plus one, so it claims 999 entries. With only two bytes left, the reader must
        // refuse to allocate that collection.
        ByteBuffer lying = ByteBuffer.wrap(new byte[] {(byte) 0xe8, 0x07, 0, 0});
        assertThatThrownBy(() -> new ListClusterLinksRequestData(new ByteBufferAccessor(lying), (short) 5, MessageContext.DEFAULT))
                .hasMessageContaining("Tried to allocate a collection of size 999");
    }

    /**
     * Checks three things for one converter: an exact JSON round trip, a clear error when a
     * required field is removed, and some runtime error when that field holds a string instead of
     * its real type.
     */
    private static void assertConverterRoundTrips(String json, Function<JsonNode, JsonNode> roundTrip, String field)
            throws Exception {
        ObjectNode node = (ObjectNode) new ObjectMapper().readTree(json);
        assertThat(roundTrip.apply(node)).isEqualTo(node);
        ObjectNode missing = node.deepCopy();
        missing.remove(field);
        assertThatThrownBy(() -> roundTrip.apply(missing)).hasMessageContaining("unable to locate field '" + field + "'");
        ObjectNode mistyped = node.deepCopy();
        // `put` replaces the field's value with text, so a reader expecting a boolean, number or
        // array must reject it.
        mistyped.put(field, "text");
        assertThatThrownBy(() -> roundTrip.apply(mistyped)).isInstanceOf(RuntimeException.class);
    }

    @Test
    void jsonConvertersRoundTripAndRejectMissingOrMistypedFields() throws Exception {
        assertConverterRoundTrips("{\"linkNames\":[\"a\"],\"includeTopics\":true,\"timeoutMs\":5}",
                n -> ListClusterLinksRequestDataJsonConverter.write(
                        ListClusterLinksRequestDataJsonConverter.read(n, (short) 5), (short) 5), "includeTopics");
        // JSON null for `linkNames` must round-trip as null, matching the binary null case above.
        assertConverterRoundTrips("{\"linkNames\":null,\"includeTopics\":false,\"timeoutMs\":5}",
                n -> ListClusterLinksRequestDataJsonConverter.write(
                        ListClusterLinksRequestDataJsonConverter.read(n, (short) 5), (short) 5), "timeoutMs");
        // The id is a base64 `Uuid` string, and `entries` is an array of nested structs. Removing
        // it tests a required array field.
        assertConverterRoundTrips("{\"clusterLinkId\":\"AAAAAAAAAAAAAAAAAAAAAQ\",\"sourceClusterId\":\"s\","
                + "\"targetClusterId\":\"t\",\"forwardToBroker\":true,\"timeoutMs\":9,\"entries\":"
                + "[{\"initiateRequestId\":7,\"sourceBrokerId\":1,\"targetBrokerId\":2}]}",
                n -> InitiateReverseConnectionsRequestDataJsonConverter.write(
                        InitiateReverseConnectionsRequestDataJsonConverter.read(n, (short) 0), (short) 0), "entries");
        // 5000000000 is above `Integer.MAX_VALUE` (2147483647), so the round trip only holds if
        // `brokerEpoch` is read and written as a 64-bit value.
        assertConverterRoundTrips("{\"brokerEpoch\":5000000000}",
                n -> InitiateShutdownRequestDataJsonConverter.write(
                        InitiateShutdownRequestDataJsonConverter.read(n, (short) 0), (short) 0), "brokerEpoch");
    }
}
