/*
 * Wraps the decoded reply to a reverse-connection request as an AbstractResponse tagged with the
 * REVERSE_CONNECTION API key. Error counting reads the one error code in the data. Throttling is
 * fixed: throttleTimeMs always reports the default time, and maybeSetThrottleTimeMs ignores any
 * value it is given.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.requests;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.message.ReverseConnectionResponseData;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.ApiKeys;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.Errors;

import java.util.Map;

/** The remote broker's answer to a {@link ReverseConnectionRequest}. */
public class ReverseConnectionResponse extends AbstractResponse {

    public final ReverseConnectionResponseData data;

    public ReverseConnectionResponse(ReverseConnectionResponseData data) {
        super(ApiKeys.REVERSE_CONNECTION);
        this.data = data;
    }

    @Override
    public ReverseConnectionResponseData data() {
        return data;
    }

    @Override
    public Map<Errors, Integer> errorCounts() {
        return errorCounts(Errors.forCode(data.errorCode()));
    }

    @Override
    public int throttleTimeMs() {
        return DEFAULT_THROTTLE_TIME;
    }

    @Override
    public void maybeSetThrottleTimeMs(int throttleTimeMs) {}
}
