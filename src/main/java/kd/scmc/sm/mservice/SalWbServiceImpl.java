/*
 * Serves sales order write-back as a distributed-transaction service and answers line lookups on
 * sales orders. doExecute turns the serialized parameter into an idempotency key and rejects a
 * call whose key was seen before. It then dispatches the "list" payload to the WbSoService that
 * WbSoServiceFactory returns for the "method" name, and marks the key successful. wbSOAr,
 * wbSORevCfm and wbSOAmount reach the same factory by fixed names but skip the key check.
 * getSalOrderEntrys queries the line sequence and contract fields of order lines or receipt plan
 * lines, and adds a placeholder record for each requested order that returned no row.
 */
package kd.scmc.sm.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.business.helper.DefaultEcServiceIdempotentPropHelper;
import kd.mpscmm.msbd.business.helper.IdempotentHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.sm.mservice.wbso.WbSoService;
import kd.scmc.sm.mservice.wbso.WbSoServiceFactory;

/**
 * 
 * 销售订单反写服务及销售订单分录查询
 *
 */
public class SalWbServiceImpl extends BaseECService implements SalWbService, IdempotentService {
	private static final String ENTITY_SALORDER = "sm_salorder";
	private static final Log log = LogFactory.getLog(SalWbServiceImpl.class);

	@Override
	protected DtxResponse doExecute(Object param, Object extParam) throws Exception {
		CommonDtxResponse result = new CommonDtxResponse();
		CommonParam commonParam = (CommonParam) param;
		Map<String, Object> returnMap = new HashMap<>(8);
		String method = commonParam.getString("method");



		// 去重控制
		String paramMapStr = SerializationUtils.toJsonString(commonParam);
		// Identical parameters give the same SHA-256 key, so a repeated call with the same method
		// and list is refused with the helper's message instead of writing back twice.
		String uniquekey = CommonUtils.getSHA256Base64Str(paramMapStr);
		if (!IdempotentHelper.idempotentByUniqueKey(this.getClass().getName(), uniquekey)) {
			result.put("success", Boolean.FALSE);
			result.put("message", IdempotentHelper.getIdempotentMsg(this.getClass().getName(), uniquekey));
			return result;
		}

		List<Map<String, Object>> paramList = (List<Map<String, Object>>) commonParam.get("list");
		// An unknown method yields null. The response then carries no write-back entries, and the
		// key is not marked successful.
		WbSoService wbSo = WbSoServiceFactory.getConcreteWbService(method);
		if (null != wbSo) {
			returnMap = wbSo.doWbExecute(paramList);
			// The key is marked successful only after doWbExecute returns; if it throws, this step
			// is skipped.
			IdempotentHelper.idempotentOp_success(this.getClass().getName(), uniquekey);
		}

		result.putAll(returnMap);
		return result;
	}



	@Override
	public Map<String, Object> wbSOAr(List<Map<String, Object>> wbParam) throws Exception {
		WbSoService wbSo = WbSoServiceFactory.getConcreteWbService("wbSOAr");
		if (null != wbSo) {
			return wbSo.doWbExecute(wbParam);
		}
		// Returns null when the factory has no service under this name; the two methods below
		// behave the same way.
		return null;
	}

	@Override
	public Map<String, Object> wbSORevCfm(List<Map<String, Object>> wbParam) throws Exception {
		WbSoService wbSo = WbSoServiceFactory.getConcreteWbService("wbSORevCfm");
		if (null != wbSo) {
			return wbSo.doWbExecute(wbParam);
		}
		return null;
	}
	
	@Override
	public Map<String, Object> wbSOAmount(List<Map<String, Object>> wbParam) throws Exception {
		WbSoService wbSo = WbSoServiceFactory.getConcreteWbService("wbSOAmount");
		if (null != wbSo) {
			return wbSo.doWbExecute(wbParam);
		}
		return null;
	}



