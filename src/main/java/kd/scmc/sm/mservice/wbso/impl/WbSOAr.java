/*
 * Writes receivable base quantity and amount back onto sales order entries. For each entry that
 * has parameters and a material, CalcArWbData gives the new values; the entry fields are
 * overwritten and three flow records carrying the deltas are built. Warning logs then compare the
 * receivable quantity with the entry quantity, and the receivable amount with the tax-inclusive
 * amount.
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

public class WbSOAr extends WbSoService {

	public WbSOAr() {
		// Tags the write-back with the AR bill type kept by the base service.
		wbBillType = "AR";
	}

	@Override
	protected String getSelectFields() {
		List<String> selectors = Arrays.asList("id",  
				"billno", "billentry.id ", "billentry.seq",
				"billentry.material", 
				"billentry.unit", 
				"billentry.unit.precisionaccount",
				"billentry.unit.precision",
				"billentry.baseunit", "billentry.entrysettleorg","billentry.qty",
				"billentry.amountandtax","billentry.joinpriceqty","billentry.basearqty","billentry.aramount","billentry.arjoinamount");
		return String.join(",", selectors);
	}
	
	@Override
	protected List<String> checkParam(List<WbSoParam> list) {
		return defaultParamCheck(list);
	}

	@Override
	protected DynamicObject[] genWbBill(final Map<Long, List<WbSoParam>> entryMap, final DynamicObject[] beforeBills,
			final WriteBackFlowService writeBackFlowService) {
		if (beforeBills == null || entryMap == null) {
			return null;
		}
		for (final DynamicObject bill : beforeBills) {
			String scene = "wbSoAr";
			// Overwritten by each entry's settle org before use, so the flow records carry that
			// entry's org.
			Long settleOrgID = 0L;
			Long billID = (Long) bill.getPkValue();
			String billNumber = bill.getString("billno");
			final DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			for (final DynamicObject entry : entrys) {
				List<WbSoParam> paramMapList = entryMap.get(entry.getPkValue());
				DynamicObject material = entry.getDynamicObject("material");
				// Entries without a material are skipped even if parameters exist for them.
				if (material == null) { 
					continue; 
				}
				DynamicObject unit = entry.getDynamicObject("unit");
				DynamicObject baseunit = entry.getDynamicObject("baseunit");
				DynamicObject entrysettleorg = entry.getDynamicObject("entrysettleorg");
				settleOrgID = entrysettleorg.getLong("id");
				Long entryID = (Long) entry.getPkValue();
				BigDecimal arBaseQty = entry.getBigDecimal("basearqty");
				BigDecimal arAmount = entry.getBigDecimal("aramount");
				BigDecimal arJoinAmount = entry.getBigDecimal("arjoinamount");
				BigDecimal qty = entry.getBigDecimal("qty");
				BigDecimal amountandtax = entry.getBigDecimal("amountandtax");
				if(paramMapList!=null) {
					// Gets the current base receivable quantity and amount; the returned map holds
					// isNeedWB, wbQty and wbAmount.
					Map<String, Object> wbData = CalcArWbData(paramMapList, entrysettleorg, arBaseQty, arAmount);
					// Unboxing isNeedWB means the entry is changed only when it is true.
					if(wbData != null && (Boolean) wbData.get("isNeedWB")) {
						BigDecimal newWbQty = (BigDecimal) wbData.get("wbQty");
						BigDecimal newWbAmount = (BigDecimal) wbData.get("wbAmount");
						//反写数
						entry.set("basearqty", newWbQty);
						// Converts the new base quantity into the entry unit through the
						// material's master record.
						BigDecimal arQty = MaterialHelper.getDesQtyConv((Long) (material.getDynamicObject("masterid")).getPkValue(), baseunit, newWbQty, unit, true);
						entry.set("joinpriceqty", arQty);
						entry.set("aramount", newWbAmount);
						// The joined amount moves by the same delta as the receivable amount:
						// aramount 100 rewritten to 130 turns arjoinamount 150 into 180.
						entry.set("arjoinamount", arJoinAmount.add(newWbAmount.subtract(arAmount)));
						//写流水
						BigDecimal paramBaseQty = newWbQty.subtract(arBaseQty);
						BigDecimal paramQty = MaterialHelper.getDesQtyConv((Long) (material.getDynamicObject("masterid")).getPkValue(), baseunit, paramBaseQty, unit, true);
						//流水，反写计价数量与基本应收数量
						int entrySeq = entry.getInt("seq");
						// Each build repeats every builder setting, so the three records share
						// bill and entry identity and differ only in field and flow.
						writeBackFlowService.setBillSign("sm_salorder").setBillid(billID).setBillNumber(billNumber)
						.setEntrySign("billentry").setBillEntryId(entryID).setField("joinpriceqty")
						.setFlow(paramQty).setBillSeq(entrySeq).setSettleOrgId(settleOrgID)
						.build(scene);
						writeBackFlowService.setBillSign("sm_salorder").setBillid(billID).setBillNumber(billNumber)
						.setEntrySign("billentry").setBillEntryId(entryID).setField("basearqty")
						.setFlow(paramBaseQty).setBillSeq(entrySeq).setSettleOrgId(settleOrgID)
						.build(scene);
						//流水，反写应收金额
						writeBackFlowService.setBillSign("sm_salorder").setBillid(billID).setBillNumber(billNumber)
						.setEntrySign("billentry").setBillEntryId(entryID).setField("aramount")
						.setFlow(newWbAmount.subtract(arAmount)).setBillSeq(entrySeq).setSettleOrgId(settleOrgID)
						.build(scene);
						//记差异日志
						String field1 = ResManager.loadKDString("应收数量", "WbSoService_4", "scmc-sm-mservice", new Object[0]);
						String field2 = ResManager.loadKDString("数量", "WbSoService_5", "scmc-sm-mservice", new Object[0]);
						setWarnLog(bill.getString("billno"),entry.getString("seq"), field1, arQty, field2, qty);
						//记差异日志
						String field3 = ResManager.loadKDString("应收金额", "WbSoService_6", "scmc-sm-mservice", new Object[0]);
						String field4 = ResManager.loadKDString("价税合计", "WbSoService_7", "scmc-sm-mservice", new Object[0]);
						setWarnLog(bill.getString("billno"),entry.getString("seq"), field3, newWbAmount, field4, amountandtax);
					}
				}
			}
		}
		// Returns the same array, with its entries changed in place.
		return beforeBills;
	}

	

}
