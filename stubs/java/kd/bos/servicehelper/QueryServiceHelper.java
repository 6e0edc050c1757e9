/*
 * Stand-in for the host platform's query service: flat rows over the in-memory store, one per stored bill and
 * combination of rows of the entries that the select items or filters name. A row's columns are the select items,
 * named by alias ("a.b as x", "a.b x") or by the whole path; a basedata value reads as its id, 0 when empty.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Paths;
import kd.bos.stub.Selects;
import kd.bos.stub.Store;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
            String orderBys) {
        return query(entity, selectFields, filters, orderBys, -1);
    }

    /** The matching rows, ordered, at most top of them when top is positive. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        LinkedHashMap<String, String> items = Selects.items(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entity, null);
        for (String alias : items.keySet()) {
            rowType.addProperty(new DynamicProperty(alias, "object"));
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Object[] values : rows(entity, items, filters)) {
            DynamicObject row = new DynamicObject(rowType);
            int i = 0;
            for (String alias : items.keySet()) {
                row.set(alias, values[i++]);
            }
            rows.add(row);
        }
        Selects.sort(rows, orderBys);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject row : rows) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            result.add(row);
        }
        return result;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Selects.find(entity, filters, null).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBys, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : Selects.find(entity, filters, orderBys)) {
            if (top > 0 && ids.size() >= top) {
                break;
            }
            ids.add(bill.getPkValue());
        }
        return ids;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBys) {
        LinkedHashMap<String, String> items = Selects.items(selectFields);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : query(entity, selectFields, filters, orderBys)) {
            Object[] values = new Object[items.size()];
            int i = 0;
            for (String alias : items.keySet()) {
                values[i++] = row.get(alias);
            }
            rows.add(values);
        }
        Field[] fields = new Field[items.size()];
        int i = 0;
        for (String alias : items.keySet()) {
            fields[i] = new Field(alias, dataType(rows, i));
            i++;
        }
        return Algo.create(algoKey).createDataSet(rows.iterator(), new RowMeta(fields));
    }

    private static DataType dataType(List<Object[]> rows, int col) {
        // The stub types each column by the first non-null value found in it, so a column that has
        // only nulls, or a query with no rows, is typed StringType.
        for (Object[] row : rows) {
            Object v = row[col];
            if (v instanceof Long) {
                return DataType.LongType;
            } else if (v instanceof Integer) {
                return DataType.IntegerType;
            } else if (v instanceof BigDecimal) {
                return DataType.BigDecimalType;
            } else if (v instanceof Boolean) {
                return DataType.BooleanType;
            } else if (v instanceof Date) {
                return DataType.DateType;
            } else if (v != null) {
                return DataType.StringType;
            }
        }
        return DataType.StringType;
    }

    private static List<Object[]> rows(String entity, LinkedHashMap<String, String> items, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject bill : Store.all(entity)) {
            for (Map<String, DynamicObject> combo : Paths.combinations(bill,
                    Selects.entries(type, items.values(), filters))) {
                if (!Selects.matches(bill, combo, filters)) {
                    continue;
                }
                Object[] values = new Object[items.size()];
                int i = 0;
                for (String path : items.values()) {
                    values[i++] = Paths.value(bill, combo, path);
                }
                rows.add(values);
            }
        }
        return rows;
    }
}
