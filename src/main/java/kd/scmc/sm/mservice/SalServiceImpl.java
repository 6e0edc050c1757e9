/*
 * Writes receipt amounts from (pre)receipt bills back onto sales orders ("sm_salorder") and
 * expands kit structures for order or return-apply lines. wbPrePaidAmount and wbPaidAmount share
 * one shape: collect order ids from the parameter maps, load those orders, check every loaded
 * order against every map, add the matching amounts in memory, then save all loaded orders in a
 * single save call. Prepaid write-back either raises order-level receipt totals or, through
 * setAmount, raises a receipt plan row and the order's prereceipt total. expandKitStructure
 * validates each request map, hands expansion to KitSalesHelper and returns the results as JSON
 * keyed by line id.
 */
package kd.scmc.sm.mservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.pojo.KitStructureResultInfo;

public class SalServiceImpl implements SalService {

	private static final Log log = LogFactory.getLog(SalServiceImpl.class);

	@Override
	public boolean wbPrePaidAmount(List<Map<String, Object>> list) {

		// Lists of 300 or more maps are still processed but are not logged, which keeps log lines
		// bounded. A null or empty list returns false before anything is loaded.
		if (list != null && list.size() > 0) {
			if (list.size() < 300) {
				log.info("(预)收款单反写销售订单接口参数:-->" + list);
			}
		} else {
			log.info("(预)收款单反写销售订单接口参数为空。");
			return false;
		}

		List<Long> ids = new ArrayList<>(list.size());
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> map = list.get(i);
			if (map != null) {
				// The sales order id is used when it is non-zero, and the core bill id otherwise.
				// For example, sourcepk 0 with corebillid 88 loads order 88. Null maps are skipped
				// here but end the second pass with false.
				if ((Long) map.get("sourcepk") != 0) {
					ids.add((Long) map.get("sourcepk"));
				} else {
					ids.add((Long) map.get("corebillid"));
				}
			}
		}

		// Orders are loaded with the full "sm_salorder" type, so every field and entry collection
		// read below is available.
		DynamicObject[] loads = BusinessDataServiceHelper.load(ids.toArray(),
				BusinessDataServiceHelper.newDynamicObject("sm_salorder").getDynamicObjectType());

		for (DynamicObject load : loads) {

			// Every map is checked against every loaded order, so several maps that name the same
			// order all add to it in turn.
			for (int i = 0; i < list.size(); i++) {

				Map<String, Object> map = list.get(i);

				if (map == null) {
					// Early returns leave the in-memory additions made so far unsaved, because the
					// only save happens after both loops finish.
					return false;
				}
				Long mainBillId = (Long) map.get("sourcepk");// 销售订单id
				Long corebillid = (Long) map.get("corebillid");// 核心单据id

				if ((mainBillId != 0 && mainBillId.equals(load.getPkValue()))
						|| (corebillid != 0 && corebillid.equals(load.getPkValue()))) {

					Long entryId = (Long) map.get("sourceentrypk");
					BigDecimal paidAmount = (BigDecimal) map.get("amount");
					String coreBillType = (String) map.get("corebilltype");
					Boolean bizType = (Boolean) map.get("biztype");
					Boolean confirmLogo = (Boolean) map.get("confirmlogo");

					// A matched map aborts the call with false if both of its ids are zero, its
					// line id is zero or its amount is null.
					if ((mainBillId == 0 && corebillid == 0) || entryId == 0 || paidAmount == null) {
						return false;
					}

					if (load == null) {
						log.info("(预)收款单反写销售订单id:-->" + mainBillId + "不存在。");
						return false;
					}

					// Confirmed payments whose core bill is the order itself go to order-level
					// totals. receiptamount always grows, and prereceiptamount grows only when
					// biztype is true. For example, an amount of 50 with biztype true raises both
					// fields by 50.
					if (corebillid != 0 && confirmLogo != null && confirmLogo && coreBillType != null
							&& coreBillType.equals("sm_salorder")) {

						if (bizType != null && bizType) {
							load.set("prereceiptamount", load.getBigDecimal("prereceiptamount").add(paidAmount));
						}

						load.set("receiptamount", load.getBigDecimal("receiptamount").add(paidAmount));

					} else {

						// All other matches go to the receipt plan row whose id equals
						// sourceentrypk.
						DynamicObjectCollection planDy = load.getDynamicObjectCollection("recplanentry");
						setAmount(load, entryId, planDy, paidAmount);
					}
				}
			}
		}

