// Small working replacement of the tax app's RefConfigHelper: whether tracing from one bill to
// another is set up (a stored taxc_tracingsetting record).
package kd.bos.ext.scmc.taxc.servicehelper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RefConfigHelper {

    /** True when a tracing setting with that source bill and target bill is stored. */
    public static boolean isExistTracingBillNote(String sourceBill, String targetBill) {
        if (sourceBill == null || targetBill == null) {
            return false;
        }
        QFilter filter = new QFilter("sourcebill", "=", sourceBill).and("targetbill", "=", targetBill);
        return QueryServiceHelper.exists("taxc_tracingsetting", filter.toArray());
    }
}
