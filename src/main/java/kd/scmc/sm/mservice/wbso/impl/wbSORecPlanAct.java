/*
 * Writes received amounts back onto loaded bills. For each bill it adds matched write-back amounts
 * to the header received amount and to each receipt-plan entry. It records a flow for every
 * changed field through WriteBackFlowService and logs allocation data through
 * fillDimAllocateParams. Params arrive in paramMap grouped by entry id: bill-entry lists are
 * consumed first, then receipt-plan lists, then any list whose params name this bill as main bill.
 * Each consumed list is cleared, so paramMap is state shared and mutated across bills and passes.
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

public class wbSORecPlanAct extends WbSoService {

	@Override
	protected String getSelectFields() {
		// Header amounts, bill-entry id, seq and settle org, and the three receipt-plan amounts;
		// genWbBill reads only these, so any field it starts using must be added here.
		List<String> selectors = Arrays.asList("id", "billno", "totalallamount", "receiptamount", "billentry.id",
				"billentry.seq", "recplanentry.r_recamount", "recplanentry.r_remainamount",
				"recplanentry.r_unremainamount", "billentry.entrysettleorg");
		return String.join(",", selectors);
	}

	@Override
	protected List<String> checkParam(List<WbSoParam> params) {
		return defaultParamCheck(params);
	}

	@Override
	protected DynamicObject[] genWbBill(Map<Long, List<WbSoParam>> paramMap, DynamicObject[] beforeBills,
                                        WriteBackFlowService writeBackFlowService) {
		// Null input returns null rather than an empty array; otherwise the same bills are mutated
		// in place and returned.
		if (beforeBills == null || paramMap == null) {
            return null;
        }
		for (DynamicObject bill : beforeBills) {
			BigDecimal totalallamount = bill.getBigDecimal("totalallamount");
			BigDecimal recAmount = bill.getBigDecimal("receiptamount");
			// Kept so the header flow records only the net change; e.g. 100 received before and
			// 150 after gives a flow of 50.
			BigDecimal oldRecAmount = recAmount;
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");// 源单分录
			DynamicObjectCollection amountEntrys = bill.getDynamicObjectCollection("recplanentry");// 收款计划分录
			String scene = "";
			Long settleOrgID = 0L;
			Long billID = (Long) bill.getPkValue();
			String billNumber = bill.getString("billno");
			// Stays 0 when no entry has seq 1 with a settle org; then receipt-plan params match by
			// org only if their settle org id is 0.
			Long firstRowSettleorg = 0L;
			//计算源单分录上的 并记录分摊表日志
			for (DynamicObject entry : entrys) {
				DynamicObject entrysettleorg = entry.getDynamicObject("entrysettleorg");
                if (entry.getInt("seq") == 1 && null != entrysettleorg) {
					firstRowSettleorg = (Long) entrysettleorg.getPkValue();
				}
				List<WbSoParam> paramList = paramMap.get(entry.getPkValue());
				if (paramList == null) {
                    continue;
                }
				// Scene and settle org are overwritten by every matched list, so the header flow
				// uses those of the last list seen.
				scene = paramList.get(0).getScene();
				settleOrgID = paramList.get(0).getSettleOrgID() == null ? 0L : paramList.get(0).getSettleOrgID();
				for (WbSoParam param : paramList) {
					boolean isWithoutSettleRelation = StringUtils.isEmpty(param.getSettleRelation());
					// A param with no settle org id never counts as same org, so it passes only
					// when it has no settle relation.
					boolean isOrgSame = entrysettleorg != null && entrysettleorg.getPkValue().equals(param.getSettleOrgID());
					if (isOrgSame || isWithoutSettleRelation) {
						// wbAmount must be non-null for any param that passes this filter, or add
						// throws.
						recAmount = recAmount.add(param.getWbAmount());
						fillDimAllocateParams(param.getLeafData(), WriteBackEntryKey.BILL_ENTRY, entry.getPkValue(),
								false, false);
					}
				}
				// Clearing keeps these params from being counted again by the later loop over all
				// paramMap values.
				paramList.clear();
			}
			//计算收款计划分录上的 分摊表另外记录日志
			for (DynamicObject entry : amountEntrys) {
				List<WbSoParam> paramList = paramMap.get(entry.getPkValue());
				if (paramList == null) {
                    continue;
                }
				scene = paramList.get(0).getScene();
				settleOrgID = paramList.get(0).getSettleOrgID() == null ? 0L : paramList.get(0).getSettleOrgID();
				BigDecimal recEntryAmount = entry.getBigDecimal("r_recamount");
				BigDecimal remainAmount = entry.getBigDecimal("r_remainamount");
				BigDecimal unRemainAmount = entry.getBigDecimal("r_unremainamount");
				BigDecimal oldRecEntryAmount = recEntryAmount;
				BigDecimal oldRemainAmount = remainAmount;
				BigDecimal oldUnRemainAmount = unRemainAmount;
				for (WbSoParam param : paramList) {
					// Unlike bill entries, a param without a settle relation must also have access
					// type REC to count here.
					boolean isRecWithoutSettleRelation = StringUtils.isEmpty(param.getSettleRelation()) && "REC".equals(param.getAccessType());
					boolean isOrgSame = firstRowSettleorg.equals(param.getSettleOrgID());
					if (isOrgSame || isRecWithoutSettleRelation) {
						recAmount = recAmount.add(param.getWbAmount());
						recEntryAmount = recEntryAmount.add(param.getWbAmount());
						remainAmount = remainAmount.add(param.getWbAmount());
						// Example: received 0, remaining 0 and unremaining 50 with one 20 param
						// become 20, 20 and 30, and the header also rises by 20.
						unRemainAmount = unRemainAmount.subtract(param.getWbAmount());
					}
				}
				entry.set("r_recamount", recEntryAmount);
				entry.set("r_remainamount", remainAmount);
				entry.set("r_unremainamount", unRemainAmount);
				Long entryId = (Long) entry.getPkValue();
				// One flow per field, each the difference from its loaded value, so the example
				// gives flows of +20, +20 and -20.
				writeBackFlowService.setBillSign("sm_salorder").setBillid(billID)
						.setEntrySign("recplanentry").setBillEntryId(entryId).setBillNumber(billNumber)
						.setField("r_recamount").setFlow(recEntryAmount.subtract(oldRecEntryAmount)).setSettleOrgId(settleOrgID)
						.build(scene);
				writeBackFlowService.setBillSign("sm_salorder").setBillid(billID)
						.setEntrySign("recplanentry").setBillEntryId(entryId).setBillNumber(billNumber)
						.setField("r_remainamount").setFlow(remainAmount.subtract(oldRemainAmount)).setSettleOrgId(settleOrgID)
						.build(scene);
				writeBackFlowService.setBillSign("sm_salorder").setBillid(billID)
						.setEntrySign("recplanentry").setBillEntryId(entryId).setBillNumber(billNumber)
						.setField("r_unremainamount").setFlow(unRemainAmount.subtract(oldUnRemainAmount)).setSettleOrgId(settleOrgID)
						.build(scene);
				// Allocation logging repeats the same filter in a second pass, after the flows are
				// built.
				for (WbSoParam param : paramList) {
					boolean isRecWithoutSettleRelation = StringUtils.isEmpty(param.getSettleRelation()) && "REC".equals(param.getAccessType());
					boolean isOrgSame = firstRowSettleorg.equals(param.getSettleOrgID());
					if (isOrgSame || isRecWithoutSettleRelation) {
						fillDimAllocateParams(param.getLeafData(), WriteBackEntryKey.PAY_ENTRY, entry.getPkValue(),
								false, true);
					}
				}
				paramList.clear();
			}
			//计算自回写
			for (List<WbSoParam> params : paramMap.values()) {
				if (CommonUtils.isNull(params)) {
					continue;
				}
				WbSoParam firstParam = params.get(0);
				for (WbSoParam param : params) {
					// Because && binds tighter than ||, a param matches when its receipt main bill
					// is this bill, or when its receivable main bill is this bill and its settle
					// relation is recself.
					if (bill.getPkValue().equals(param.getRecMainBillID())
							|| (bill.getPkValue().equals(param.getArMainBillID()))
							&& "recself".equals(param.getSettleRelation())) {
						// Taken only from a list whose params match this bill.
						scene = firstParam.getScene();
						settleOrgID = firstParam.getSettleOrgID() == null ? 0L : firstParam.getSettleOrgID();
						boolean isRecWithoutSettleRelation = StringUtils.isEmpty(param.getSettleRelation()) && "REC".equals(param.getAccessType());
						boolean isOrgSame = firstRowSettleorg.equals(param.getSettleOrgID());
						if (isOrgSame || isRecWithoutSettleRelation) {
							recAmount = recAmount.add(param.getWbAmount());
						}
					}
				}
			}
			// The header flow has an empty entry sign and uses the scene and org left by the last
			// matched list, or an empty scene and 0 if none matched.
			bill.set("receiptamount", recAmount);
			writeBackFlowService.setBillSign("sm_salorder").setEntrySign("").setBillid(billID).setBillNumber(billNumber)
					.setField("receiptamount").setFlow(recAmount.subtract(oldRecAmount)).setSettleOrgId(settleOrgID).build(scene);
			String field = ResManager.loadKDString("价税合计", "WbSoService_7", "scmc-sm-mservice");
			String field1 = ResManager.loadKDString("已收金额", "WbSoService_11", "scmc-sm-mservice");
			// Passes the new received amount and the price-tax total, with their localized labels,
			// to the warning log.
			setWarnLog(bill.getString("billno"), null, field1, recAmount, field, totalallamount);
		}
		return beforeBills;
	}

}
