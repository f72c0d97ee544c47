/*
 * Converts ListClusterLinksRequestData to and from a Jackson JSON object with the keys
 * "linkNames", "includeTopics" and "timeoutMs". All three keys are mandatory. "linkNames" may hold
 * JSON null, which becomes a null list, and write emits NullNode for a null list, so the
 * null/empty distinction survives a round trip.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.MessageUtil;

public class ListClusterLinksRequestDataJsonConverter {
    public static ListClusterLinksRequestData read(JsonNode _node, short _version) {
        ListClusterLinksRequestData _object = new ListClusterLinksRequestData();
        // The key must be present even when its value is null. An absent key throws, while an
        // explicit null is accepted.
        JsonNode _linkNamesNode = _node.get("linkNames");
        if (_linkNamesNode == null) {
            throw new RuntimeException("ListClusterLinksRequestData: unable to locate field 'linkNames', which is mandatory in version " + _version);
        } else {
            // isNull is checked before isArray so that JSON null maps to a null list and not to an
            // error.
            if (_linkNamesNode.isNull()) {
                _object.linkNames = null;
            } else {
                if (!_linkNamesNode.isArray()) {
                    throw new RuntimeException("ListClusterLinksRequestData expected a JSON array, but got " + _node.getNodeType());
                }
                // An empty JSON array gives an empty list, which is distinct from null in the
                // binary form (varint 1 versus 0).
                ArrayList<String> _collection = new ArrayList<>(_linkNamesNode.size());
                _object.linkNames = _collection;
                for (JsonNode _element : _linkNamesNode) {
                    // Every element must be a JSON string; a null or number inside the array
                    // rejects the whole request.
                    if (!_element.isTextual()) {
                        throw new RuntimeException("ListClusterLinksRequestData element expected a string type, but got " + _node.getNodeType());
                    }
                    _collection.add(_element.asText());
                }
            }
        }
        JsonNode _includeTopicsNode = _node.get("includeTopics");
        if (_includeTopicsNode == null) {
            throw new RuntimeException("ListClusterLinksRequestData: unable to locate field 'includeTopics', which is mandatory in version " + _version);
        } else {
            // Only a real JSON boolean is accepted, not the text "true" or a number.
            if (!_includeTopicsNode.isBoolean()) {
                throw new RuntimeException("ListClusterLinksRequestData expected Boolean type, but got " + _node.getNodeType());
            }
            _object.includeTopics = _includeTopicsNode.asBoolean();
        }
        JsonNode _timeoutMsNode = _node.get("timeoutMs");
        if (_timeoutMsNode == null) {
            throw new RuntimeException("ListClusterLinksRequestData: unable to locate field 'timeoutMs', which is mandatory in version " + _version);
        } else {
            // Numeric parsing and range checks are left to MessageUtil.jsonNodeToInt.
            _object.timeoutMs = MessageUtil.jsonNodeToInt(_timeoutMsNode, "ListClusterLinksRequestData");
        }
        return _object;
    }
    public static JsonNode write(ListClusterLinksRequestData _object, short _version, boolean _serializeRecords) {
        ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
        // A null list is written as an explicit JSON null, not by leaving the key out, because
        // read requires the key to be present.
        if (_object.linkNames == null) {
            _node.set("linkNames", NullNode.instance);
        } else {
            ArrayNode _linkNamesArray = new ArrayNode(JsonNodeFactory.instance);
            for (String _element : _object.linkNames) {
                _linkNamesArray.add(new TextNode(_element));
            }
            _node.set("linkNames", _linkNamesArray);
        }
        _node.set("includeTopics", BooleanNode.valueOf(_object.includeTopics));
        _node.set("timeoutMs", new IntNode(_object.timeoutMs));
        return _node;
    }
    /**
     * Convenience overload that passes true for _serializeRecords.
     */
    public static JsonNode write(ListClusterLinksRequestData _object, short _version) {
        return write(_object, _version, true);
    }
}
