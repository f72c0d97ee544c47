/*
 * Plain stand-in for the Kafka broker host's ApiKeys, which has the fork's REVERSE_CONNECTION API.
 * It holds only the keys and members that the reverse-connection code and the served request and
 * response classes it uses call.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol;

public enum ApiKeys {
    API_VERSIONS(18, 0, 4),
    REVERSE_CONNECTION(10012, 0, 0);

    public final short id;
    private final short oldestVersion;
    private final short latestVersion;

    ApiKeys(int id, int oldestVersion, int latestVersion) {
        this.id = (short) id;
        this.oldestVersion = (short) oldestVersion;
        this.latestVersion = (short) latestVersion;
    }

    public short oldestVersion() {
        return oldestVersion;
    }

    public short latestVersion(boolean enableUnstableLastVersion) {
        return latestVersion;
    }

    public boolean isVersionSupported(short apiVersion) {
        return apiVersion >= oldestVersion && apiVersion <= latestVersion;
    }
}
