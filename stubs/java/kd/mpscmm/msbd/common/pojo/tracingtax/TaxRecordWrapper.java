// Small working replacement of the shared supply-chain app's TaxRecordWrapper: a trading tax record
// and whether it was changed and so must be saved.
package kd.mpscmm.msbd.common.pojo.tracingtax;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxRecordWrapper {

    private final DynamicObject taxRecord;
    private boolean dirty;

    public TaxRecordWrapper(DynamicObject taxRecord) {
        this.taxRecord = taxRecord;
    }

    public DynamicObject getTaxRecord() {
        return taxRecord;
    }

    public void markDirty() {
        this.dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }
}
