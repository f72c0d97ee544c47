package io.confluent.flink.catalog.validation.utils;

/** Small helpers of catalog validation. */
public final class Utils {

    /** The record name without its namespace: "a.b.Rec" gives "Rec". */
    public static String getRecordName(String schemaName) {
        return schemaName.substring(schemaName.lastIndexOf('.') + 1);
    }

    private Utils() {}
}
