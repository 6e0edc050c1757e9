/*
 * Writes received amounts onto sales-order receipt-plan rows and the order header, for parameters
 * keyed by plan-row id. Unlike WbSOPreRec, every parameter on a matched plan row counts, with no
 * settle-org test, and neither order rows nor header-linked parameters are examined. Each plan row
 * gets an r_recamount flow, and the header gets prereceiptamount and receiptamount flows, each
 * holding the new value minus the old.
 */
package kd.scmc.sm.mservice.wbso.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scmc.sm.mservice.wbso.WbSoService;
import kd.scmc.sm.mservice.wbso.WriteBackFlowService;
import kd.scmc.sm.mservice.wbso.pojo.WbSoParam;
import kd.scmc.sm.mservice.wbso.pojo.WriteBackEntryKey;

public class WbSOPreRecAct extends WbSoService {

    public WbSOPreRecAct() {
        // Writeback type REC, kept in the inherited wbBillType field.
        this.wbBillType="REC";
    }

    /**
     * 获取对应归属单据查询字段
     */

    @Override
    protected String getSelectFields() {
        // Only the received field of plan rows is loaded, since it is the only plan field this
        // class changes.
        List<String> selectors = Arrays.asList(
                "id","billno","totalallamount","prereceiptamount","receiptamount","billentry.id","billentry.seq"
                ,"recplanentry.r_recamount");
        return String.join(",", selectors);
    }

    @Override
    protected List<String> checkParam(List<WbSoParam> params) {
        return defaultParamCheck(params);
    }

    @Override
    protected DynamicObject[] genWbBill(Map<Long, List<WbSoParam>> paramMap, DynamicObject[] beforeBills, WriteBackFlowService writeBackFlowService) {
        if (beforeBills == null || paramMap == null) {
            return null;
        }
        for (DynamicObject bill : beforeBills) {
            BigDecimal totalallamount=bill.getBigDecimal("totalallamount");
            BigDecimal preRecAmount = bill.getBigDecimal("prereceiptamount");
            BigDecimal recAmount = bill.getBigDecimal("receiptamount");
            BigDecimal oldPreRecAmount = preRecAmount;
            BigDecimal oldRecAmount = recAmount;
            // Only receipt-plan rows are walked; order rows are not looked at here.
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("recplanentry");
            String scene = "";
            Long settleOrgID = 0L;
            Long billID = (Long) bill.getPkValue();
            String billNumber = bill.getString("billno");
            for (DynamicObject entry : entrys) {
                List<WbSoParam> paramList = paramMap.get(entry.getPkValue());
                BigDecimal recEntryAmount = entry.getBigDecimal("r_recamount");
                // Kept so the flow below holds just this call's change.
                BigDecimal oldRecEntryAmount=recEntryAmount;
                if (paramList != null) {
                    // Scene and settle org come from the first parameter of the last plan row that
                    // had a list, and are reused for the header flows. A null org becomes 0.
                    scene = paramList.get(0).getScene();
                    settleOrgID = paramList.get(0).getSettleOrgID() == null ? 0L : paramList.get(0).getSettleOrgID();
                    for (WbSoParam param : paramList) {
                        // Every parameter counts. Params of 40 and 10 on a row at 100 leave it at
                        // 150 and raise both header totals by 50.
                        preRecAmount = preRecAmount.add(param.getWbAmount());
                        recAmount = recAmount.add(param.getWbAmount());
                        // 修改已收金额
                        recEntryAmount = recEntryAmount.add(param.getWbAmount());
                    }
                    // 新增维度分配信息(写单信息)
                    for (WbSoParam param : paramList) {
                        // Zero or null amounts get no dimension allocation record, though their
                        // row is still processed.
                        if(param.getWbAmount()!=null && BigDecimal.ZERO.compareTo(param.getWbAmount())!=0){
                            fillDimAllocateParams(param.getLeafData(), WriteBackEntryKey.PAY_ENTRY, entry.getPkValue(), true, true);
                        }
                    }
                }
                // The set and flow run for every plan row, including rows without parameters,
                // whose flow is then zero.
                entry.set("r_recamount", recEntryAmount);
                writeBackFlowService.setBillSign("sm_salorder")
                        .setEntrySign("recplanentry")
                        .setBillEntryId((Long) entry.getPkValue())
                        .setBillid(billID)
                        .setBillNumber(billNumber)
                        .setField("r_recamount")
                        .setFlow(recEntryAmount.subtract(oldRecEntryAmount))
                        .setSettleOrgId(settleOrgID)
                        .build(scene);
            }
            bill.set("prereceiptamount", preRecAmount);
            bill.set("receiptamount", recAmount);
            // Header flows use the scene and settle org of the last matched row, or an empty scene
            // and 0 if no row matched.
            writeBackFlowService.setBillSign("sm_salorder").setBillid(billID).setBillNumber(billNumber).setField("prereceiptamount").setFlow(preRecAmount.subtract(oldPreRecAmount)).setSettleOrgId(settleOrgID).build(scene);
            writeBackFlowService.setBillSign("sm_salorder").setBillid(billID).setBillNumber(billNumber).setField("receiptamount").setFlow(recAmount.subtract(oldRecAmount)).setSettleOrgId(settleOrgID).build(scene);
            String field = ResManager.loadKDString("价税合计", "WbSoService_7", "scmc-sm-mservice");
            String field2 = ResManager.loadKDString("已预收金额", "WbSoService_10", "scmc-sm-mservice");
            // As in WbSOPreRec, setWarnLog gets header labels and totals without a row seq.
            setWarnLog(bill.getString("billno"), null, field2, preRecAmount, field, totalallamount);
            String field3 = ResManager.loadKDString("已收金额", "WbSoService_11", "scmc-sm-mservice");
            setWarnLog(bill.getString("billno"), null, field3, recAmount, field, totalallamount);
        }
        return beforeBills;
    }
}
