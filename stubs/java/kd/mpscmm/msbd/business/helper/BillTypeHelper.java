// Small working replacement of the shared supply-chain app's BillTypeHelper: the bill types
// (bos_billtype) of a form.
package kd.mpscmm.msbd.business.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillTypeHelper {

    /** The bill types whose billformid is formId, by id, in number order. */
    public static Map<Object, DynamicObject> getBillTypesByEntity(String formId) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        if (formId == null || formId.isEmpty()) {
            return result;
        }
        DynamicObject[] billTypes = BusinessDataServiceHelper.load("bos_billtype",
                "id,number,name,isdefault,billformid",
                new QFilter("billformid", "=", formId).toArray(), "number");
        if (billTypes != null) {
            for (DynamicObject billType : billTypes) {
                result.put(billType.getPkValue(), billType);
            }
        }
        return result;
    }
}
