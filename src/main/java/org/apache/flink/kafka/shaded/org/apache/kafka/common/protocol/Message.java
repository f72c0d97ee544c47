package org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol;

import java.util.List;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.types.RawTaggedField;

/**
 * A protocol message, as the Kafka fork has it: the served interface plus the forms of read, write
 * and addSize that take a {@link MessageContext}. Each form defaults to the other, so a message
 * implements one of them; without a context the default context is used.
 */
public interface Message {

    short lowestSupportedVersion();

    short highestSupportedVersion();

    default int size(ObjectSerializationCache cache, short version) {
        MessageSizeAccumulator size = new MessageSizeAccumulator();
        addSize(size, cache, version);
        return size.totalSize();
    }

    default void addSize(MessageSizeAccumulator size, ObjectSerializationCache cache, short version) {
        addSize(size, cache, version, MessageContext.DEFAULT);
    }

    default void addSize(MessageSizeAccumulator size, ObjectSerializationCache cache, short version, MessageContext context) {
        addSize(size, cache, version);
    }

    default void write(Writable writable, ObjectSerializationCache cache, short version) {
        write(writable, cache, version, MessageContext.DEFAULT);
    }

    default void write(Writable writable, ObjectSerializationCache cache, short version, MessageContext context) {
        write(writable, cache, version);
    }

    default void read(Readable readable, short version) {
        read(readable, version, MessageContext.DEFAULT);
    }

    default void read(Readable readable, short version, MessageContext context) {
        read(readable, version);
    }

    List<RawTaggedField> unknownTaggedFields();

    Message duplicate();
}
