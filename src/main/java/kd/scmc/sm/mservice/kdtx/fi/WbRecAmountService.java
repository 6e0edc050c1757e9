/*
 * Adds the paid amounts reported in a list of receipt items to the received amount on sales
 * orders, then saves the orders. execute checks the request in stages and returns a failure result
 * at the first problem. It then loads the orders named by the items and applies each matching
 * item, unless the item is marked confirmed or points at an entry with another settlement org. All
 * loaded orders are saved together in a new transaction.
 */
package kd.scmc.sm.mservice.kdtx.fi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * sm微服务接口：WbRecAmountService(收款单反写销售订单上的已收款金额)
 */
public class WbRecAmountService extends BaseECService {
	private static Log log = LogFactory.getLog(WbRecAmountService.class);

	@Override
	protected DtxResponse doExecute(Object obj, Object fromObj) throws Exception {
		return null;
	}

	/**
	 * Success is reported as TRUE or FALSE under the success key, with a localized message; a save
	 * failure throws instead of returning.
	 */
	@Override
	public DtxResponse execute(Object param, Object fromObj) throws Exception {
		log.info("sm微服务接口被调用：WbRecAmountService(收款单反写销售订单上的已收款金额) begin：");
		CommonDtxResponse result = new CommonDtxResponse();
		if(!(param instanceof CommonParam)) {
			log.info("接口参数格式异常");
			result.put("success", Boolean.FALSE);
			result.put("message", ResManager.loadKDString("接口参数异常", "WbRecAmountService_0", "scmc-sm-mservice"));
			return result;
		}
		Map<String, Object> paramMap = ((CommonParam)param).getAll();
		log.info("接口参数:" + paramMap);
		if(paramMap == null || paramMap.size() < 1) {
			log.info("接口参数异常为空");
			result.put("success", Boolean.FALSE);
			result.put("message", ResManager.loadKDString("接口参数为空。", "WbRecAmountService_1", "scmc-sm-mservice"));
			return result;
		}
		// Each list item is expected to be a map with mainbillid and a BigDecimal paidamount, and
		// optionally confirmlogo, mainbillentryid and orgid.
		List list = (List)paramMap.get("list");
		if(list == null || list.size() <= 0) {
			log.info("收款单反写销售订单接口参数为空");
			result.put("success", Boolean.FALSE);
			result.put("message", ResManager.loadKDString("收款单反写销售订单接口参数为空。", 
					"WbRecAmountService_2", "scmc-sm-mservice"));
			return result;
		}
		log.info("收款单反写销售订单接口参数:-->" + toString(list));
		int size = list.size();
		List<Long> ids = new ArrayList<>(size);
		// Null items are skipped; a non-null item whose mainbillid does not parse as a long throws
		// NumberFormatException and aborts the whole call.
		for (int x = 0; x < size; x++) {
            Map<String, Object> map = (Map<String, Object>)list.get(x);
            if (map == null) {
                continue;
            }
            ids.add(Long.parseLong(String.valueOf(map.get("mainbillid"))));
        }
		
		// Duplicate ids do no harm in the in filter; orders that are not found are simply absent
		// from records, and only a completely empty result is rejected.
		QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
		DynamicObject[] records = BusinessDataServiceHelper.load(
				"sm_salorder", "id,receiptamount,entrysettleorg", filters);
		
		if (records == null || records.length == 0) {
			log.info("收款单反写销售订单接口参数中的销售订单ID(mainbillid)不存在:-->" + toString(ids));
			result.put("success", Boolean.FALSE);
			result.put("message", ResManager.loadKDString("收款单反写销售订单接口参数中的销售订单ID(mainbillid)不存在。", 
					"WbRecAmountService_3", "scmc-sm-mservice"));
			return result;
		}
		// The outer loop runs over orders and the inner loop over items, so each item is applied
		// to the order with its id, and several items for one order accumulate. Example:
		// receiptamount 100 with items paying 30 and 20 ends at 150.
		for (DynamicObject salOrder : records) {
			for (int i = 0; i < list.size(); i++) {
				Map<String, Object> map = (Map<String, Object>)list.get(i);
				if (map == null) {
					continue;
				}
				Long mainBillId = Long.parseLong(String.valueOf(map.get("mainbillid")));
				if (mainBillId == null || !(mainBillId.equals(salOrder.getPkValue()))) {
					continue;
				}
				BigDecimal paidAmount = (BigDecimal)map.get("paidamount");
				Boolean confirmLogo = (Boolean)map.get("confirmlogo");
				if (mainBillId == null || paidAmount == null) {
					continue;
				}
				// 已收款金额
				BigDecimal oldPaidAmount = salOrder.getBigDecimal("receiptamount");
				// A missing received amount counts as zero so that the addition below works.
				if (oldPaidAmount == null) {
					oldPaidAmount = BigDecimal.ZERO;
				}
				// 确认标识为真时不回写
				if (confirmLogo != null && confirmLogo) {
					continue;
				}
				// 如果参数携带了订单分录id(mainbillentryid)，则判断传过来的订单分录的结算组织是否跟所找的 主订单的分录
				// 的结算组织一致，如果不一致则不回写收款金额。
				Object entryIdValue = map.get("mainbillentryid");
				Long mainBillEntryId = entryIdValue == null ? null : Long.parseLong(String.valueOf(entryIdValue));
				Object orgIdValue = map.get("orgid");
				Long paramSettleOrg = orgIdValue == null ? null : Long.parseLong(String.valueOf(orgIdValue));
				// The settlement org check runs only when both orgid and mainbillentryid are
				// given; if no entry has that id, or the entry has no settlement org, the amount
				// is still added.
				if (paramSettleOrg != null && mainBillEntryId != null) {
					boolean isOtherSettleOrg = false;
					DynamicObjectCollection billEntry = salOrder.getDynamicObjectCollection("billentry");
					for (DynamicObject entry : billEntry) {
						if (entry == null) {
							continue;
						}
						Long entryId = (Long)entry.getPkValue();
						if (!mainBillEntryId.equals(entryId)) {
							continue;
						}
						DynamicObject entrySettleOrg = entry.getDynamicObject("entrysettleorg");
						if (entrySettleOrg == null) {
							break;
						}
						if (!paramSettleOrg.equals(entrySettleOrg.getPkValue())) {
							isOtherSettleOrg = true;
							break;
						}
						break;
					}
					if (isOtherSettleOrg) {
						continue;
					}
				}
				salOrder.set("receiptamount", oldPaidAmount.add(paidAmount));
			}
		}
		// 保存销售订单
		try (TXHandle h = TX.requiresNew()) {
			try{
				Object[] savedOrders = SaveServiceHelper.save(records);
				log.info("收款单反写销售订单成功的有:-->");
				log.info(Arrays.toString(savedOrders));
			}catch(Exception e){
				log.error("接口执行(收款单反写销售订单上的已收款金额)数据库失败:" + e.getMessage());
				log.error(e);
				h.markRollback();
				throw new KDBizException(ResManager.loadKDString("执行接口“收款单反写销售订单上的已收款金额”失败。", 
						"WbRecAmountService_4", "scmc-sm-mservice"));
			}
		}
		result.put("success", Boolean.TRUE);
		result.put("message", ResManager.loadKDString("收款单反写销售订单上的已收款金额。", 
				"WbRecAmountService_5", "scmc-sm-mservice"));
		log.info("sm微服务接口被调用：WbRecAmountService(收款单反写销售订单上的已收款金额) end");
		return result;
	}

	/**
	 * Joins the string form of each element with no separator, for log output only.
	 */
	private String toString(List list) {
		StringBuilder builder = new StringBuilder();
		 list.forEach(e -> {
			 builder.append(e);
		 });
		return builder.toString();
	}
}
