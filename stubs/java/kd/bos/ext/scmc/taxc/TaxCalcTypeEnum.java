// Small working replacement of the tax app's tax calculation type enum (the value stored in a
// trading tax entry's taxcalctype is the constant's name).
package kd.bos.ext.scmc.taxc;

public enum TaxCalcTypeEnum {
    /** Tax calculated in advance, on an advance payment. */
    adv
}
