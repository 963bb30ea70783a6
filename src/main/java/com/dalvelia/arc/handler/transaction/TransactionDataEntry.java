package com.dalvelia.arc.handler.transaction;

/**
 * common constants for storing values to a transaction cache
 */
public class TransactionDataEntry {
    /**
     * Cache key constant for TransactionData. Its value equals its name.
     */
    public static final String AAAA = "AAAA";
}
