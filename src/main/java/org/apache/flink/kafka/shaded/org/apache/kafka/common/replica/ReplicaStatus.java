package org.apache.flink.kafka.shaded.org.apache.kafka.common.replica;

/** Status of a replica. */
public final class ReplicaStatus {

    /** Mirroring status of a replica. */
    public static final class MirrorInfo {

        /** Categories that partition mirror states are counted in. */
        public enum StateCategory {}

        private MirrorInfo() {}
    }

    private ReplicaStatus() {}
}
