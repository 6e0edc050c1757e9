// Small working replacement of the shared supply-chain app's bill status enum.
package kd.mpscmm.msbd.common.enums;

public enum StatusEnum {
    /** Saved, not yet submitted. */
    SAVE("A");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
