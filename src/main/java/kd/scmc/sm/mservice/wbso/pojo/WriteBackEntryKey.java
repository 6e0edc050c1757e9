/*
 * Pairs each entry collection named in allocation logs with its id key; the write-back passes
 * BILL_ENTRY for bill entries and PAY_ENTRY for receipt-plan entries.
 */
package kd.scmc.sm.mservice.wbso.pojo;

public enum WriteBackEntryKey {
    BILL_ENTRY("billentry", "billentryid"),
    PAY_ENTRY("recplanentry", "recplanentryid");


    private final String entryKey;
    private final String entryIdKey;

    WriteBackEntryKey(String entryKey, String entryIdKey) {
        this.entryKey = entryKey;
        this.entryIdKey = entryIdKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public String getEntryIdKey() {
        return entryIdKey;
    }

}
