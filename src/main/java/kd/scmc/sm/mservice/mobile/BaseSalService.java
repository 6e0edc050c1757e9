package kd.scmc.sm.mservice.mobile;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;

/**
 * 移动端销售单据服务基类：值改变、增行、删行及值改变日志
 * <p>
 * The mobile client sends the whole bill with its new values already on it; subclasses add the
 * follow-up changes of their own bill type.
 */
public abstract class BaseSalService {

    private static final String ENTRY = "billentry";

    /**
     * 值改变处理
     *
     * @param dataEntity   单据（已带新值）
     * @param changeFields 改变的字段，每项含 field，分录字段另含 entryId
     * @return 单据
     */
    public DynamicObject propChanged(DynamicObject dataEntity, List<Map<String, Object>> changeFields) {
        // The base has no follow-up changes: the new values are already on the bill.
        return dataEntity;
    }

    /**
     * 增行：在每个位置插入一个新的分录行，之后按顺序重排行号（从1开始）
     * <p>
     * Positions are applied in ascending order, so each new row ends at the position given: rows
     * [a, b, c] with positions [1, 3] give [a, new, b, new, c]. A position past the end appends;
     * null and negative positions are ignored.
     *
     * @param bill      单据
     * @param entity    分录标识，如 billentry
     * @param indexList 新行位置（从0开始）
     * @return 单据
     */
    public DynamicObject addRow(DynamicObject bill, String entity, List<Long> indexList) {
        if (bill == null || indexList == null || indexList.isEmpty()) {
            return bill;
        }
        DynamicObjectCollection rows = getEntryRows(bill, entity);
        for (Long index : sortedIndexes(indexList)) {
            DynamicObject row = rows.addNew();
            int position = (int) Math.min(index, rows.size() - 1L);
            if (position != rows.size() - 1) {
                rows.remove(rows.size() - 1);
                rows.add(position, row);
            }
        }
        resetSeq(rows);
        return bill;
    }

    /**
     * 删行：删除这些位置上的分录行，之后按顺序重排行号（从1开始）
     * <p>
     * Positions refer to the rows as they were before the call; positions out of range are
     * ignored.
     *
     * @param bill      单据
     * @param entity    分录标识，如 billentry
     * @param indexList 待删行位置（从0开始）
     * @return 单据
     */
    public DynamicObject deleteRow(DynamicObject bill, String entity, List<Long> indexList) {
        if (bill == null || indexList == null || indexList.isEmpty()) {
            return bill;
        }
        DynamicObjectCollection rows = getEntryRows(bill, entity);
        List<Long> indexes = sortedIndexes(indexList);
        // Highest first, so removing one row does not shift the rows still to be removed.
        Collections.reverse(indexes);
        for (Long index : indexes) {
            if (index < rows.size()) {
                rows.remove(index.intValue());
            }
        }
        resetSeq(rows);
        return bill;
    }

    /**
     * 获取分录日志：行号、物料编码、数量、基本数量
     * <p>
     * For example "第1行，物料编码为M001，数量为10，基本数量为10". There is no closing period, so
     * subclasses can append their own fields.
     *
     * @param dataEntity 分录行
     * @return 分录日志
     */
    public String getEntryLogMsg(DynamicObject dataEntity) {
        String seq = String.valueOf(dataEntity.getInt("seq"));
        String materialNumber = getMaterialNumber(dataEntity);
        String qty = getQtyText(dataEntity, "qty");
        String baseQty = getQtyText(dataEntity, "baseqty");
        String logStr = ResManager.loadKDString("第%1$s行，物料编码为%2$s，数量为%3$s，基本数量为%4$s",
            "BaseSalService_0", "scmc-sm-mservice");
        return String.format(logStr, seq, materialNumber, qty, baseQty);
    }

    /**
     * 记录值改变日志：阶段、单据编号、改变的字段及每个分录行的 {@link #getEntryLogMsg(DynamicObject)}
     *
     * @param log          日志
     * @param dataEntity   单据
     * @param changeFields 改变的字段
     * @param stage        阶段，如 before、after
     */
    protected void doPropChangeLog(Log log, DynamicObject dataEntity, List<Map<String, Object>> changeFields,
        String stage) {
        if (log == null || dataEntity == null) {
            return;
        }
        String billNo = dataEntity.containsProperty("billno") ? dataEntity.getString("billno") : "";
        StringBuilder entryMsg = new StringBuilder();
        if (dataEntity.containsProperty(ENTRY)) {
            for (DynamicObject row : dataEntity.getDynamicObjectCollection(ENTRY)) {
                entryMsg.append(getEntryLogMsg(row)).append("；");
            }
        }
        String logStr = ResManager.loadKDString("移动端值改变[%1$s]，单据编号：%2$s，改变字段：%3$s，分录：%4$s",
            "BaseSalService_1", "scmc-sm-mservice");
        log.info(String.format(logStr, stage, billNo, changeFields, entryMsg));
    }

    private DynamicObjectCollection getEntryRows(DynamicObject bill, String entity) {
        if (entity == null || !bill.containsProperty(entity)
            || !(bill.get(entity) instanceof DynamicObjectCollection)) {
            String msg = ResManager.loadKDString("单据不存在分录“%1$s”。", "BaseSalService_2", "scmc-sm-mservice");
            throw new KDBizException(String.format(msg, entity));
        }
        return bill.getDynamicObjectCollection(entity);
    }

    /**
     * Distinct, non-negative positions in ascending order; null is ignored.
     */
    private static List<Long> sortedIndexes(List<Long> indexList) {
        TreeSet<Long> indexes = new TreeSet<>();
        // Read as numbers, so a client sending Integer positions works as well.
        for (Object index : (List<?>) indexList) {
            if (index instanceof Number && ((Number) index).longValue() >= 0) {
                indexes.add(((Number) index).longValue());
            }
        }
        return new ArrayList<>(indexes);
    }

    private static void resetSeq(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    /**
     * The material's own number, or that of its master material when the row refers to sales
     * material info.
     */
    private static String getMaterialNumber(DynamicObject row) {
        if (!row.containsProperty("material")) {
            return "";
        }
        DynamicObject material = row.getDynamicObject("material");
        if (material == null) {
            return "";
        }
        if (material.containsProperty("number")) {
            return material.getString("number");
        }
        if (material.containsProperty("masterid")) {
            DynamicObject master = material.getDynamicObject("masterid");
            if (master != null && master.containsProperty("number")) {
                return master.getString("number");
            }
        }
        return "";
    }

    private static String getQtyText(DynamicObject row, String field) {
        if (!row.containsProperty(field)) {
            return "";
        }
        BigDecimal qty = row.getBigDecimal(field);
        return qty == null ? "0" : qty.toPlainString();
    }
}
