/*
 * Holds the ReverseConnection response, which is an error code and an optional message, and
 * serializes it for version 0 only. On the wire the code is a 2-byte short, followed by the
 * message as a 2-byte length and its UTF-8 bytes, with length -1 standing for null. For example,
 * the message "Timed out" takes 2 + 2 + 9 = 13 bytes, and a null message takes 4. The setters
 * return the instance so calls chain, as in duplicate.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.message;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.ApiKeys;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.ApiMessage;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.MessageSizeAccumulator;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.ObjectSerializationCache;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.Readable;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.Writable;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.types.RawTaggedField;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The ReverseConnection response: an error code, and a message when it is an error. */
public class ReverseConnectionResponseData implements ApiMessage {

    private short errorCode;
    private String errorMessage;

    @Override
    public short apiKey() {
        return ApiKeys.REVERSE_CONNECTION.id;
    }

    @Override
    public short lowestSupportedVersion() {
        return 0;
    }

    @Override
    public short highestSupportedVersion() {
        return 0;
    }

    @Override
    public void read(Readable readable, short version) {
        errorCode = readable.readShort();
        // A signed length: a negative value marks a null message, so a null survives the round
        // trip and is not turned into an empty string.
        final short length = readable.readShort();
        errorMessage = length < 0 ? null : readable.readString(length);
    }

    @Override
    public void write(Writable writable, ObjectSerializationCache cache, short version) {
        writable.writeShort(errorCode);
        if (errorMessage == null) {
            // The same -1 marker that read turns back into null.
            writable.writeShort((short) -1);
        } else {
            // The length is counted in UTF-8 bytes, not in chars. For example, "é" is one char but
            // two bytes, and read consumes exactly the number of bytes written here.
            final byte[] bytes = errorMessage.getBytes(StandardCharsets.UTF_8);
            writable.writeShort((short) bytes.length);
            writable.writeByteArray(bytes);
        }
    }

    @Override
    public void addSize(MessageSizeAccumulator size, ObjectSerializationCache cache, short version) {
        // The 4 is 2 bytes for the error code plus 2 for the length prefix. The message bytes are
        // encoded again here, in the same UTF-8 that write uses, so both give the same count.
        size.addBytes(4 + (errorMessage == null ? 0 : errorMessage.getBytes(StandardCharsets.UTF_8).length));
    }

    @Override
    public List<RawTaggedField> unknownTaggedFields() {
        return new ArrayList<>(0);
    }

    @Override
    public ReverseConnectionResponseData duplicate() {
        // The message can be shared with the copy because Java strings are immutable.
        return new ReverseConnectionResponseData().setErrorCode(errorCode).setErrorMessage(errorMessage);
    }

    public short errorCode() {
        return errorCode;
    }

    public String errorMessage() {
        return errorMessage;
    }

    public ReverseConnectionResponseData setErrorCode(short errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    /**
     * Null is allowed and goes on the wire as length -1.
     */
    public ReverseConnectionResponseData setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }
}
