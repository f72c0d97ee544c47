/*
 * Holds the ListClusterLinks request (an optional list of link names, a flag to include topics,
 * and a timeout) and encodes it in the compact, tagged-field binary format. read decodes the
 * fields in schema order, and write encodes them in that same order. addSize must run before write
 * because it converts each name through the MessageContext and caches the bytes in the
 * ObjectSerializationCache, and write then takes the bytes back from that cache. Versions 0 to 5
 * all share one schema, so the version argument never changes the wire layout. Tagged fields are
 * never interpreted; any that arrive are kept as raw fields so they can be written back out.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.message;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.ApiMessage;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.EntityType;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.MessageContext;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.MessageSizeAccumulator;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.MessageUtil;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.ObjectSerializationCache;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.Readable;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.Writable;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.types.CompactArrayOf;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.types.Field;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.types.RawTaggedField;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.types.RawTaggedFieldWriter;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.types.Schema;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.types.Type;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.utils.ByteUtils;

public class ListClusterLinksRequestData implements ApiMessage {
    /**
     * A null list is a distinct state from an empty list. It is written as varint 0, and the
     * schema text defines it as "list all cluster links".
     */
    List<String> linkNames;
    boolean includeTopics;
    int timeoutMs;
    /**
     * Tagged fields that this class does not recognise are kept as raw bytes. The list stays null
     * until one is read or unknownTaggedFields() is called.
     */
    private List<RawTaggedField> _unknownTaggedFields;
    /**
     * Field order here matches the order read, write and addSize process the bytes: link_names,
     * include_topics, timeout_ms, then the tagged-field section, which declares no known tags.
     */
    public static final Schema SCHEMA_0 =
            new Schema(
                    new Field("link_names", CompactArrayOf.nullable(Type.COMPACT_STRING), "Names of the cluster links to include in the response, otherwise if null, then all cluster links are listed."),
                    new Field("include_topics", Type.BOOLEAN, "Whether to include the topics that are linked for the cluster link."),
                    new Field("timeout_ms", Type.INT32, "The time, in milliseconds, to allow for request completion."),
                    Field.TaggedFieldsSection.of(
                    )
            );

    /**
     * Each later version is an alias of the one before, so SCHEMAS holds the same instance six
     * times.
     */
    public static final Schema SCHEMA_1 = SCHEMA_0;

    public static final Schema SCHEMA_2 = SCHEMA_1;

    public static final Schema SCHEMA_3 = SCHEMA_2;

    public static final Schema SCHEMA_4 = SCHEMA_3;

    public static final Schema SCHEMA_5 = SCHEMA_4;

    /**
     * Indexed by version number, so SCHEMAS[v] is the schema for version v, from 0 through
     * HIGHEST_SUPPORTED_VERSION.
     */
    public static final Schema[] SCHEMAS = new Schema[] {
        SCHEMA_0,
        SCHEMA_1,
        SCHEMA_2,
        SCHEMA_3,
        SCHEMA_4,
        SCHEMA_5
    };

    public static final short LOWEST_SUPPORTED_VERSION = 0;
    public static final short HIGHEST_SUPPORTED_VERSION = 5;

    /**
     * Decodes straight from _readable, so the reader's position advances past this message.
     */
    public ListClusterLinksRequestData(Readable _readable, short _version, MessageContext _context) {
        read(_readable, _version, _context);
    }

    /**
     * Defaults are a null link list, which means all links, together with false and 0.
     */
    public ListClusterLinksRequestData() {
        this.linkNames = null;
        this.includeTopics = false;
        this.timeoutMs = 0;
    }

    @Override
    public short apiKey() {
        return 10003;
    }

    @Override
    public short lowestSupportedVersion() {
        return LOWEST_SUPPORTED_VERSION;
    }

    @Override
    public short highestSupportedVersion() {
        return HIGHEST_SUPPORTED_VERSION;
    }

    @Override
    public final void read(Readable _readable, short _version, MessageContext _context) {
        {
            int arrayLength;
            // The compact array length is stored as count + 1, so a stored 0 decodes to -1, which
            // means null. For example, a stored 3 means two names follow.
            arrayLength = _readable.readUnsignedVarint() - 1;
            if (arrayLength < 0) {
                this.linkNames = null;
            } else {
                // Each element takes at least one byte, so a count larger than the remaining bytes
                // cannot be valid. It is rejected before the list is allocated.
                if (arrayLength > _readable.remaining()) {
                    throw new RuntimeException("Tried to allocate a collection of size " + arrayLength + ", but there are only " + _readable.remaining() + " bytes remaining.");
                }
                ArrayList<String> newCollection = new ArrayList<>(arrayLength);
                for (int i = 0; i < arrayLength; i++) {
                    int length;
                    // The string length also uses the +1 encoding. A null element (stored 0) is
                    // refused, because the list may be null but its names may not.
                    length = _readable.readUnsignedVarint() - 1;
                    if (length < 0) {
                        throw new RuntimeException("non-nullable field linkNames element was serialized as null");
                    } else if (length > 0x7fff) {
                        throw new RuntimeException("string field linkNames element had invalid length " + length);
                    } else {
                        // Each decoded name passes through _context.read with EntityType.LINK_NAME
                        // before it is stored.
                        newCollection.add(_context.read(EntityType.LINK_NAME, _readable.readString(length)));
                    }
                }
                this.linkNames = newCollection;
            }
        }
        // Any non-zero byte reads as true; write only ever emits 0 or 1.
        this.includeTopics = (_readable.readByte()) != 0;
        this.timeoutMs = _readable.readInt();
        // Resets this field so that a reused object does not keep tags from an earlier read.
        this._unknownTaggedFields = null;
        int _numTaggedFields = _readable.readUnsignedVarint();
        for (int _i = 0; _i < _numTaggedFields; _i++) {
            int _tag = _readable.readUnsignedVarint();
            int _size = _readable.readUnsignedVarint();
            // No tag is known in any version, so every tag falls through to default and is stored
            // raw using its declared size.
            switch (_tag) {
                default:
                    this._unknownTaggedFields = _readable.readUnknownTaggedField(this._unknownTaggedFields, _tag, _size);
                    break;
            }
        }
    }

    @Override
    public void write(Writable _writable, ObjectSerializationCache _cache, short _version, MessageContext _context) {
        // Every length written here must agree with the sizes addSize computed for the same object
        // and context.
        int _numTaggedFields = 0;
        if (linkNames == null) {
            _writable.writeUnsignedVarint(0);
        } else {
            _writable.writeUnsignedVarint(linkNames.size() + 1);
            for (String linkNamesElement : linkNames) {
                // These bytes come from the cache that addSize filled for the same string, and
                // write adds no length check of its own.
                byte[] _stringBytes = _cache.getSerializedValue(linkNamesElement);
                _writable.writeUnsignedVarint(_stringBytes.length + 1);
                _writable.writeByteArray(_stringBytes);
            }
        }
        _writable.writeByte(includeTopics ? (byte) 1 : (byte) 0);
        _writable.writeInt(timeoutMs);
        // Raw tags kept from read are written back after their count, so tags this class does not
        // know survive a decode–encode round trip.
        RawTaggedFieldWriter _rawWriter = RawTaggedFieldWriter.forFields(_unknownTaggedFields);
        _numTaggedFields += _rawWriter.numFields();
        _writable.writeUnsignedVarint(_numTaggedFields);
        _rawWriter.writeRawTags(_writable, Integer.MAX_VALUE);
    }

    @Override
    public void addSize(MessageSizeAccumulator _size, ObjectSerializationCache _cache, short _version, MessageContext _context) {
        int _numTaggedFields = 0;
        if (linkNames == null) {
            // A null list is a single varint 0, which takes one byte.
            _size.addBytes(1);
        } else {
            _size.addBytes(ByteUtils.sizeOfUnsignedVarint(linkNames.size() + 1));
            for (String linkNamesElement : linkNames) {
                // The name is converted through _context.write for LINK_NAME before encoding, so
                // the size reflects the converted text and not the raw field value.
                byte[] _stringBytes = _context.write(EntityType.LINK_NAME, linkNamesElement).getBytes(StandardCharsets.UTF_8);
                // Applies the same 32767-byte limit that read enforces, so an over-long name fails
                // here, before any bytes are written.
                if (_stringBytes.length > 0x7fff) {
                    throw new RuntimeException("'linkNamesElement' field is too long to be serialized");
                }
                // Stores the UTF-8 bytes under the original string so that write reuses them
                // without encoding again.
                _cache.cacheSerializedValue(linkNamesElement, _stringBytes);
                _size.addBytes(_stringBytes.length + ByteUtils.sizeOfUnsignedVarint(_stringBytes.length + 1));
            }
        }
        // One byte for the boolean and four for the int32 timeout.
        _size.addBytes(1);
        _size.addBytes(4);
        if (_unknownTaggedFields != null) {
            _numTaggedFields += _unknownTaggedFields.size();
            for (RawTaggedField _field : _unknownTaggedFields) {
                _size.addBytes(ByteUtils.sizeOfUnsignedVarint(_field.tag()));
                _size.addBytes(ByteUtils.sizeOfUnsignedVarint(_field.size()));
                _size.addBytes(_field.size());
            }
        }
        // The tag count is always written, even when it is zero, so it adds at least one byte.
        _size.addBytes(ByteUtils.sizeOfUnsignedVarint(_numTaggedFields));
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test also returns false for null.
        if (!(obj instanceof ListClusterLinksRequestData)) return false;
        ListClusterLinksRequestData other = (ListClusterLinksRequestData) obj;
        if (this.linkNames == null) {
            if (other.linkNames != null) return false;
        } else {
            // List equality compares the names in order, so the same names in a different order
            // are not equal.
            if (!this.linkNames.equals(other.linkNames)) return false;
        }
        if (includeTopics != other.includeTopics) return false;
        if (timeoutMs != other.timeoutMs) return false;
        // Unknown tagged fields take part in equality but not in hashCode, which only weakens
        // hashing and keeps the two consistent.
        return MessageUtil.compareRawTaggedFields(_unknownTaggedFields, other._unknownTaggedFields);
    }

    @Override
    public int hashCode() {
        int hashCode = 0;
        hashCode = 31 * hashCode + (linkNames == null ? 0 : linkNames.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        hashCode = 31 * hashCode + (includeTopics ? 1231 : 1237);
        hashCode = 31 * hashCode + timeoutMs;
        return hashCode;
    }

    @Override
    public ListClusterLinksRequestData duplicate() {
        ListClusterLinksRequestData _duplicate = new ListClusterLinksRequestData();
        if (linkNames == null) {
            _duplicate.linkNames = null;
        } else {
            ArrayList<String> newLinkNames = new ArrayList<>(linkNames.size());
            for (String _element : linkNames) {
                newLinkNames.add(_element);
            }
            _duplicate.linkNames = newLinkNames;
        }
        _duplicate.includeTopics = includeTopics;
        _duplicate.timeoutMs = timeoutMs;
        return _duplicate;
    }

    @Override
    public String toString() {
        return "ListClusterLinksRequestData("
            + "linkNames=" + ((linkNames == null) ? "null" : MessageUtil.deepToString(linkNames.iterator()))
            + ", includeTopics=" + (includeTopics ? "true" : "false")
            + ", timeoutMs=" + timeoutMs
            + ")";
    }

    public List<String> linkNames() {
        return this.linkNames;
    }

    public boolean includeTopics() {
        return this.includeTopics;
    }

    public int timeoutMs() {
        return this.timeoutMs;
    }

    @Override
    public List<RawTaggedField> unknownTaggedFields() {
        // Creates an empty list on first access so callers can add tags to it; equality still
        // treats this list and the null left by read through compareRawTaggedFields.
        if (_unknownTaggedFields == null) {
            _unknownTaggedFields = new ArrayList<>(0);
        }
        return _unknownTaggedFields;
    }

    /**
     * Stores the caller's list as given; a null argument selects "all links".
     */
    public ListClusterLinksRequestData setLinkNames(List<String> v) {
        this.linkNames = v;
        return this;
    }

    public ListClusterLinksRequestData setIncludeTopics(boolean v) {
        this.includeTopics = v;
        return this;
    }

    public ListClusterLinksRequestData setTimeoutMs(int v) {
        this.timeoutMs = v;
        return this;
    }
}
