package io.confluent.flink.catalog.validation.utils;

/** Feature flags of the catalog that table derivations are handed; none is read yet. */
public final class TableFeatureFlags {}
