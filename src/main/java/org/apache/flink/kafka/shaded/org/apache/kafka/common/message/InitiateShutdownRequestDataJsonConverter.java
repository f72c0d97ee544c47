/*
 * Converts InitiateShutdownRequestData, which has the single long field brokerEpoch, to and from a
 * Jackson JSON object. read throws if "brokerEpoch" is absent, and write always emits it as a
 * LongNode.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.MessageUtil;

public class InitiateShutdownRequestDataJsonConverter {
    public static InitiateShutdownRequestData read(JsonNode _node, short _version) {
        InitiateShutdownRequestData _object = new InitiateShutdownRequestData();
        JsonNode _brokerEpochNode = _node.get("brokerEpoch");
        if (_brokerEpochNode == null) {
            throw new RuntimeException("InitiateShutdownRequestData: unable to locate field 'brokerEpoch', which is mandatory in version " + _version);
        } else {
            // The value is parsed as a long through MessageUtil.jsonNodeToLong. This keeps epochs
            // beyond the int range; for example, 5000000000 would not fit an IntNode.
            _object.brokerEpoch = MessageUtil.jsonNodeToLong(_brokerEpochNode, "InitiateShutdownRequestData");
        }
        return _object;
    }
    public static JsonNode write(InitiateShutdownRequestData _object, short _version, boolean _serializeRecords) {
        ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
        // LongNode keeps the full 64-bit value, so read and write round-trip without narrowing.
        _node.set("brokerEpoch", new LongNode(_object.brokerEpoch));
        return _node;
    }
    /**
     * Convenience overload that passes true for _serializeRecords.
     */
    public static JsonNode write(InitiateShutdownRequestData _object, short _version) {
        return write(_object, _version, true);
    }
}
