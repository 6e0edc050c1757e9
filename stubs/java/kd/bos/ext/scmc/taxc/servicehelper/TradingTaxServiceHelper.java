// Small working replacement of the tax app's TradingTaxServiceHelper: reads the stored trading tax
// records of business bills.
package kd.bos.ext.scmc.taxc.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TradingTaxServiceHelper {

    /**
     * The tax records (entity taxEntity, complete with their entries) of the bills of bizEntity
     * whose ids are given (header fields bizbillentity and bizbillid), narrowed to the bill rows
     * billEntryIds (field bizbillentryid) when that is not null. Empty when no id is given.
     */
    public static DynamicObject[] getTradingTaxRecords(String bizEntity, Collection<Object> billIds,
            Collection<Object> billEntryIds, String taxEntity) {
        if (bizEntity == null || taxEntity == null || billIds == null || billIds.isEmpty()) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("bizbillentity", "=", bizEntity).and("bizbillid", "in", toLongs(billIds));
        if (billEntryIds != null) {
            filter = filter.and("bizbillentryid", "in", toLongs(billEntryIds));
        }
        DynamicObject[] heads = BusinessDataServiceHelper.load(taxEntity, "id", filter.toArray(), "id");
        if (heads == null || heads.length == 0) {
            return new DynamicObject[0];
        }
        Object[] ids = new Object[heads.length];
        for (int i = 0; i < heads.length; i++) {
            ids[i] = heads[i].getPkValue();
        }
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(taxEntity));
    }

    private static List<Long> toLongs(Collection<Object> values) {
        List<Long> ids = new ArrayList<>(values.size());
        for (Object v : values) {
            if (v instanceof Number) {
                ids.add(((Number) v).longValue());
            } else if (v != null) {
                ids.add(Long.valueOf(v.toString().trim()));
            }
        }
        return ids;
    }
}
