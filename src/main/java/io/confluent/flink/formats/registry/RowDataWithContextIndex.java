package io.confluent.flink.formats.registry;

import org.apache.flink.table.data.RowData;

/** A row that was read, with the index of the deserialization context that read it. */
public class RowDataWithContextIndex {

    private final RowData rowData;
    private final int contextIndex;

    public RowDataWithContextIndex(RowData rowData, int contextIndex) {
        this.rowData = rowData;
        this.contextIndex = contextIndex;
    }

    public RowData getRowData() {
        return rowData;
    }

    public int getContextIndex() {
        return contextIndex;
    }
}
