package org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol;

/**
 * Converts names of entities as messages read and write them, e.g. to map link names between a
 * tenant's view and the broker's. The default context leaves every name as it is.
 */
public interface MessageContext {

    MessageContext DEFAULT = new MessageContext() {};

    /** The name as the reader sees it, for a name read from the wire. */
    default String read(EntityType entityType, String value) {
        return value;
    }

    /** The name as it goes on the wire, for a name about to be written. */
    default String write(EntityType entityType, String value) {
        return value;
    }
}
