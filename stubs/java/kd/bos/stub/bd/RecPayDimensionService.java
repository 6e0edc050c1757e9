// Small working replacement of the base-data app's receivable/payable dimension service, reached
// through DispatchServiceHelper.invokeBizService("bd", "sbd", "RecPayDimensionService", ...): reads
// the stored dimension definitions (bd_recpaydimension).
package kd.bos.stub.bd;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RecPayDimensionService {

    /** Entity of the dimension definitions. */
    public static final String DIMENSION_ENTITY = "bd_recpaydimension";
    /** Entry mapping a dimension field to the bill's material entry field path. */
    public static final String MAT_ENTRY = "matentry";
    /** Entry mapping a dimension field to the bill's receipt-plan entry field path. */
    public static final String PR_ENTRY = "prentry";

    public RecPayDimensionService() {
    }

    /**
     * For each stored dimension among dimIds: {"matentry": {dimension field: bill field path},
     * "prentry": {dimension field: bill field path}} from the rows of its two entries whose
     * billentity is the given entity (a row with an empty billentity holds for every bill, unless a row
     * naming the entity maps the same dimension field). A path names the
     * entry and the field, e.g. "billentry.material". Dimensions not stored are left out.
     */
    public Map<Long, Map<String, Object>> batchGetDimFieldMappings(String entity, Set<Long> dimIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        if (dimIds == null || dimIds.isEmpty()) {
            return result;
        }
        String fields = "id," + MAT_ENTRY + ".billentity," + MAT_ENTRY + ".dimfield," + MAT_ENTRY + ".fieldpath,"
                + PR_ENTRY + ".billentity," + PR_ENTRY + ".dimfield," + PR_ENTRY + ".fieldpath";
        DynamicObject[] dims = BusinessDataServiceHelper.load(DIMENSION_ENTITY, fields,
                new QFilter("id", "in", dimIds).toArray());
        if (dims == null) {
            return result;
        }
        for (DynamicObject dim : dims) {
            Map<String, Object> mapping = new HashMap<>(2);
            mapping.put(MAT_ENTRY, fieldMap(dim, MAT_ENTRY, entity));
            mapping.put(PR_ENTRY, fieldMap(dim, PR_ENTRY, entity));
            result.put(((Number) dim.getPkValue()).longValue(), mapping);
        }
        return result;
    }

    private static Map<String, String> fieldMap(DynamicObject dim, String entryKey, String entity) {
        Map<String, String> map = new LinkedHashMap<>();
        for (DynamicObject row : dim.getDynamicObjectCollection(entryKey)) {
            String billEntity = row.getString("billentity");
            String dimField = row.getString("dimfield");
            String path = row.getString("fieldpath");
            if (dimField == null || dimField.isEmpty() || path == null || path.isEmpty()) {
                continue;
            }
            if (billEntity != null && billEntity.equals(entity)) {
                map.put(dimField, path);
            } else if ((billEntity == null || billEntity.isEmpty()) && !map.containsKey(dimField)) {
                // A row for every bill yields to a row naming this bill.
                map.put(dimField, path);
            }
        }
        return map;
    }
}