		// Saves every loaded order, including orders that no map changed.
		SaveServiceHelper.save(loads);

		return true;
	}

	@Override
	public boolean wbPaidAmount(List<Map<String, Object>> list) {

		if (list != null && list.size() > 0) {
			if (list.size() < 300) {
				log.info("(预)收款单反写销售订单接口参数:-->" + list);
			}
		} else {
			log.info("收款单反写销售订单接口参数为空");
			return false;
		}

		int size = list.size();
		List<Long> ids = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			Map<String, Object> map = list.get(i);
			if (map != null) {
				// Only mainbillid selects orders in this method; sourcepk and corebillid are not
				// read.
				ids.add((Long) map.get("mainbillid"));
			}
		}

		QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids) };

		// Only id, receiptamount and the line settlement orgs are loaded, which is enough for the
		// checks and the one field written.
		DynamicObject[] loads = BusinessDataServiceHelper.load("sm_salorder", "id,receiptamount,entrysettleorg",
				filters);

		if (loads != null && loads.length != 0) {

			for (DynamicObject load : loads) {

				for (int i = 0; i < list.size(); i++) {

					Map<String, Object> map = list.get(i);

					if (map != null) {
						Long mainBillId = (Long) map.get("mainbillid");
						if (mainBillId != null && mainBillId.equals(load.getPkValue())) {

							BigDecimal paidAmount = (BigDecimal) map.get("paidamount");
							Boolean confirmLogo = (Boolean) map.get("confirmlogo");

							if (mainBillId != null && paidAmount != null) {

								// The current receiptamount is re-read for each map, so maps of 30
								// and 20 on an order holding 100 leave 150. A null total counts as
								// zero.
								BigDecimal oldPaidAmount = load.getBigDecimal("receiptamount");
								if (oldPaidAmount == null)
									oldPaidAmount = BigDecimal.ZERO;

								// Maps flagged confirmlogo true still match an order but add
								// nothing here.
								if (confirmLogo == null || !confirmLogo) {
									Long mainBillEntryId = (Long) map.get("mainbillentryid");
									Long paramSettleOrg = (Long) map.get("orgid");

									// 如果传入了结算组织和订单分录ID，则分录结算组织与核销单据组织需要一致，才会去反写
									if (paramSettleOrg != null && mainBillEntryId != null) {
										// isOtherSettleOrg turns true only when the matching line has a
										// settlement org different from orgid. If no line matches,
										// or the line has no org, the amount is still added.
										boolean isOtherSettleOrg = false;
										DynamicObjectCollection billEntry = load.getDynamicObjectCollection("billentry");
										for (DynamicObject entry : billEntry) {

											if (entry == null)
												continue;
											Long entryId = (Long) entry.getPkValue();

											if (!mainBillEntryId.equals(entryId)) {
												continue;
											}

											DynamicObject entrySettleOrg = entry.getDynamicObject("entrysettleorg");
											if (entrySettleOrg != null
													&& !paramSettleOrg.equals(entrySettleOrg.getPkValue()))
												isOtherSettleOrg = true;
											break;
										}

										// continue moves on to the next map, so only this map's
										// addition is skipped.
										if (isOtherSettleOrg)
											continue;
									}

									load.set("receiptamount", oldPaidAmount.add(paidAmount));
								}
							}
						}
					}
				}
			}
		} else {
			// Nothing is saved when none of the listed orders load.
			log.info("收款单反写销售订单接口参数中的销售订单ID(mainbillid)不存在:-->" + toString(ids));
			return false;
		}

		SaveServiceHelper.save(loads);
		return true;
	}

	/**
	 * Joins each element's string form with no separator, so ids 12 and 34 print as "1234". It is
	 * used only for the log message above.
	 */
	private String toString(List list) {
		StringBuilder builder = new StringBuilder();
		list.forEach(e -> builder.append(e));
		return builder.toString();
	}

	// 累加匹配的收款计划行金额，并同步累加订单预收金额
	private void setAmount(DynamicObject order, Long entryId, DynamicObjectCollection planEntries, BigDecimal paidAmount) {

		// Plan rows are matched by id against the line id from the map. Only the first match is
		// updated, and nothing changes when no row matches. For a row at 200 and a payment of 50,
		// r_recamount becomes 250 and the order's prereceiptamount also grows by 50.
		for (DynamicObject row : planEntries) {
			if (row.getLong("id") == entryId) {
				BigDecimal amount = row.getBigDecimal("r_recamount");
				row.set("r_recamount", amount.add(paidAmount));
				order.set("prereceiptamount", order.getBigDecimal("prereceiptamount").add(paidAmount));
				break;
			}
		}
	}

	/**
	 * 销售订单/退货申请单的套件结构展开查询，结果按单据行ID汇总。
	 */
	@Override
	public String expandKitStructure(List<Map<String, Object>> parameters) {

		KitStructureResultInfo resultInfo;

		// Results are keyed by line id, so a later request for the same line replaces an earlier
		// one. Failures found before a valid line id exists all share key 0, and only the last of
		// them survives.
		Map<Long, KitStructureResultInfo> resultMap = new HashMap<>();

		log.info("SalServiceImpl expandKitStructure start : " + JSON.toJSONString(parameters));

		for (Map<String, Object> parameter : parameters) {

			resultInfo = new KitStructureResultInfo();

			// 校验非空
			Object billEntityObject = parameter.get("billEntity");
			Object billIdObject = parameter.get("billId");
			Object billEntryIdObject = parameter.get("billEntryId");
			Object baseQtyObject = parameter.get("baseQty");

			if (billEntityObject == null || billIdObject == null || billEntryIdObject == null) {
				resultInfo.setStatusFail();
				String msg = ResManager.loadKDString("核心单据类型、核心单据ID、核心单据行ID均不能为空。",
						"SalServiceImpl_0", "scmc-sm-mservice", new Object[] {});
				resultInfo.setMessage(msg);
				resultMap.put(0L, resultInfo);
				continue;
			}

			// A baseQty that is missing or is not a BigDecimal, such as an Integer, is passed on
			// as zero.
			BigDecimal baseQty = BigDecimal.ZERO;

			// 校验单据行ID的类型
			if (!(billEntryIdObject instanceof Long)) {
				resultInfo.setStatusFail();
				String msg = ResManager.loadKDString("核心单据行ID格式错误。",
						"SalServiceImpl_3", "scmc-sm-mservice", new Object[] {});
				resultInfo.setMessage(msg);
				resultMap.put(0L, resultInfo);
				continue;
			}
			Long billEntryId = (Long) billEntryIdObject;

			// 校验单据的类型
			if (!(billEntityObject instanceof String)) {
				resultInfo.setStatusFail();
				String msg = ResManager.loadKDString("核心单据类型格式错误。", 
						"SalServiceImpl_1", "scmc-sm-mservice", new Object[] {});
				resultInfo.setMessage(msg);
				resultMap.put(billEntryId, resultInfo);
				continue;
			}
			String billEntity = (String) billEntityObject;

			// 校验单据的ID
			if (!(billIdObject instanceof Long)) {
				resultInfo.setStatusFail();
				String msg = ResManager.loadKDString("核心单据ID格式错误。",
						"SalServiceImpl_2", "scmc-sm-mservice", new Object[] {});
				resultInfo.setMessage(msg);
				resultMap.put(billEntryId, resultInfo);
				continue;
			}
			Long billId = (Long) billIdObject;

			// 限制展开的单据类型
			if (!"sm_salorder".equals(billEntity)
					&& !"sm_returnapply".equals(billEntity)) {
				// Unlike the earlier failures, this result carries the bill type, both ids and a
				// zero quantity, so the caller can tell which line was rejected.
				resultInfo = new KitStructureResultInfo(billEntity, billId, billEntryId, baseQty);
				resultInfo.setStatusFail();
				String msg = ResManager.loadKDString("核心单据类型错误。",
						"SalServiceImpl_4", "scmc-sm-mservice", new Object[] {});
				resultInfo.setMessage(msg);
				resultMap.put(billEntryId, resultInfo);
				continue;
			}

			// 取传入的基本数量
			if (baseQtyObject instanceof BigDecimal) {
				baseQty = (BigDecimal) baseQtyObject;
			}

			// 展开套件结构
			resultInfo = KitSalesHelper.expandKitStructure(billEntity, billId, billEntryId, baseQty);

			resultMap.put(billEntryId, resultInfo);

		}

		log.info("SalServiceImpl expandKitStructure end");

		// All results come back as one JSON object keyed by line id rather than as a list.
		return JSON.toJSONString(resultMap);
	}

}
