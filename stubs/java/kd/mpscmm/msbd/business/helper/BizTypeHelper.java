// Small working replacement of the shared supply-chain app's BizTypeHelper: the biz types a bill
// type allows (from its parameter records) and the line types of a biz type (bd_biztype).
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizTypeHelper {

    /**
     * The ids of the biz types allowed by the parameter records (entity paramEntity: billtype and
     * an entry biztypeentry of biztype) of that bill type, in entry order, each once; empty when the
     * bill type doesn't belong to formId or has no parameter record.
     */
    public static List<Long> getAllBizTypes(String formId, Long billTypeId, String paramEntity) {
        List<Long> result = new ArrayList<>();
        if (billTypeId == null || paramEntity == null) {
            return result;
        }
        if (formId != null && !formId.isEmpty()) {
            DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache(billTypeId, "bos_billtype");
            if (billType == null || !formId.equals(billType.getString("billformid"))) {
                return result;
            }
        }
        DynamicObject[] params = BusinessDataServiceHelper.load(paramEntity,
                "id,billtype,biztypeentry.biztype", new QFilter("billtype", "=", billTypeId).toArray());
        if (params == null) {
            return result;
        }
        for (DynamicObject param : params) {
            for (DynamicObject row : param.getDynamicObjectCollection("biztypeentry")) {
                long bizTypeId = row.getLong("biztype_id");
                if (bizTypeId != 0L && !result.contains(bizTypeId)) {
                    result.add(bizTypeId);
                }
            }
        }
        return result;
    }

    /** The ids of the biz type's line types (its linetypeentry rows, then its default one if not among them). */
    public static List<Long> getAllLineTypes(Long bizTypeId) {
        List<Long> result = new ArrayList<>();
        DynamicObject bizType = loadBizType(bizTypeId);
        if (bizType == null) {
            return result;
        }
        for (DynamicObject row : bizType.getDynamicObjectCollection("linetypeentry")) {
            long lineTypeId = row.getLong("linetype_id");
            if (lineTypeId != 0L && !result.contains(lineTypeId)) {
                result.add(lineTypeId);
            }
        }
        long defaultId = bizType.getLong("defaultlinetype_id");
        if (defaultId != 0L && !result.contains(defaultId)) {
            result.add(defaultId);
        }
        return result;
    }

    /** The biz type's default line type (bd_linetype), or null. */
    public static DynamicObject getDefaultLineTypeObject(Long bizTypeId) {
        DynamicObject bizType = loadBizType(bizTypeId);
        if (bizType == null) {
            return null;
        }
        long defaultId = bizType.getLong("defaultlinetype_id");
        if (defaultId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(defaultId, "bd_linetype");
    }

    private static DynamicObject loadBizType(Long bizTypeId) {
        if (bizTypeId == null || bizTypeId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(bizTypeId, "bd_biztype");
    }
}
