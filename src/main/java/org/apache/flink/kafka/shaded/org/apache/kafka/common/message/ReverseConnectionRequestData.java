/*
 * Holds the single field of the ReverseConnection request, the int id of the initiating request,
 * and serializes it for version 0 only. Read, write and addSize agree on exactly four bytes. The
 * message has no tagged fields. Its setter returns the instance so calls chain, which duplicate
 * uses to build its copy.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.message;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.ApiKeys;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.ApiMessage;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.MessageSizeAccumulator;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.ObjectSerializationCache;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.Readable;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.Writable;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.types.RawTaggedField;

import java.util.ArrayList;
import java.util.List;

/** The ReverseConnection request: reverse this connection for the given initiating request. */
public class ReverseConnectionRequestData implements ApiMessage {

    /**
     * Zero until it is set or read from the wire, since an int field starts at zero.
     */
    private int initiateRequestId;

    @Override
    public short apiKey() {
        // The response data returns the same key, so the request and the response share one API.
        return ApiKeys.REVERSE_CONNECTION.id;
    }

    @Override
    public short lowestSupportedVersion() {
        // Both version bounds are 0, so only version 0 exists, and read, write and addSize ignore
        // their version argument.
        return 0;
    }

    @Override
    public short highestSupportedVersion() {
        return 0;
    }

    @Override
    public void read(Readable readable, short version) {
        // Mirrors write: one int and nothing else, so the body holds exactly four bytes.
        initiateRequestId = readable.readInt();
    }

    @Override
    public void write(Writable writable, ObjectSerializationCache cache, short version) {
        writable.writeInt(initiateRequestId);
    }

    @Override
    public void addSize(MessageSizeAccumulator size, ObjectSerializationCache cache, short version) {
        // Must equal what write emits, which is one int of 4 bytes. A different count would give
        // the message a wrong size.
        size.addBytes(4);
    }

    @Override
    public List<RawTaggedField> unknownTaggedFields() {
        // A new empty list on each call, never stored, so nothing added to it is kept or written.
        return new ArrayList<>(0);
    }

    @Override
    public ReverseConnectionRequestData duplicate() {
        return new ReverseConnectionRequestData().setInitiateRequestId(initiateRequestId);
    }

    public int initiateRequestId() {
        return initiateRequestId;
    }

    public ReverseConnectionRequestData setInitiateRequestId(int initiateRequestId) {
        this.initiateRequestId = initiateRequestId;
        return this;
    }
}
