package org.apache.flink.kafka.shaded.org.apache.kafka.common.security.authenticator;

import java.util.Locale;

/**
 * SASL configuration options at Kafka are intended for external and internal use. Options
 * that are not intended as public API's are defined here.
 */
public class SaslInternalConfigs {

    /**
     * SASL negotiated property key for the credential lifetime in milliseconds.
     */
    public static final String CREDENTIAL_LIFETIME_MS_SASL_NEGOTIATED_PROPERTY_KEY = "CREDENTIAL.LIFETIME.MS";

    // Private sasl property key is reserved for internal use
    public static final String LOGICAL_CLUSTER_ID_SASL_PROPERTY_KEY = "__confluent_logical_cluster_id";

    public static final String CLIENT_LOGICAL_CLUSTER_ID_SASL_PROPERTY_KEY = "__confluent_client_logical_cluster_id";

    // Private sasl property key is reserved for internal use
    public static final String TRAFFIC_NETWORK_ID_SASL_PROPERTY_KEY = "__confluent_traffic_network_id";

    // Private sasl property key is reserved for internal use
    public static final String CCLOUD_TRAFFIC_TYPE_SASL_PROPERTY_KEY = "__confluent_ccloud_traffic_type";

    // Private sasl property key is reserved for internal use
    public static final String ORGANIZATION_ID_SASL_PROPERTY_KEY = "__confluent_cloud_organization_id";

    // Private sasl property key is reserved for internal use
    // values: [0:NOT-SET, 1:PUBLIC, 2:PRIVATE]
    public static final String TRAFFIC_NETWORK_TYPE_SASL_PROPERTY_KEY = "__confluent_traffic_network_type";

    // value: [true: this channel has ssl peer certificate; false: otherwise]
    public static final String HAS_SSL_PEER_CERTIFICATE_SASL_PROPERTY_KEY = "__confluent_has_ssl_peer_certificate";
    /**
     * The numeric codes match the 0/1/2 values listed for the traffic network type property.
     */
    public enum NetworkType {
        NOT_SET(0),
        PUBLIC(1),
        PRIVATE(2);

        private short value;

        private NetworkType(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }

        /**
         * Matches enum names ignoring case. Null or unknown text gives NOT_SET, not an exception.
         */
        public static NetworkType fromString(String text) {
            for (NetworkType networkType : NetworkType.values()) {
                if (networkType.name().equalsIgnoreCase(text)) {
                    return networkType;
                }
            }
            return NetworkType.NOT_SET;
        }

        /**
         * Null, empty or unrecognised connection types give NOT_SET.
         */
        public static NetworkType fromConnectionType(String connectionType) {
            if (connectionType == null || connectionType.isEmpty()) {
                return NOT_SET;
            }

            // Locale.ROOT keeps the upper-casing independent of the default locale, so case labels
            // match on every platform.
            switch (connectionType.toUpperCase(Locale.ROOT)) {
                case "PUBLIC":
                    return PUBLIC;
                case "VPC_PEERING":
                // All of these are private connection kinds and map to PRIVATE.
                case "PRIVATE_LINK":
                case "TRANSIT_GATEWAY":
                case "PRIVATE_NETWORK_INTERFACE":
                    return PRIVATE;
                default:
                    return NOT_SET;
            }
        }

        /**
         * Codes outside 0 to 2 give NOT_SET.
         */
        public static NetworkType fromShort(short x) {
            switch(x) {
                case 0:
                    return NOT_SET;
                case 1:
                    return PUBLIC;
                case 2:
                    return PRIVATE;
                default:
                    return NOT_SET;
            }
        }
    }

    private SaslInternalConfigs() {
        // Empty constructor to prevent instantiation
    }
}
