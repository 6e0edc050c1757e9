/*
 * Writes received and pre-received amounts from incoming parameters back onto sales orders. For
 * each loaded bill, genWbBill adds parameter amounts into running totals of prereceiptamount and
 * receiptamount. The amounts come from parameters matched to order rows, to receipt-plan rows and
 * to the bill header itself. It also updates the plan rows' received, remaining and unreceived
 * fields, and emits one flow record per changed field holding the new value minus the old.
 * Parameter lists in paramMap are keyed by row or plan-row id and are cleared once consumed.
 * needUpdateTax opts in for the preClaimConfirm scene.
 */
package kd.scmc.sm.mservice.wbso.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.sm.mservice.wbso.WbSoService;
import kd.scmc.sm.mservice.wbso.WriteBackFlowService;
import kd.scmc.sm.mservice.wbso.pojo.WbSoParam;
import kd.scmc.sm.mservice.wbso.pojo.WriteBackEntryKey;
import kd.scmc.sm.util.CommonUtils;

/**
 * 预收写单服务接口实现
 */
public class WbSOPreRec extends WbSoService {

    /**
     * 获取对应归属单据查询字段
     */

    @Override
    protected String getSelectFields() {
        // Includes the receipt-plan fields and the row settle org that genWbBill reads and writes,
        // joined into one comma-separated selector.
        List<String> selectors = Arrays.asList(
               "id","billno","totalallamount","prereceiptamount","receiptamount","billentry.id","billentry.seq",
                "recplanentry.r_recamount","recplanentry.r_remainamount","recplanentry.r_unremainamount"
                ,"billentry.entrysettleorg");
        return String.join(",", selectors);
    }

    @Override
    protected List<String> checkParam(List<WbSoParam> params) {
        return defaultParamCheck(params);
    }

