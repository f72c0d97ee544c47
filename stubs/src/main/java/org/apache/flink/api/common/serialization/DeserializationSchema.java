/*
 * Stand-in for the host Flink fork's DeserializationSchema: served Flink's interface plus the
 * fork's InitializationContext.getJobID() and getJobConfiguration(). Served Flink's contexts do
 * not know them, so they answer no job id and an empty job configuration.
 */
package org.apache.flink.api.common.serialization;

import java.io.IOException;
import java.io.Serializable;
import java.util.Optional;

import org.apache.flink.api.common.JobID;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.metrics.MetricGroup;
import org.apache.flink.util.Collector;
import org.apache.flink.util.UserCodeClassLoader;

public interface DeserializationSchema<T> extends Serializable, ResultTypeQueryable<T> {

    default void open(InitializationContext context) throws Exception {}

    T deserialize(byte[] message) throws IOException;

    default void deserialize(byte[] message, Collector<T> out) throws IOException {
        T deserialized = deserialize(message);
        if (deserialized != null) {
            out.collect(deserialized);
        }
    }

    boolean isEndOfStream(T nextElement);

    /** What a schema is handed when it is opened. */
    interface InitializationContext {
        MetricGroup getMetricGroup();

        UserCodeClassLoader getUserCodeClassLoader();

        default Optional<JobID> getJobID() {
            return Optional.empty();
        }

        default Configuration getJobConfiguration() {
            return new Configuration();
        }
    }
}
