/*
 * Converts InitiateReverseConnectionsRequestData, and its list of EntryData items, between the
 * message object and a Jackson JSON tree. read walks the top-level object field by field and hands
 * each element of the "entries" array to the nested EntryDataJsonConverter.read. write builds the
 * same shape in the opposite direction and delegates each entry to EntryDataJsonConverter.write.
 * Every field is mandatory, so a missing key or a node of the wrong JSON type throws a
 * RuntimeException and no partial object is returned. The version is passed through to the nested
 * converter and appears in error text, but it does not change which fields are read or written.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.Uuid;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.MessageUtil;

public class InitiateReverseConnectionsRequestDataJsonConverter {
    /**
     * Builds a fresh object from _node by looking up six keys in a fixed order; the first missing
     * or mistyped key stops the parse with a RuntimeException.
     */
    public static InitiateReverseConnectionsRequestData read(JsonNode _node, short _version) {
        InitiateReverseConnectionsRequestData _object = new InitiateReverseConnectionsRequestData();
        JsonNode _clusterLinkIdNode = _node.get("clusterLinkId");
        // A null from get means the key is absent. This is separate from a JSON null value, which
        // reaches the type check below and is rejected there because it is not textual.
        if (_clusterLinkIdNode == null) {
            throw new RuntimeException("InitiateReverseConnectionsRequestData: unable to locate field 'clusterLinkId', which is mandatory in version " + _version);
        } else {
            if (!_clusterLinkIdNode.isTextual()) {
                throw new RuntimeException("InitiateReverseConnectionsRequestData expected a JSON string type, but got " + _node.getNodeType());
            }
            // Uuid.fromString parses the text that write produces with Uuid.toString, so a written
            // tree reads back to an equal id.
            _object.clusterLinkId = Uuid.fromString(_clusterLinkIdNode.asText());
        }
        JsonNode _sourceClusterIdNode = _node.get("sourceClusterId");
        if (_sourceClusterIdNode == null) {
            throw new RuntimeException("InitiateReverseConnectionsRequestData: unable to locate field 'sourceClusterId', which is mandatory in version " + _version);
        } else {
            if (!_sourceClusterIdNode.isTextual()) {
                throw new RuntimeException("InitiateReverseConnectionsRequestData expected a string type, but got " + _node.getNodeType());
            }
            _object.sourceClusterId = _sourceClusterIdNode.asText();
        }
        JsonNode _targetClusterIdNode = _node.get("targetClusterId");
        if (_targetClusterIdNode == null) {
            throw new RuntimeException("InitiateReverseConnectionsRequestData: unable to locate field 'targetClusterId', which is mandatory in version " + _version);
        } else {
            if (!_targetClusterIdNode.isTextual()) {
                throw new RuntimeException("InitiateReverseConnectionsRequestData expected a string type, but got " + _node.getNodeType());
            }
            _object.targetClusterId = _targetClusterIdNode.asText();
        }
        JsonNode _forwardToBrokerNode = _node.get("forwardToBroker");
        if (_forwardToBrokerNode == null) {
            throw new RuntimeException("InitiateReverseConnectionsRequestData: unable to locate field 'forwardToBroker', which is mandatory in version " + _version);
        } else {
            // Only a real JSON boolean is accepted here; a string such as "true" fails the
            // isBoolean check.
            if (!_forwardToBrokerNode.isBoolean()) {
                throw new RuntimeException("InitiateReverseConnectionsRequestData expected Boolean type, but got " + _node.getNodeType());
            }
            _object.forwardToBroker = _forwardToBrokerNode.asBoolean();
        }
        JsonNode _timeoutMsNode = _node.get("timeoutMs");
        if (_timeoutMsNode == null) {
            throw new RuntimeException("InitiateReverseConnectionsRequestData: unable to locate field 'timeoutMs', which is mandatory in version " + _version);
        } else {
            // Number handling, including range checks, is left to MessageUtil.jsonNodeToInt, and
            // the class name is passed along for its error text.
            _object.timeoutMs = MessageUtil.jsonNodeToInt(_timeoutMsNode, "InitiateReverseConnectionsRequestData");
        }
        JsonNode _entriesNode = _node.get("entries");
        if (_entriesNode == null) {
            throw new RuntimeException("InitiateReverseConnectionsRequestData: unable to locate field 'entries', which is mandatory in version " + _version);
        } else {
            // An array is required. An empty array is accepted and gives an empty entries list,
            // not null.
            if (!_entriesNode.isArray()) {
                throw new RuntimeException("InitiateReverseConnectionsRequestData expected a JSON array, but got " + _node.getNodeType());
            }
            // The list is sized from the JSON array and attached to the object before it is
            // filled; if any element throws, the whole read fails anyway.
            ArrayList<InitiateReverseConnectionsRequestData.EntryData> _collection = new ArrayList<>(_entriesNode.size());
            _object.entries = _collection;
            for (JsonNode _element : _entriesNode) {
                // Elements are read in array order with the same version, so entry order is kept.
                _collection.add(EntryDataJsonConverter.read(_element, _version));
            }
        }
        return _object;
    }
    /**
     * Emits the keys in the same order read expects them. This does not matter to a JSON object,
     * but it keeps the output predictable.
     */
    public static JsonNode write(InitiateReverseConnectionsRequestData _object, short _version, boolean _serializeRecords) {
        ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
        // clusterLinkId, sourceClusterId, targetClusterId and entries are dereferenced or wrapped
        // directly, so each must be set before calling write.
        _node.set("clusterLinkId", new TextNode(_object.clusterLinkId.toString()));
        _node.set("sourceClusterId", new TextNode(_object.sourceClusterId));
        _node.set("targetClusterId", new TextNode(_object.targetClusterId));
        _node.set("forwardToBroker", BooleanNode.valueOf(_object.forwardToBroker));
        _node.set("timeoutMs", new IntNode(_object.timeoutMs));
        // Each entry becomes a nested JSON object through EntryDataJsonConverter.write, and
        // _serializeRecords is passed through to it.
        ArrayNode _entriesArray = new ArrayNode(JsonNodeFactory.instance);
        for (InitiateReverseConnectionsRequestData.EntryData _element : _object.entries) {
            _entriesArray.add(EntryDataJsonConverter.write(_element, _version, _serializeRecords));
        }
        _node.set("entries", _entriesArray);
        return _node;
    }
    /**
     * Convenience overload that passes true for _serializeRecords.
     */
    public static JsonNode write(InitiateReverseConnectionsRequestData _object, short _version) {
        return write(_object, _version, true);
    }
    /**
     * Converts a single EntryData, which holds three int ids, to and from a flat JSON object.
     */
    public static class EntryDataJsonConverter {
        /**
         * All three ids are mandatory. Each missing key throws with the "EntryData" prefix, and
         * numeric parsing goes through MessageUtil.jsonNodeToInt.
         */
        public static InitiateReverseConnectionsRequestData.EntryData read(JsonNode _node, short _version) {
            InitiateReverseConnectionsRequestData.EntryData _object = new InitiateReverseConnectionsRequestData.EntryData();
            JsonNode _initiateRequestIdNode = _node.get("initiateRequestId");
            if (_initiateRequestIdNode == null) {
                throw new RuntimeException("EntryData: unable to locate field 'initiateRequestId', which is mandatory in version " + _version);
            } else {
                _object.initiateRequestId = MessageUtil.jsonNodeToInt(_initiateRequestIdNode, "EntryData");
            }
            JsonNode _sourceBrokerIdNode = _node.get("sourceBrokerId");
            if (_sourceBrokerIdNode == null) {
                throw new RuntimeException("EntryData: unable to locate field 'sourceBrokerId', which is mandatory in version " + _version);
            } else {
                _object.sourceBrokerId = MessageUtil.jsonNodeToInt(_sourceBrokerIdNode, "EntryData");
            }
            JsonNode _targetBrokerIdNode = _node.get("targetBrokerId");
            if (_targetBrokerIdNode == null) {
                throw new RuntimeException("EntryData: unable to locate field 'targetBrokerId', which is mandatory in version " + _version);
            } else {
                _object.targetBrokerId = MessageUtil.jsonNodeToInt(_targetBrokerIdNode, "EntryData");
            }
            return _object;
        }
        /**
         * Writes the three ids as IntNode values. For example, ids 7, 1 and 2 give
         * {"initiateRequestId":7,"sourceBrokerId":1,"targetBrokerId":2}.
         */
        public static JsonNode write(InitiateReverseConnectionsRequestData.EntryData _object, short _version, boolean _serializeRecords) {
            ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
            _node.set("initiateRequestId", new IntNode(_object.initiateRequestId));
            _node.set("sourceBrokerId", new IntNode(_object.sourceBrokerId));
            _node.set("targetBrokerId", new IntNode(_object.targetBrokerId));
            return _node;
        }
        public static JsonNode write(InitiateReverseConnectionsRequestData.EntryData _object, short _version) {
            return write(_object, _version, true);
        }
    }
}
