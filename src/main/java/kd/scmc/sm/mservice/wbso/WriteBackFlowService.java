package kd.scmc.sm.mservice.wbso;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 回写流水服务：记录一次回写（doWbExecute 的 try-with-resources）中每个被改写字段的变化量，
 * 关闭时保存为回写流水实体 sm_wbflow 的记录，每行一条。
 * <p>
 * 用法：链式设置本条流水的值后调用 {@link #build(String)} 生成一条流水；
 * 回写失败时调用 {@link #fail()}，关闭时全部流水记为失败。
 */
public class WriteBackFlowService implements AutoCloseable {

    /**
     * 回写流水实体标识
     */
    public static final String ENTITY_WBFLOW = "sm_wbflow";

    // Values of the flow being built. They are cleared by build, so a value not set since the
    // last build stays empty in the next record (header flows set no entry sign, id or seq).
    private String billSign;
    private String entrySign;
    private Long billId;
    private String billNumber;
    private Long billEntryId;
    private Integer billSeq;
    private String field;
    private BigDecimal flow;
    private Long settleOrgId;

    /**
     * 本次回写已生成的流水，关闭时保存
     */
    private final List<DynamicObject> flowRecords = new ArrayList<>(16);
    private boolean failed = false;

    private WriteBackFlowService() {
    }

    /**
     * 创建一次回写使用的流水服务
     */
    public static WriteBackFlowService createInstance() {
        return new WriteBackFlowService();
    }

    /**
     * 核心单据标识，如 sm_salorder
     */
    public WriteBackFlowService setBillSign(String billSign) {
        this.billSign = billSign;
        return this;
    }

    /**
     * 分录标识，如 billentry、recplanentry；表头流水为空
     */
    public WriteBackFlowService setEntrySign(String entrySign) {
        this.entrySign = entrySign;
        return this;
    }

    /**
     * 单据ID
     */
    public WriteBackFlowService setBillid(Long billId) {
        this.billId = billId;
        return this;
    }

    /**
     * 单据编号
     */
    public WriteBackFlowService setBillNumber(String billNumber) {
        this.billNumber = billNumber;
        return this;
    }

    /**
     * 分录行ID
     */
    public WriteBackFlowService setBillEntryId(Long billEntryId) {
        this.billEntryId = billEntryId;
        return this;
    }

    /**
     * 分录行号
     */
    public WriteBackFlowService setBillSeq(Integer billSeq) {
        this.billSeq = billSeq;
        return this;
    }

    /**
     * 被改写的字段标识
     */
    public WriteBackFlowService setField(String field) {
        this.field = field;
        return this;
    }

    /**
     * 字段变化量（改写后减改写前）
     */
    public WriteBackFlowService setFlow(BigDecimal flow) {
        this.flow = flow;
        return this;
    }

    /**
     * 结算组织ID
     */
    public WriteBackFlowService setSettleOrgId(Long settleOrgId) {
        this.settleOrgId = settleOrgId;
        return this;
    }

    /**
     * 以上次 build 之后设置的值生成一条流水，并清空这些值
     *
     * @param scene 回写场景
     */
    public void build(String scene) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY_WBFLOW);
        // An unset (null) value leaves the field at the entity's default ("" / 0).
        record.set("billsign", billSign);
        record.set("entrysign", entrySign);
        record.set("billid", billId);
        record.set("billnumber", billNumber);
        record.set("billentryid", billEntryId);
        record.set("billseq", billSeq);
        record.set("field", field);
        record.set("flow", flow);
        record.set("settleorg", settleOrgId);
        record.set("scene", scene);
        flowRecords.add(record);
        clear();
    }

    /**
     * 标记本次回写失败，关闭时全部流水记为失败
     */
    public void fail() {
        this.failed = true;
    }

    /**
     * 保存本次回写的全部流水，每条按回写是否失败标记成功状态
     */
    @Override
    public void close() {
        if (flowRecords.isEmpty()) {
            return;
        }
        for (DynamicObject record : flowRecords) {
            record.set("success", !failed);
        }
        SaveServiceHelper.save(flowRecords.toArray(new DynamicObject[0]));
        flowRecords.clear();
    }

    private void clear() {
        billSign = null;
        entrySign = null;
        billId = null;
        billNumber = null;
        billEntryId = null;
        billSeq = null;
        field = null;
        flow = null;
        settleOrgId = null;
    }
}
