/*
 * Writes confirmed quantity and confirmed amount from confirmation parameters back onto
 * sales-order rows, with writeback type CFM and a fixed scene. For each order row that has a
 * material and a parameter list, the inherited CalcArWbData works out the new base quantity and
 * amount. The row's confirmbaseqty and confirmamount are replaced, and confirmqty is derived in
 * the row's unit through MaterialHelper. Three flows then record the changes. Rows without
 * material or parameters are left untouched and produce no flows.
 */
package kd.scmc.sm.mservice.wbso.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.msbd.business.helper.MaterialHelper;
import kd.scmc.sm.mservice.wbso.WbSoService;
import kd.scmc.sm.mservice.wbso.WriteBackFlowService;
import kd.scmc.sm.mservice.wbso.pojo.WbSoParam;

/**
 * 自定义回写-回写销售订单（通过确认单维度）
 **/
public class WbSORevCfm extends WbSoService {

    public WbSORevCfm() {
        // Writeback type CFM, stored in the inherited wbBillType field.
        this.wbBillType = "CFM";
    }

    @Override
    protected String getSelectFields() {
        // Material, unit and base unit are loaded for the quantity conversion. qty and
        // amountandtax are loaded as the reference values passed to setWarnLog.
        List<String> selectors = Arrays.asList(
                "id", "billno", "billentry.id", "billentry.seq","billentry.material", "billentry.unit","billentry.baseunit", "billentry.unit.precisionaccount", "billentry.unit.precision", "billentry.entrysettleorg"
                ,"billentry.qty"
                ,"billentry.amountandtax"
                ,"billentry.confirmqty"
                ,"billentry.confirmbaseqty","billentry.confirmamount");
        return String.join(",", selectors);
    }

    @Override
    protected List<String> checkParam(List<WbSoParam> params) {
        return defaultParamCheck(params);
    }

    @Override
    protected DynamicObject[] genWbBill(Map<Long, List<WbSoParam>> entryMap, DynamicObject[] beforeBills, WriteBackFlowService writeBackFlowService) {
        if (beforeBills == null || entryMap == null) {
            return null;
        }
        for (DynamicObject bill : beforeBills) {
            // Every flow of this class uses this fixed scene. settleOrgID carries over from row to
            // row within a bill.
            String scene = "wbSoRevCfm";
            Long settleOrgID = 0L;
            Long billID = (Long) bill.getPkValue();
            String billNumber = bill.getString("billno");
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entrys) {
                List<WbSoParam> paramMapList = entryMap.get(entry.getPkValue());
                DynamicObject material = entry.getDynamicObject("material");
                // Rows without material are skipped before parameters are used, since the unit
                // conversion below needs the material's master id.
                if(material == null) {
                    continue;
                }
                DynamicObject unit = entry.getDynamicObject("unit");
                DynamicObject baseunit = entry.getDynamicObject("baseunit");
                DynamicObject entrysettleorg = entry.getDynamicObject("entrysettleorg");
                // Current confirmed values, used both as input to CalcArWbData and as the old
                // values the flows subtract.
                BigDecimal cfmBaseQty = entry.getBigDecimal("confirmbaseqty");
                BigDecimal cfmAmount = entry.getBigDecimal("confirmamount");
                BigDecimal qty = entry.getBigDecimal("qty");
                BigDecimal amountandtax = entry.getBigDecimal("amountandtax");
                if (paramMapList != null) {
                    // 通过计算这一次回冲/回写后的金额、数量，再跟原来的金额、数量相减获取回写流水的金额、数量
                    Map<String,Object> wbData = CalcArWbData(paramMapList,entrysettleorg,cfmBaseQty,cfmAmount);
                    // The result is used only when non-null and its isNeedWB entry is true. wbQty
                    // and wbAmount are the new totals, not increments.
                    if(wbData != null && (boolean)wbData.get("isNeedWB")){
                        BigDecimal wbQty = (BigDecimal) wbData.get("wbQty");
                        BigDecimal wbAmount = (BigDecimal) wbData.get("wbAmount");
                        entry.set("confirmbaseqty", wbQty);
                        // Confirmed quantity in the row unit is converted from the new base
                        // quantity using the material's master id.
                        BigDecimal cfmQty = MaterialHelper.getDesQtyConv((Long)material.getDynamicObject("masterid").getPkValue(), baseunit, wbQty, unit, true);
                        entry.set("confirmqty", cfmQty);
                        entry.set("confirmamount", wbAmount);
                        Long entryId=(Long) entry.getPkValue();
                        int entrySeq = entry.getInt("seq");// 行号
                        // Settle org for the flows comes from the row itself, not from the
                        // parameters.
                        settleOrgID=entrysettleorg.getLong("id");
                        // Base-unit flow: confirmed base qty 10 with a new total of 15 writes +5.
                        writeBackFlowService.setBillSign("sm_salorder")
                                .setEntrySign("billentry")
                                .setBillid(billID)
                                .setBillEntryId(entryId)
                                .setBillNumber(billNumber)
                                .setField("confirmbaseqty")
                                .setFlow(wbQty.subtract(cfmBaseQty))
                                .setSettleOrgId(settleOrgID)
                                .setBillSeq(entrySeq)
                                .build(scene);
                        // The unit-quantity flow converts the base delta directly, e.g. the +5
                        // above, instead of subtracting an old confirmqty.
                        BigDecimal paramQty = MaterialHelper.getDesQtyConv((Long)material.getDynamicObject("masterid").getPkValue(), baseunit, wbQty.subtract(cfmBaseQty), unit, true);
                        writeBackFlowService.setBillSign("sm_salorder")
                                .setEntrySign("billentry")
                                .setBillEntryId(entryId)
                                .setBillid(billID)
                                .setBillNumber(billNumber)
                                .setField("confirmqty")
                                .setFlow(paramQty)
                                .setSettleOrgId(settleOrgID)
                                .setBillSeq(entrySeq)
                                .build(scene);
                        // Amount flow is the new confirmed amount minus the amount read before the
                        // update.
                        writeBackFlowService.setBillSign("sm_salorder")
                                .setEntrySign("billentry")
                                .setBillEntryId(entryId)
                                .setBillid(billID)
                                .setBillNumber(billNumber)
                                .setField("confirmamount")
                                .setFlow(wbAmount.subtract(cfmAmount))
                                .setSettleOrgId(settleOrgID)
                                .setBillSeq(entrySeq)
                                .build(scene);
                        String field1 = ResManager.loadKDString("已确认数量", "WbSoService_8", "scmc-sm-mservice", new Object[0]);
                        String field2 = ResManager.loadKDString("数量", "WbSoService_5", "scmc-sm-mservice", new Object[0]);
                        // Warning inputs pair the new confirmed qty with the row qty, and the new
                        // confirmed amount with the row price-tax total, tagged by row seq.
                        setWarnLog(bill.getString("billno"), entry.getString("seq"),field1, cfmQty, field2, qty);
                        String field3 = ResManager.loadKDString("已确认金额", "WbSoService_9", "scmc-sm-mservice", new Object[0]);
                        String field4 = ResManager.loadKDString("价税合计", "WbSoService_7", "scmc-sm-mservice", new Object[0]);
                        setWarnLog(bill.getString("billno"), entry.getString("seq"), field3, wbAmount, field4, amountandtax);
                    }
                }
            }
        }
        // The same array is returned, with the confirmed fields of matched rows replaced.
        return beforeBills;
    }

}