	/**
	 * 按订单ID及分录ID查询销售订单分录的序号及合同信息
	 *@param lists
	 *参数格式：
	 * [       
	 *  {           
	 *   "id": "001",           
	 *   "entryid": "001",           
	 *   "entrytype": "billentry"       
	 *   },       
	 *   {           
	 *   "id": "001",           
	 *   "entryid": "001",           
	 *   "entrytype": "recplanentry"       
	 *   }   
	 *   ]
	 * @return 每个分录的查询结果；未查到的订单ID也返回一条空信息记录
	 */
	@Override
	public List<Map<String, Object>> getSalOrderEntrys(List<Map<String, Object>> lists) {
		log.info("销售订单认款查询入参：" + lists);
		List<Map<String, Object>> resultAll = new ArrayList<Map<String, Object>>(8);
		if (null == lists || lists.isEmpty()) {
			return resultAll;
		}
		// Rows are sorted into four groups by entry type and by whether a line id was given; rows
		// of any other type, or without an id, are ignored. allIDs keeps each requested order id
		// until a row for that order is found.
		Set<Long> orderIDsWithoutEntry = new HashSet<Long>();
		Set<Long> recOrderIDsWithoutEntry = new HashSet<Long>();
		Set<Long> allIDs = new HashSet<Long>();
		//key： 订单分录id, value: 订单id
		HashMap<Long, Long> billEntryIDs = new HashMap<Long, Long>();
		HashMap<Long, Long> recplanEntryIDs = new HashMap<Long, Long>();
		for (Map<String, Object> row : lists) {
			if (row.get("entrytype") != null
					&& row.get("entrytype").equals("billentry")
					&& row.get("id") != null) {

				allIDs.add(Long.parseLong(String.valueOf(row.get("id"))));

				// 传入的是销售订单的id和销售订单分录的id，需要和查出来的分录id去做匹配
				if (row.get("entryid") == null || row.get("entryid").equals("null")) {
					orderIDsWithoutEntry.add(Long.parseLong(row.get("id").toString()));
				} else {
					// If a line id is given twice, only the last order id for it is kept.
					billEntryIDs.put(Long.parseLong(row.get("entryid").toString()),
							Long.parseLong(row.get("id").toString()));
				}
			}
			if (row.get("entrytype") != null
					&& row.get("entrytype").equals("recplanentry")
					&& row.get("id") != null) {
				allIDs.add(Long.parseLong(row.get("id").toString()));
				if (row.get("entryid") == null || row.get("entryid").equals("null")) {
					recOrderIDsWithoutEntry.add(Long.parseLong(row.get("id").toString()));
				} else {
					recplanEntryIDs.put(Long.parseLong(row.get("entryid").toString()),
							Long.parseLong(row.get("id").toString()));
				}
			}
		}

		DynamicObjectCollection bills = new DynamicObjectCollection();
		String entrySelectFields = "id,billentry.id as entryid,billentry.seq as seq,billentry.conbillnumber,billentry.conbillrownum,"
				+ "billentry.conbillid,billentry.conbillentryid";
		if (billEntryIDs.size() > 0) {
			// One query covers all requested order lines: the order must be among the mapped order
			// ids and the line among the mapped line ids.
			QFilter qFilter = new QFilter("id", "in", billEntryIDs.values());
			QFilter entryQFilter = new QFilter("billentry.id", "in", billEntryIDs.keySet());
			DynamicObjectCollection billRows = QueryServiceHelper.query(ENTITY_SALORDER, entrySelectFields,
					new QFilter[] { qFilter,entryQFilter });
			bills.addAll(billRows);
		}
		// Whole-order requests are queried one order at a time with a limit of 1, so each
		// contributes at most one line row.
		for (Long orderID : orderIDsWithoutEntry) {
			QFilter qFilterID = new QFilter("id", "=", orderID);
			DynamicObjectCollection billRows = QueryServiceHelper.query(ENTITY_SALORDER, entrySelectFields,
					new QFilter[] { qFilterID }, null, 1);
			bills.addAll(billRows);
		}

		String recSelectFields = "id,recplanentry.id as entryid,recplanentry.seq as seq";
		if (recplanEntryIDs.size() > 0) {
			QFilter qFilter = new QFilter("id", "in", recplanEntryIDs.values());
			QFilter recEntryQFilter = new QFilter("recplanentry.id", "in", recplanEntryIDs.keySet());
			DynamicObjectCollection recRows = QueryServiceHelper.query(ENTITY_SALORDER, recSelectFields,
					new QFilter[] { qFilter,recEntryQFilter});
			bills.addAll(recRows);
		}
		for (Long recOrderID : recOrderIDsWithoutEntry) {
			QFilter qFilterID = new QFilter("id", "=", recOrderID);
			DynamicObjectCollection recRows = QueryServiceHelper.query(ENTITY_SALORDER, recSelectFields,
					new QFilter[] { qFilterID }, null, 1);
			bills.addAll(recRows);
		}

		for (DynamicObject bill : bills) {
			if (null == bill) {
				continue;
			}
			Map<String, Object> result = new HashMap<String, Object>(8);
			result.put("seq", bill.get("seq"));
			//明细分录的查询结果才包含合同相关字段
			if(bill.getDataEntityType().getProperties().size() > 3) {
				result.put("conbillnumber", bill.get("billentry.conbillnumber"));
				result.put("conbillrownum", bill.get("billentry.conbillrownum"));
				result.put("conbillid", bill.get("billentry.conbillid"));
				result.put("conbillentryid", bill.get("billentry.conbillentryid"));
			}else {
				result.put("conbillnumber", null);
				result.put("conbillrownum", null);
				result.put("conbillid", null);
				result.put("conbillentryid", null);
			}
			
			result.put("id", bill.get("id"));
			result.put("entryid", bill.get("entryid"));
			// Any row for an order removes that order's id, so an order requested for both entry
			// types gets no placeholder once either query finds it.
			allIDs.remove(bill.get("id"));
			resultAll.add(result);
		}

		// Placeholders follow the found rows and carry only the order id. For example, a request
		// for order 5 that returns no rows yields id 5 with every other field null.
		for (Long id : allIDs) {
			Map<String, Object> result = new HashMap<String, Object>(8);
			result.put("seq", null);
			result.put("conbillnumber", null);
			result.put("conbillrownum", null);
			result.put("conbillid", null);
			result.put("conbillentryid", null);
			result.put("id", id);
			result.put("entryid", null);
			resultAll.add(result);
		}

		return resultAll;
	}

	@Override
	public IdempotentProperties getIdempotentProperties(Object param, Object extParam) {
		// Idempotency properties are built by the shared helper from the class name and the raw
		// parameter.
		return DefaultEcServiceIdempotentPropHelper.generate(this.getClass().getName(), param);
	}
}