    @Override
    protected DynamicObject[] genWbBill(Map<Long, List<WbSoParam>> paramMap, DynamicObject[] beforeBills, WriteBackFlowService writeBackFlowService) {
        // With either input missing, nothing is read or written and null is returned instead of
        // the array.
        if (beforeBills == null || paramMap == null) {
            return null;
        }
        for (DynamicObject bill : beforeBills) {
            BigDecimal totalallamount=bill.getBigDecimal("totalallamount");
            BigDecimal preRecAmount = bill.getBigDecimal("prereceiptamount");
            BigDecimal recAmount = bill.getBigDecimal("receiptamount");
            // Starting values are kept so the flows written at the end carry only the change made
            // in this call.
            BigDecimal oldPreRecAmount = preRecAmount;
            BigDecimal oldRecAmount = recAmount;
            //分录 billentry
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            //收款计划
            DynamicObjectCollection amountEntrys = bill.getDynamicObjectCollection("recplanentry");
            // scene and settleOrgID are overwritten by each matched parameter list, so the header
            // flows use whichever list was seen last. They stay empty and 0 when nothing matched.
            String scene = "";
            Long settleOrgID = 0L;
            Long billID = (Long) bill.getPkValue();
            String billNumber = bill.getString("billno");
            // Settle org of the row with seq 1. Plan-row and header parameters are matched against
            // it, and it stays 0 when that row has no settle org.
            Long firstRowSettleorg=0L;//首行开票方
            for (DynamicObject entry : entrys) {
                DynamicObject entrysettleorg = entry.getDynamicObject("entrysettleorg");
                if(entry.getInt("seq") ==1 && entrysettleorg!=null) {
                    firstRowSettleorg = (Long) entrysettleorg.getPkValue();
                }
                // paramMap is keyed by row id, so a row without a list receives no writeback.
                List<WbSoParam> paramList = paramMap.get(entry.getPkValue());
                if (paramList == null) {
                    continue;
                }
                scene = paramList.get(0).getScene();
                settleOrgID = paramList.get(0).getSettleOrgID() == null ? 0L : paramList.get(0).getSettleOrgID();
                for (WbSoParam param : paramList) {
                    //无结算关系的
                    boolean isWithoutSettleRelation=StringUtils.isEmpty(param.getSettleRelation());
                    // 分录结算组织 = 参数结算组织
                    boolean isOrgSame=entrysettleorg!=null && entrysettleorg.getPkValue().equals(param.getSettleOrgID());
                    // A parameter counts when the row's settle org equals its settle org, or when
                    // it has no settle relation at all. For example, a row settled by org 5 takes
                    // a param for org 5 or one with an empty relation, but skips a param for org 7
                    // that names a relation.
                    if(!isOrgSame && !isWithoutSettleRelation){
                        continue;
                    }
                    // Each counted amount raises the pre-received and received totals by the same
                    // figure.
                    preRecAmount = preRecAmount.add(param.getWbAmount());
                    recAmount = recAmount.add(param.getWbAmount());
                    //回写维度分类
                    fillDimAllocateParams(param.getLeafData(), WriteBackEntryKey.BILL_ENTRY, entry.getPkValue(), true, false);
                }
                // Clearing empties the list inside paramMap, which is shared by every bill in this
                // call, so the header pass below cannot add these amounts a second time.
                paramList.clear();
            }
            //收款计划
            for (DynamicObject entry : amountEntrys) {
                List<WbSoParam> paramList = paramMap.get(entry.getPkValue());
                if (paramList == null) {
                    continue;
                }
                BigDecimal recEntryAmount=entry.getBigDecimal("r_recamount");
                BigDecimal remainAmount=entry.getBigDecimal("r_remainamount");
                BigDecimal unRemainAmount=entry.getBigDecimal("r_unremainamount");
                BigDecimal oldRecEntryAmount=recEntryAmount;
                BigDecimal oldRemainAmount=remainAmount;
                BigDecimal oldUnRemainAmount=unRemainAmount;
                for (WbSoParam param : paramList) {
                    // Plan rows use a narrower fallback than order rows: a param without settle
                    // relation counts only if its access type is REC. Otherwise its org must equal
                    // the first-row settle org.
                    boolean isRecWithoutSettleRelation=StringUtils.isEmpty(param.getSettleRelation()) && "REC".equals(param.getAccessType());
                    // 首行结算组织 = 参数结算组织
                    boolean isOrgSame=firstRowSettleorg.equals(param.getSettleOrgID());
                    if(!isOrgSame && !isRecWithoutSettleRelation){
                        continue;
                    }
                    preRecAmount = preRecAmount.add(param.getWbAmount());
                    recAmount = recAmount.add(param.getWbAmount());
                    // 修改已收金额
                    recEntryAmount = recEntryAmount.add(param.getWbAmount());
                    // 修改剩余应收
                    remainAmount = remainAmount.add(param.getWbAmount());
                    // 修改未收金额
                    unRemainAmount = unRemainAmount.subtract(param.getWbAmount());
                }
                //累加后回写
                entry.set("r_recamount", recEntryAmount);
                // Trace: received 100, remaining 60 and unreceived 80, with counted params of 30
                // and 20, become 150, 110 and 30.
                entry.set("r_remainamount", remainAmount);
                entry.set("r_unremainamount", unRemainAmount);
                scene =  paramList.get(0).getScene();
                settleOrgID = paramList.get(0).getSettleOrgID() == null ? 0L : paramList.get(0).getSettleOrgID();
                Long entryId=(Long) entry.getPkValue();
                // Each flow carries new minus old, so the example above writes +50, +50 and -50. A
                // plan row whose params were all skipped still writes zero flows.
                writeBackFlowService.setBillSign("sm_salorder")
                        .setEntrySign("recplanentry")
                        .setBillEntryId(entryId)
                        .setBillid(billID)
                        .setBillNumber(billNumber)
                        .setField("r_recamount")
                        .setFlow(recEntryAmount.subtract(oldRecEntryAmount))
                        .setSettleOrgId(settleOrgID)
                        .build(scene);
                writeBackFlowService.setBillSign("sm_salorder")
                        .setEntrySign("recplanentry")
                        .setBillEntryId(entryId)
                        .setBillid(billID)
                        .setBillNumber(billNumber)
                        .setField("r_remainamount")
                        .setFlow(remainAmount.subtract(oldRemainAmount))
                        .setSettleOrgId(settleOrgID)
                        .build(scene);
                writeBackFlowService.setBillSign("sm_salorder")
                        .setBillid(billID)
                        .setEntrySign("recplanentry")
                        .setBillEntryId(entryId)
                        .setBillNumber(billNumber)
                        .setField("r_unremainamount")
                        .setFlow(unRemainAmount.subtract(oldUnRemainAmount))
                        .setSettleOrgId(settleOrgID)
                        .build(scene);
                // 新增维度分配信息(写单信息)
                for (WbSoParam param : paramList) {
                    // Same match test as the accumulation loop, so dimension allocation is
                    // recorded only for parameters whose amounts were added.
                    boolean isRecWithoutSettleRelation=StringUtils.isEmpty(param.getSettleRelation()) && "REC".equals(param.getAccessType());
                    // 首行结算组织 = 参数结算组织
                    boolean isOrgSame=firstRowSettleorg.equals(param.getSettleOrgID());
                    if(!isOrgSame && !isRecWithoutSettleRelation){
                        continue;
                    }
                    fillDimAllocateParams(param.getLeafData(), WriteBackEntryKey.PAY_ENTRY, entry.getPkValue(), true, true);
                }
                paramList.clear();
            }
            //表头关联单据
            for (List<WbSoParam> params : paramMap.values()) {
                if(CommonUtils.isNull(params)){
                    continue;
                }
                WbSoParam firstParam = params.get(0);

                for (WbSoParam param : params) {
                    if(!bill.getPkValue().equals(param.getRecMainBillID()) && !(bill.getPkValue().equals(param.getArMainBillID()) && "recself".equals(param.getSettleRelation()))){
                        continue;
                    }
                    // Scene and settle org are taken only from a list whose params match this
                    // bill, even when the org check below skips them.
                    scene=firstParam.getScene();
                    settleOrgID=firstParam.getSettleOrgID()==null?0L:firstParam.getSettleOrgID();
                    boolean isRecWithoutSettleRelation=StringUtils.isEmpty(param.getSettleRelation()) && "REC".equals(param.getAccessType());
                    // 首行结算组织 = 参数结算组织
                    boolean isOrgSame=firstRowSettleorg.equals(param.getSettleOrgID());
                    if(!isOrgSame && !isRecWithoutSettleRelation){
                        continue;
                    }
                    // Header-linked amounts change the two header totals but no plan row.
                    preRecAmount = preRecAmount.add(param.getWbAmount());
                    recAmount = recAmount.add(param.getWbAmount());
                }
            }
            // Totals go back onto the bill object, then two header flows record their deltas with
            // the last scene and settle org found.
            bill.set("prereceiptamount", preRecAmount);
            bill.set("receiptamount", recAmount);
            writeBackFlowService.setBillSign("sm_salorder").setBillid(billID).setBillNumber(billNumber).setField("prereceiptamount").setFlow(preRecAmount.subtract(oldPreRecAmount)).setSettleOrgId(settleOrgID).build(scene);
            writeBackFlowService.setBillSign("sm_salorder").setBillid(billID).setBillNumber(billNumber).setField("receiptamount").setFlow(recAmount.subtract(oldRecAmount)).setSettleOrgId(settleOrgID).build(scene);
            String field = ResManager.loadKDString("价税合计", "WbSoService_7", "scmc-sm-mservice");
            String field2 = ResManager.loadKDString("已预收金额", "WbSoService_10", "scmc-sm-mservice");
            // setWarnLog gets the bill number, the loaded labels, each new total and the price-tax
            // total, with no row seq since these are header amounts.
            setWarnLog(bill.getString("billno"), null, field2, preRecAmount, field, totalallamount);
            String field3 = ResManager.loadKDString("已收金额", "WbSoService_11", "scmc-sm-mservice");
            setWarnLog(bill.getString("billno"), null, field3, recAmount, field, totalallamount);
        }
        // The same array is returned, now carrying the modified values.
        return beforeBills;
    }

    /**
     * 是否需要更新开票的核销相关信息，预收认领确认场景下需要
     */
    @Override
    protected boolean needUpdateTax(WbSoParam param) {
        // In the preClaimConfirm scene the tax writeoff info is always updated; other scenes defer
        // to the base rule.
        if ("preClaimConfirm".equals(param.getScene())) {
            return true;
        } else {
            return super.needUpdateTax(param);
        }
    }
}
