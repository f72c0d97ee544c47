/*
 * Stand-in for the host Flink fork's SerializationSchema: served Flink's interface plus the fork's
 * InitializationContext.getJobID() and getJobConfiguration(). Served Flink's contexts do not know
 * them, so they answer no job id and an empty job configuration.
 */
package org.apache.flink.api.common.serialization;

import java.io.Serializable;
import java.util.Optional;

import org.apache.flink.api.common.JobID;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.metrics.MetricGroup;
import org.apache.flink.util.UserCodeClassLoader;

public interface SerializationSchema<T> extends Serializable {

    default void open(InitializationContext context) throws Exception {}

    byte[] serialize(T element);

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
