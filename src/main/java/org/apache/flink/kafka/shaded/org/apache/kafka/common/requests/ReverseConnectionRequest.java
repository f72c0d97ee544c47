/*
 * Wraps ReverseConnectionRequestData as a request under the REVERSE_CONNECTION key at a chosen
 * version. The Builder keeps the data and builds the request at the version it is given. An error
 * response is derived from a throwable through Kafka's Errors mapping and carries its code and
 * message.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.requests;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.message.ReverseConnectionRequestData;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.message.ReverseConnectionResponseData;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.ApiKeys;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.Errors;

/** Asks the remote broker to reverse the connection the request arrives on. */
public class ReverseConnectionRequest extends AbstractRequest {

    /** Builds the request from its data. */
    public static class Builder extends AbstractRequest.Builder<ReverseConnectionRequest> {
        private final ReverseConnectionRequestData data;

        public Builder(ReverseConnectionRequestData data) {
            super(ApiKeys.REVERSE_CONNECTION);
            // Stored as given, so each request built from this builder holds the same data object.
            this.data = data;
        }

        @Override
        public ReverseConnectionRequest build(short version) {
            return new ReverseConnectionRequest(data, version);
        }
    }

    private final ReverseConnectionRequestData data;

    public ReverseConnectionRequest(ReverseConnectionRequestData data, short version) {
        super(ApiKeys.REVERSE_CONNECTION, version);
        this.data = data;
    }

    @Override
    public ReverseConnectionRequestData data() {
        return data;
    }

    @Override
    public ReverseConnectionResponse getErrorResponse(int throttleTimeMs, Throwable e) {
        // Errors.forException maps a known Kafka exception to its error and any other throwable to
        // the unknown server error. The throttle time has no field in this response and is not
        // used.
        final Errors error = Errors.forException(e);
        return new ReverseConnectionResponse(
                new ReverseConnectionResponseData().setErrorCode(error.code()).setErrorMessage(error.message()));
    }
}
