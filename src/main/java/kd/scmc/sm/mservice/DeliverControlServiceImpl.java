/*
 * Enforces an advance-payment check on outbound documents, such as delivery notices and sales
 * outbound bills, against the sales orders they trace back to. executeOpRecController turns each
 * caller map into a RecControlRow and rewrites its upstream links to sales-order rows, dropping
 * rows with no link. It then gives each row a dimension key and sums amounts per composite key
 * "orderId:dimKey". doPayControlValid reads each order's receipt-plan rows and runs two checks:
 * received amount against required advance, then, for the actual or ratio strategies, cumulative
 * downstream amounts against received amount. The downstream amounts are loaded once, on demand,
 * by getDeliverAmountMap. The result maps each failing bill id to its message.
 */
package kd.scmc.sm.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.FeatureOpDataHelper;
import kd.scmc.sm.business.helper.RecControlHelper;
import kd.scmc.sm.consts.DimContext;
import kd.scmc.sm.consts.RecControlRow;
import kd.scmc.sm.enums.PrepaymentCtrlStrategyEnum;

/**
 * Holds no per-call state: apart from the static loggers and constants, every map a call uses is
 * built inside that call and passed down explicitly.
 */
public class DeliverControlServiceImpl implements DeliverControlService {

	/**
	 * Records the start, intermediate maps and end of each control call, serializing inputs and
	 * results to JSON.
	 */
	private static final TrackLogService trackLog = new TrackLogService(DeliverControlServiceImpl.class, "sm");
	private static final Log logger = LogFactory.getLog(DeliverControlServiceImpl.class);
	/**
	 * Value of closestatus and rowclosestatus that processDeliverNotice and rebuildCloseDataBill
	 * treat as closed.
	 */
	private static final String CLOSED_STATUS = "B";
	/**
	 * Value of a transceiver type's bizdirection that negativeBill reports as the reverse
	 * direction.
	 */
	private static final String BIZDIRECTION_INVERSE = "1";
	/**
	 * Sentinel that the two per-order validators return instead of a message when the second check
	 * needs downstream amounts that are not loaded yet; doPayControlValid replaces it before
	 * anything reaches the caller.
	 */
	private static final String NEED_QUERY_DELIVER_AMOUNT = "NEED_DELIVER_AMOUNT";

	/**
	 * 执行上游销售订单预收款管控
	 * 
	 * @param entityNumber
	 *            管控单据标识
	 * @param operateName
	 *            操作名称
	 * @param dataInfos
	 *            <ul>
	 *            <li>billId : Long
	 *            <li>rowId : Long
	 *            <li>amount : BigDecimal
	 *            <li>bfRowIds : List< BFRowId >
	 *            <li>dimValueKey : String
	 *            <li>dimFieldValues : Map
	 *            </ul>
	 * @return Map<bill id, err msg>
	 */
	public Map<Long, String> executeOpRecController(String entityNumber, String operateName,
			List<Map<String, Object>> dataInfos) {
		// Keyed by the controlled bill id; a bill absent from the map passed. Every early exit
		// returns this empty map, never null.
		Map<Long, String> executeResultMap = new HashMap<>();
		// A blank entity number or an empty data list means there is nothing to control, so no
		// query runs.
		if (StringUtils.isBlank(entityNumber) || CollectionUtils.isEmpty(dataInfos)) {
			return executeResultMap;
		}
		long start = System.currentTimeMillis();
		trackLog.startInfo(
				"entityNumber : " + entityNumber + " operateName:" + operateName + " dataInfos : "
						+ SerializationUtils.toJsonString(dataInfos));
		// 转换为管控对象
		List<RecControlRow> controlBillRows = dataInfos.stream().filter(d -> d.get("bfRowIds") != null)
				.map(this::createRecControlRow)
				.collect(Collectors.toList());
		// 移除无关联的数据
		removeNoRelateRow(controlBillRows);
		// 下游源头单据
		if (CollectionUtils.isNotEmpty(controlBillRows)) {
			// 变更为销售订单
			changeSourceToOrder(controlBillRows);
			// 移除 无关联的数据
			removeNoRelateRow(controlBillRows);
			// 参数校验
			if (CollectionUtils.isEmpty(controlBillRows)) {
				// Reached when, even after tracing upstream links back to sales orders, no row
				// still links to anything; the call is logged with its elapsed time and treated as
				// passing.
				logger.info(
						"executeOpRecController break, entityNumber -> {}, operateName -> {}, dataInfos -> {}, time -> {}",
						entityNumber, operateName, SerializationUtils.toJsonString(dataInfos),
						System.currentTimeMillis() - start);
				return executeResultMap;
			}
			// Null bill ids are dropped so the IN filter in needControlValid only receives real
			// order ids.
			Set<Long> allSalOrderIds = controlBillRows.stream()
					.flatMap(controlBillRow -> controlBillRow.getBfRowIds().stream()).map(BFRowId::getBillId)
					.filter(Objects::nonNull).collect(Collectors.toSet());
			// 查询销售订单是否需要校验上游回款控制
			if (!needControlValid(allSalOrderIds, entityNumber)) {
				// No receipt-plan row of any of these orders names this entity as its controlled
				// step, so the heavier dimension and downstream work is skipped and every bill
				// passes.
				logger.info(
						"not needControlValid, entityNumber -> {}, operateName -> {}, dataInfos -> {}, time -> {}",
						entityNumber, operateName, SerializationUtils.toJsonString(dataInfos),
						System.currentTimeMillis() - start);
				return executeResultMap;
			}
			// add ServiceData Collector
			addServiceDataCollector(entityNumber);
			// Must run before the dimension step and the summing below, because the summing reads
			// each row's amount right after; only delivery notices can reach reCalCloseRowAmount.
			if (needReCalAmount(entityNumber, dataInfos)) {
				// 修正已关闭发货通知单新值
				reCalCloseRowAmount(controlBillRows);
			}
			// 预收款表体财务维度
			DimContext dimContext = enrichControlRowDimKeys(controlBillRows);
			// 来源单据-数据行-- 销售订单行
			Map<Long, List<RecControlRow>> billControlBillRowsMap = controlBillRows.stream()
					.collect(Collectors.groupingBy(RecControlRow::getBillId));
			// Only used to size the per-call maps below.
			int billSize = billControlBillRowsMap.size();
			// 来源单据-数据行-- 销售订单
			Map<Long, Set<Long>> sourceBFRowMap = new ConcurrentHashMap<>(billSize);
			// 销售订单-来源单据
			Map<Long, Set<Long>> salValidIdMap = new ConcurrentHashMap<>(billSize);
			// 销售订单Id:维度Key → 应发金额（复合Key支持按维度管控）
			Map<String, BigDecimal> salOrderAmountMap = new ConcurrentHashMap<>(billSize);
			// 来源单据-自身行的复合Key
			Map<Long, Set<String>> billCompositeKeyMap = new ConcurrentHashMap<>(billSize);
			// 拆分数据
			billControlBillRowsMap.forEach((billId, billRows) -> {
				// Orders reached from this bill; a bill whose rows reach none gets no entry in
				// sourceBFRowMap and is never validated.
				Set<Long> saleOrderIdSet = new HashSet<>(4);
				for (RecControlRow recControlRow : billRows) {
					List<BFRowId> bfRowIds = recControlRow.getBfRowIds();
					String dimValueKey = recControlRow.getDimValueKey();
					bfRowIds.forEach(bfRow -> {
						Long salOrderId = bfRow.getBillId();
						// Reverse index from order to the bills linking to it; getDeliverAmountMap
						// uses it to credit downstream amounts to each such bill.
						salValidIdMap.computeIfAbsent(salOrderId, key -> new HashSet<>(4)).add(billId);
						// 按（销售订单+维度）分别累加金额
						String compositeKey = buildCompositeKey(salOrderId, dimValueKey);
						// A row adds its full amount once per link it carries; e.g. a row of 100
						// with two links into order 7 and key "5|0" adds 200 to "7:5|0", and a row
						// with no key lands under "7:".
						salOrderAmountMap.merge(compositeKey, recControlRow.getAmountAndTax(), BigDecimal::add);
						// Records which composite keys this bill's own rows produced, so the loop
						// below hands each bill only keys it actually touches.
						billCompositeKeyMap.computeIfAbsent(billId, key -> new HashSet<>(4)).add(compositeKey);
						saleOrderIdSet.add(salOrderId);
					});
				}
				// 存在销售订单
				if (!saleOrderIdSet.isEmpty()) {
					// saleOrderIdSet is a fresh set per bill, so bills never share the set stored
					// here.
					sourceBFRowMap.put(billId, saleOrderIdSet);
				}
			});
			// 来源单据-数据行— 销售订单维度金额（复合Key：salOrderId:dimValueKey → amount）
			Map<Long, Map<String, BigDecimal>> validAmountMap = new ConcurrentHashMap<>(billSize);
			// validAmountMap ends as bill id to a subset of salOrderAmountMap: keys that start
			// with one of the bill's orders and were produced by the bill's own rows.
			sourceBFRowMap.forEach((validBillId, salOrderIds) -> {
				// 存在销售订单
				Map<String, BigDecimal> salOrderAmount = validAmountMap
						.computeIfAbsent(validBillId, key -> new ConcurrentHashMap<>(4));
				salOrderIds.forEach(salOrderId -> {
					// Each validated bill receives the order-and-dimension amounts of the keys its
					// own rows carry. Because salOrderAmountMap is keyed only by order and dimension,
					// that amount is the total over all bills in this call, not this bill's own share.
					for (Map.Entry<String, BigDecimal> e : salOrderAmountMap.entrySet()) {
						// The trailing colon in the prefix keeps order 1 from matching keys of
						// order 12, since "12:…" does not start with "1:".
						if (e.getKey().startsWith(salOrderId + ":")
								&& billCompositeKeyMap.get(validBillId).contains(e.getKey())) {
							salOrderAmount.put(e.getKey(), e.getValue());
						}
					}
				});
			});
			trackLog.info("sourceBFRowMap : " + SerializationUtils.toJsonString(sourceBFRowMap));
			// The four maps and the dimension context carry everything the validation needs;
			// validAmountMap is only read there, and deliverAmountMap is built from copies of its
			// inner maps.
			executeResultMap = doPayControlValid(salValidIdMap, validAmountMap, sourceBFRowMap, operateName, entityNumber,
					dimContext);
		}
		trackLog.endInfo("executeResultMap : " + SerializationUtils.toJsonString(executeResultMap));
		logger.info("executeOpRecController end, entityNumber -> {}, operateName -> {}, time -> {}", entityNumber,
				operateName, System.currentTimeMillis() - start);
		return executeResultMap;
	}

	/**
	 * add ServiceData Collector
	 *
	 * @param entityNumber
	 *            单据标识
	 */
	private void addServiceDataCollector(String entityNumber) {
		// 操作描述
		String desc;
		// Chooses the localized description passed to FeatureOpDataHelper by entity number; any
		// entity not listed gets the generic description.
		switch (entityNumber) {
			case "sm_delivernotice":
				desc = ResManager.loadKDString("发货通知", "SM-P-275426", "scmc-sm-mservice", new Object[0]);
				break;
			case "im_saloutbill":
				desc = ResManager.loadKDString("销售出库", "SM-P-831163", "scmc-sm-mservice", new Object[0]);
				break;
			case "pom_mftorder":
			// Both manufacturing-order entities share one description.
			case "om_mftorder":
				desc = ResManager.loadKDString("生产排程", "SM-P-633426", "scmc-sm-mservice", new Object[0]);
				break;
			default:
				desc = ResManager.loadKDString("自定义环节", "SM-P-611186", "scmc-sm-mservice", new Object[0]);
		}
		// Called only after needControlValid succeeds, so only calls that really validate are
		// recorded.
		FeatureOpDataHelper.addServiceDataCollector(desc);
	}

	/**
	 * 查询销售订单收款计划是否需要上游回款校验
	 *
	 * @param allSalOrderIds
	 *            销售订单Id
	 * @param entityNumber
	 *            来源单据
	 * @return 销售订单收款计划是否需要上游回款校验
	 */
	private boolean needControlValid(Set<Long> allSalOrderIds, String entityNumber) {
		// 查询销售订单
		QFilter idFilter = new QFilter("id", "in", allSalOrderIds);
		// Only receipt-plan rows whose controlled step equals the calling entity count; one
		// matching row in any of the orders is enough for exists to return true.
		idFilter.and("recplanentry.r_controlsend", "=", entityNumber);
		return QueryServiceHelper.exists("sm_salorder", idFilter.toArray());
	}

	/**
	 * 判断是否需要重新计算金额
	 *
	 * @param entityNumber
	 *            单据标识
	 * @param dataInfos
	 *            数据
	 * @return 是否需要重新计算金额
	 */
	private boolean needReCalAmount(String entityNumber, List<Map<String, Object>> dataInfos) {
		// 发货通知
		if (!"sm_delivernotice".equals(entityNumber)) {
			// Other entities keep the amounts the caller passed.
			return false;
		}
		// 修正已关闭发货通知单新值
		Map<String, Object> dataInfo = dataInfos.get(0);
		// Only the first data map is read. Recalculation happens unless the flag is exactly
		// Boolean.FALSE, so an absent flag, null or the string "false" all trigger it.
		if (!dataInfo.containsKey("reCalAmount") || !Boolean.FALSE.equals(dataInfo.get("reCalAmount"))) {
			return true;
		}
		return false;
	}

	/**
	 * 修正已关闭发货通知单新值
	 *
	 * @param controlBillRows
	 *            管控目标
	 */
	private void reCalCloseRowAmount(List<RecControlRow> controlBillRows) {
		Set<Long> billIds = controlBillRows.stream().map(RecControlRow::getBillId).collect(Collectors.toSet());
		// Fetches per-entry amounts for all the controlled bills in one call; entries are matched
		// back to rows by rowId.
		Map<Long, BigDecimal> entryIdToAmountMap = RecControlHelper.getEntryIdToAmountMap(billIds, new ArrayList<>(),
				new ArrayList<>(), false);
		// A null or empty result leaves every caller amount unchanged.
		if (entryIdToAmountMap == null || entryIdToAmountMap.isEmpty()) {
			return;
		}
		controlBillRows.forEach(row -> {
			Long rowId = row.getRowId();
			// Rows whose entry id is not in the result keep their caller amount.
			if (entryIdToAmountMap.containsKey(rowId)) {
				row.setAmountAndTax(entryIdToAmountMap.get(rowId));
			}
		});
	}

	/**
	 * 是否为负向单据
	 *
	 * @param invSchemeId
	 *            库存事务Id
	 * @param isChargeOff
	 *            是否冲销
	 * @return 是否为负向单据，冲销时取反
	 */
	public boolean isNegativeBill(Long invSchemeId, boolean isChargeOff) {
		// Resolves the scheme's direction through negativeBill, which treats any unresolvable
		// scheme as forward.
		boolean negativeBill = negativeBill(invSchemeId);
		// Charge-off flips the answer: a forward scheme with isChargeOff true reports negative,
		// and a reverse one reports positive.
		return isChargeOff ? !negativeBill : negativeBill;
	}

	/**
	 * 数据转换
	 *
	 * @param data
	 *            数据
	 * @return RecControlRow
	 */
	private RecControlRow createRecControlRow(Map<String, Object> data) {
		// 来源单据映射核心字段
		RecControlRow recControlRow = new RecControlRow();
		// 上游关联单据行
		recControlRow.setBfRowIds((List<BFRowId>) data.get("bfRowIds"));
		// 来源单据Id
		recControlRow.setBillId((Long) data.get("billId"));
		// 来源单据行Id
		recControlRow.setRowId((Long) data.get("rowId"));
		// 来源单据明细商品含税金额
		recControlRow.setAmountAndTax((BigDecimal) data.get("amount"));
		// 维度值键
		recControlRow.setDimValueKey((String) data.get("dimValueKey"));
		// The casts above throw ClassCastException on values of another type. The setter is
		// skipped for a null or empty map, so enrichControlRowDimKeys sees either usable values or
		// whatever RecControlRow holds by default.
		@SuppressWarnings("unchecked")
		Map<String, Object> dimFieldValues = (Map<String, Object>) data.get("dimFieldValues");
		if (dimFieldValues != null && !dimFieldValues.isEmpty()) {
			recControlRow.setDimFieldValues(dimFieldValues);
		}
		// amount becomes the row's tax-inclusive amount, the value summed per composite key in
		// executeOpRecController.
		return recControlRow;
	}

	/**
	 * 库存事务的业务方向是否为反向
	 *
	 * @param invSchemeId
	 *            库存事务Id
	 * @return false for 正向,true for 反向
	 */
	private boolean negativeBill(Long invSchemeId) {
		// A null or zero id, an unknown scheme and a scheme without a transceiver type all count
		// as forward.
		if (invSchemeId == null || invSchemeId == 0) {
			return false;
		}
		// Only transceivertype is requested; the result may come from the platform cache.
		DynamicObject invScheme = BusinessDataServiceHelper.loadSingleFromCache(invSchemeId, "im_invscheme",
				"transceivertype");
		if (invScheme == null) {
			return false;
		}
		DynamicObject transceiverType = invScheme.getDynamicObject("transceivertype");
		if (transceiverType == null) {
			return false;
		}
		String bizDirection = transceiverType.getString("bizdirection");
		// Any bizdirection other than the reverse constant, including null, counts as forward.
		return BIZDIRECTION_INVERSE.equals(bizDirection);
	}

	/**
	 * 管控生效规则 先收款后发货，发货金额≤已收金额
	 *
	 * @param salValidIdMap
	 *            销售订单-管控单据
	 * @param validAmountMap
	 *            管控单据-复合键金额
	 * @param sourceBFRowMap
	 *            管控单据-销售订单
	 * @param operateName
	 *            操作名称
	 * @param entityNumber
	 *            管控单据标识
	 * @param dimContext
	 *            维度上下文
	 * @return Map<来源单据Id, errMsg>
	 */
	private Map<Long, String> doPayControlValid(Map<Long, Set<Long>> salValidIdMap,
			Map<Long, Map<String, BigDecimal>> validAmountMap, Map<Long, Set<Long>> sourceBFRowMap, String operateName,
			String entityNumber, DimContext dimContext) {
		// For each bill, the first order that yields a message ends that bill's checks; other
		// bills are still checked.
		Map<Long, String> executeResultMap = new HashMap<>();
		// Downstream amounts are loaded at most once per call and shared by every bill and order
		// checked afterwards.
		boolean hasQueryDeliverAmount = false;
		Map<Long, Map<String, BigDecimal>> deliverAmountMap = null;
		// 查询是否启用预收款
		QFilter paramFilter = new QFilter("number", "=", "SM00001");
		// Loads the application-level parameter with this number. When it is absent or not
		// enabled, the received amount is the sum of recamount over all plan rows; when enabled,
		// only controlling plan rows supply it.
		DynamicObject advancePayParam = BusinessDataServiceHelper.loadSingleFromCache("sbs_scmcapplevelparam",
				"enable", paramFilter.toArray());
		boolean enableAdvancePayParam = advancePayParam != null && advancePayParam.getBoolean("enable");
		// The context is closed when the block ends, together with the datasets created inside it.
		try (AlgoContext context = Algo.newContext()) {
			// 查询销售订单收款计划信息
			DataSet orderInfoDs;
			// Only plan rows flagged r_needrecadvance are read, so an order without such rows
			// returns none and passes.
			QFilter idQFilter = new QFilter("id", "in", salValidIdMap.keySet());
			idQFilter.and("recplanentry.r_needrecadvance", "=", Boolean.TRUE);
			// Each result row is one receipt-plan row carrying its order's id and billno, so one
			// order yields several rows.
			orderInfoDs = QueryServiceHelper.queryDataSet("getorderinfo", "sm_salorder",
					"id,billno,recplanentry.id recplanentryid,recplanentry.r_recadvancerate recadvancerate,recplanentry.r_recadvanceamount recadvanceamount,recplanentry.r_needrecadvance needrecadvance,recplanentry.r_prepayctrlstrategy prepayctrlstrategy,recplanentry.r_recamount recamount,recplanentry.r_controlsend controlsend",
					idQFilter.toArray(), null);
			// 按订单ID分组
			Map<Long, List<Row>> orderInfoMap = new HashMap<>(16);
			// Groups plan rows by order id so each order is looked up once per bill that links to
			// it.
			for (Row row : orderInfoDs.copy()) {
				orderInfoMap.computeIfAbsent(row.getLong("id"), key -> new ArrayList<>()).add(row);
			}
			for (Map.Entry<Long, Set<Long>> entry : sourceBFRowMap.entrySet()) {
				Long validDataBillId = entry.getKey();
				Set<Long> salOrderIds = entry.getValue();
				for (Long salOrderId : salOrderIds) {
					List<Row> recPlanRows = orderInfoMap.get(salOrderId);
					// An order with no flagged plan rows imposes no check on this bill.
					if (recPlanRows == null || recPlanRows.isEmpty()) {
						continue;
					}
					// 按维度校验上游单据累计收款金额
					Map<Long, String> rowDimKeys = dimContext.getOrderRecPlanDimKeys().get(salOrderId);
					// Orders whose dimension defines plan-entry fields are checked per dimension;
					// all others are checked on order totals.
					boolean hasDim = rowDimKeys != null && !rowDimKeys.isEmpty();
					if (hasDim) {
						// 按维度分组校验
						String errMsg = doPayControlValidByDim(recPlanRows, rowDimKeys, validDataBillId, salOrderId,
								validAmountMap, salValidIdMap, entityNumber, operateName,
								enableAdvancePayParam, hasQueryDeliverAmount, deliverAmountMap,
								dimContext.getDimKeyDisplayMap());
						// The sentinel means the first pass stopped at the second check. Amounts
						// are loaded once, then the same validator runs again with the flag forced
						// true, so it cannot return the sentinel a second time.
						if (NEED_QUERY_DELIVER_AMOUNT.equals(errMsg)) {
							if (!hasQueryDeliverAmount) {
								hasQueryDeliverAmount = true;
								// Built from all orders and bills of this call, not just the
								// current one, which is why one load serves every later order.
								deliverAmountMap = getDeliverAmountMap(entityNumber, salValidIdMap, validAmountMap,
										dimContext.getEntryDimKeyMap());
								trackLog.info("deliverAmountMap : " + SerializationUtils.toJsonString(deliverAmountMap));
							}
							errMsg = doPayControlValidByDim(recPlanRows, rowDimKeys, validDataBillId, salOrderId,
									validAmountMap, salValidIdMap, entityNumber, operateName,
									enableAdvancePayParam, true, deliverAmountMap,
									dimContext.getDimKeyDisplayMap());
						}
						// A non-empty message records the failure and stops this bill's remaining
						// orders.
						if (errMsg != null && !errMsg.isEmpty()) {
							executeResultMap.put(validDataBillId, errMsg);
							break;
						}
					} else {
						// 无维度时按订单汇总校验
						String orderDimDisplay = dimContext.getOrderDimDisplayMap().getOrDefault(salOrderId, "");
						String errMsg = doPayControlValidNoDim(recPlanRows, validDataBillId, salOrderId,
								validAmountMap, salValidIdMap, entityNumber, operateName,
								enableAdvancePayParam, hasQueryDeliverAmount, deliverAmountMap,
								orderDimDisplay);
						if (NEED_QUERY_DELIVER_AMOUNT.equals(errMsg)) {
							if (!hasQueryDeliverAmount) {
								hasQueryDeliverAmount = true;
								deliverAmountMap = getDeliverAmountMap(entityNumber, salValidIdMap, validAmountMap,
										dimContext.getEntryDimKeyMap());
								trackLog.info("deliverAmountMap : " + SerializationUtils.toJsonString(deliverAmountMap));
							}
							errMsg = doPayControlValidNoDim(recPlanRows, validDataBillId, salOrderId,
									validAmountMap, salValidIdMap, entityNumber, operateName,
									enableAdvancePayParam, true, deliverAmountMap,
									orderDimDisplay);
						}
						if (errMsg != null && !errMsg.isEmpty()) {
							executeResultMap.put(validDataBillId, errMsg);
							break;
						}
					}
				}
			}
		}
		// Bills with no message are absent, which the caller reads as passing.
		return executeResultMap;
	}

	/**
	 * 无维度预收款校验，使用订单汇总值进行校验
	 */
	private String doPayControlValidNoDim(List<Row> recPlanRows, Long validDataBillId, Long salOrderId,
			Map<Long, Map<String, BigDecimal>> validAmountMap, Map<Long, Set<Long>> salValidIdMap,
			String entityNumber, String operateName, boolean enableAdvancePayParam,
			boolean hasQueryDeliverAmount, Map<Long, Map<String, BigDecimal>> deliverAmountMap,
			String orderDimDisplay) {
		// 维度信息后缀（用于提示文案）
		String dimSuffix = (orderDimDisplay != null && !orderDimDisplay.isEmpty())
				? " " + ResManager.loadKDString("{0}维度，", "DeliverControlServiceImpl_1", "scmc-sm-mservice",
						new Object[] { orderDimDisplay })
				: "";
		// Both flags start true, so only the branches below can fail a check.
		boolean firValidPass = true;
		boolean secValidPass = true;
		boolean isControlByRate = false;
		String payCtrlStrategy = null;
		BigDecimal recAdvanceRate = null;
		boolean isContainControl = false;
		BigDecimal totalRecAmount = BigDecimal.ZERO;
		BigDecimal recAdvanceAmount = BigDecimal.ZERO;
		BigDecimal totalDeliverAmount = BigDecimal.ZERO;
		// 按销售订单累加收款金额与收款比例
		for (Row recPlanRow : recPlanRows) {
			// 未启用预收款参数、计算累计成交金额
			if (!enableAdvancePayParam) {
				// Without the parameter, recamount of every plan row is summed, controlled or not;
				// e.g. rows of 30 and 50 give 80.
				totalRecAmount = totalRecAmount.add(recPlanRow.getBigDecimal("recamount"));
			}
			// When several plan rows control this entity, the last one read supplies the strategy,
			// rate, required advance and, with the parameter enabled, the received amount.
			if (entityNumber.equals(recPlanRow.getString("controlsend"))) {
				// 上游是否有控制发货校验的行
				isContainControl = true;
				// 校验关联销售订单条件
				payCtrlStrategy = recPlanRow.getString("prepayctrlstrategy");
				recAdvanceRate = recPlanRow.getBigDecimal("recadvancerate");
				recAdvanceAmount = recPlanRow.getBigDecimal("recadvanceamount");
				// 启用取收款金额 存在前置动作：维护收款金额；
				if (enableAdvancePayParam) {
					// Assigned, not added: with the parameter enabled, only the last controlling
					// row's recamount counts.
					totalRecAmount = recPlanRow.getBigDecimal("recamount");
				}
			}
		}
		// 存在控制发货校验行
		if (isContainControl) {
			// 第一重校验
			if (totalRecAmount.compareTo(recAdvanceAmount) < 0) {
				// 分支按发货策略管控
				if ("sm_delivernotice".equals(entityNumber)
						|| "im_saloutbill".equals(entityNumber)) {
					// Only delivery notices and sales outbound bills reach here; a strategy other
					// than actual or ratio limit fails as soon as received is below required.
					if (!isShipCtrlByPrepay(payCtrlStrategy)) {
						// 不按已收、按比例控制发货
						firValidPass = false;
					} else {
						// 按已收、按比例控制发货
						if (!hasQueryDeliverAmount) {
							// 若有必要存在二重校验则需要上层查询下游单据累计有效单据金额
							return NEED_QUERY_DELIVER_AMOUNT;
						}
						// 不存在待校验数据，不进行校验
						if (deliverAmountMap == null || deliverAmountMap.isEmpty()) {
							// No downstream amounts at all means the second check is skipped and
							// the bill passes.
							return null;
						}
						// 不存在有效金额
						Map<String, BigDecimal> salOrderIdToAmountMap = deliverAmountMap.get(validDataBillId);
						// No amounts credited to this bill means the second check is skipped for
						// it.
						if (salOrderIdToAmountMap == null || salOrderIdToAmountMap.isEmpty()) {
							return null;
						}
						// 二重校验 发货金额与已收金额做比较
						String compKey = buildCompositeKey(salOrderId, null);
						// Without dimensions the key is "orderId:", e.g. "42:"; an absent key
						// counts as zero, which passes whenever received is not negative.
						totalDeliverAmount = salOrderIdToAmountMap.getOrDefault(compKey, BigDecimal.ZERO);
						// 是否按比例管控
						isControlByRate = PrepaymentCtrlStrategyEnum.RATIO_PREPAYMENT_LIMIT.getValue().equals(payCtrlStrategy);
						if (isControlByRate) {
							// With the ratio strategy the delivered total is compared with
							// received divided by the rate; see checkTotalDeliverAmountByRate for
							// the arithmetic.
							secValidPass = checkTotalDeliverAmountByRate(totalDeliverAmount, totalRecAmount, recAdvanceRate);
						} else {
							secValidPass = checkTotalDeliverAmount(totalDeliverAmount, totalRecAmount);
						}
					}
				} else {
					// Any other entity has no second check: received below required fails
					// directly.
					firValidPass = false;
				}
				// 单据号
				String salOrderBillNo = recPlanRows.get(0).getString("billno");
				// The first-check message reports the received total against the required advance.
				if (!firValidPass) {
					logger.info(
							"AdvancePaymentValidator firValidPass false,entityNumber -> {},billId -> {},salOrderBillNo -> {},totalRecAmount -> {},recAdvanceAmount -> {}",
							entityNumber, validDataBillId, salOrderBillNo, totalRecAmount, recAdvanceAmount);
					String errMsg = ResManager.loadKDString(
							"根据上游销售订单的预收款履约控制策略，订单“{0}”{1}关联已收金额合计{2}小于应收金额{3}，不允许{4}。",
							"SM-W-002365", "scmc-sm-mservice",
							new Object[] { salOrderBillNo, dimSuffix, totalRecAmount, recAdvanceAmount, operateName });
					return errMsg;
				}
				// The second-check message also shows the rate when the ratio strategy applied.
				if (!secValidPass) {
					logger.info(
							"AdvancePaymentValidator secValidPass false,entityNumber -> {},billId -> {},totalDeliverAmount -> {},totalRecAmount -> {},recAdvanceAmount -> {}, recAdvanceRate ->{}",
							entityNumber, validDataBillId, salOrderBillNo, totalDeliverAmount, totalRecAmount,
							recAdvanceRate);
					String errMsg;
					if (isControlByRate) {
						errMsg = ResManager.loadKDString(
								"根据上游销售订单的预收款履约控制策略，订单“{0}”{1}关联累计发货金额{2}已超过累计预收金额{3}/预收比例{4}%，不允许{5}。",
								"SM-W-401405", "scmc-sm-mservice",
								new Object[] { salOrderBillNo, dimSuffix, totalDeliverAmount, totalRecAmount, recAdvanceRate,
										operateName });
					} else {
						errMsg = ResManager.loadKDString(
								"根据上游销售订单的预收款履约控制策略，订单“{0}”{1}关联累计发货金额{2}已超过累计预收金额{3}，不允许{4}。",
								"SM-W-261881", "scmc-sm-mservice",
								new Object[] { salOrderBillNo, dimSuffix, totalDeliverAmount, totalRecAmount, operateName });
					}
					return errMsg;
				}
				// Received was below required, but the second check passed.
				return null;
			}
		}
		// Reached when no plan row controls this entity or the received amount covers the required
		// advance.
		return null;
	}

	/**
	 * 按维度校验上游单据累计收款金额
	 * 收款计划行按维度分组汇总后分别校验
	 */
	private String doPayControlValidByDim(List<Row> recPlanRows, Map<Long, String> rowDimKeys,
			Long validDataBillId, Long salOrderId,
			Map<Long, Map<String, BigDecimal>> validAmountMap, Map<Long, Set<Long>> salValidIdMap,
			String entityNumber, String operateName, boolean enableAdvancePayParam,
			boolean hasQueryDeliverAmount, Map<Long, Map<String, BigDecimal>> deliverAmountMap,
			Map<String, String> dimKeyDisplayMap) {
		// All five maps are keyed by the plan-row dimension key; plan rows without a key in
		// rowDimKeys fall under "".
		Map<String, BigDecimal> dimRecAmountMap = new HashMap<>();
		Map<String, BigDecimal> dimAdvanceAmountMap = new HashMap<>();
		Map<String, Boolean> dimContainControlMap = new HashMap<>();
		Map<String, BigDecimal> dimRecAdvanceRateMap = new HashMap<>();
		Map<String, String> dimPayCtrlStrategyMap = new HashMap<>();
		for (Row recPlanRow : recPlanRows) {
			Long recPlanRowId = recPlanRow.getLong("recplanentryid");
			String dimKey = rowDimKeys.getOrDefault(recPlanRowId, "");
			// 未启用预收款参数、计算累计成交金额
			if (!enableAdvancePayParam) {
				// Without the parameter, recamount of every plan row in the dimension is summed,
				// controlled or not.
				dimRecAmountMap.merge(dimKey, recPlanRow.getBigDecimal("recamount"), BigDecimal::add);
			}
			// Only plan rows controlling this entity make a dimension eligible for checking.
			if (entityNumber.equals(recPlanRow.getString("controlsend"))) {
				// 上游是否有控制发货校验的行
				dimContainControlMap.put(dimKey, true);
				// 校验关联销售订单条件（同维度取第一个即可）
				dimPayCtrlStrategyMap.putIfAbsent(dimKey, recPlanRow.getString("prepayctrlstrategy"));
				dimRecAdvanceRateMap.putIfAbsent(dimKey, recPlanRow.getBigDecimal("recadvancerate"));
				// 应收单据金额按维度累加
				dimAdvanceAmountMap.merge(dimKey, recPlanRow.getBigDecimal("recadvanceamount"), BigDecimal::add);
				// 启用取收款金额 存在前置动作：维护收款金额；
				if (enableAdvancePayParam) {
					// Here received amounts of controlling rows are summed per dimension, whereas
					// doPayControlValidNoDim takes the last one.
					dimRecAmountMap.merge(dimKey, recPlanRow.getBigDecimal("recamount"), BigDecimal::add);
				}
			}
		}
		// Every plan row of one order carries the same billno, so the first row supplies it.
		String salOrderBillNo = recPlanRows.get(0).getString("billno");
		// 获取当前管控目标在此销售订单上对应的维度金额（精确匹配，兼容null维度）
		Map<String, BigDecimal> currentBillAmounts = validAmountMap.get(validDataBillId);
		List<String> errorMessages = new ArrayList<>();
		// 仅校验当前管控目标所属维度的预收款，不影响其他维度
		for (Map.Entry<String, Boolean> dimEntry : dimContainControlMap.entrySet()) {
			String dimKey = dimEntry.getKey();
			String compKey = buildCompositeKey(salOrderId, dimKey);
			// 当前管控目标不在此维度下，跳过校验
			if (currentBillAmounts == null || !currentBillAmounts.containsKey(compKey)) {
				continue;
			}
			BigDecimal totalRecAmount = dimRecAmountMap.getOrDefault(dimKey, BigDecimal.ZERO);
			BigDecimal recAdvanceAmount = dimAdvanceAmountMap.getOrDefault(dimKey, BigDecimal.ZERO);
			// A dimension passes when received is at least the required advance.
			if (totalRecAmount.compareTo(recAdvanceAmount) >= 0) {
				continue;
			}
			String payCtrlStrategy = dimPayCtrlStrategyMap.get(dimKey);
			BigDecimal recAdvanceRate = dimRecAdvanceRateMap.get(dimKey);
			// Entities other than delivery notices and sales outbound bills have no second check,
			// so received below required fails the dimension.
			if (!"sm_delivernotice".equals(entityNumber)
					&& !"im_saloutbill".equals(entityNumber)) {
				logger.info("doPayControlValidByDim firValidPass false, dimKey -> {}, salOrderBillNo -> {}, totalRecAmount -> {}, recAdvanceAmount -> {}",
						dimKey, salOrderBillNo, totalRecAmount, recAdvanceAmount);
				// 错误提示后缀
				String dimSuffix = " " + ResManager.loadKDString("{0}维度，", "DeliverControlServiceImpl_1",
						"scmc-sm-mservice", new Object[] { dimKeyDisplayMap.getOrDefault(dimKey, dimKey) });
				String errMsg = ResManager.loadKDString(
						"根据上游销售订单的预收款履约控制策略，订单“{0}”{1}关联已收金额合计{2}小于应收金额{3}，不允许{4}。",
						"SM-W-002365", "scmc-sm-mservice",
						new Object[] { salOrderBillNo, dimSuffix, totalRecAmount, recAdvanceAmount, operateName });
				// Messages are gathered rather than returned, so one result can list several
				// failing dimensions.
				errorMessages.add(errMsg);
				continue;
			}
			// A strategy other than actual or ratio limit fails the dimension without a second
			// check.
			if (!isShipCtrlByPrepay(payCtrlStrategy)) {
				logger.info("doPayControlValidByDim firValidPass false, dimKey -> {}, salOrderBillNo -> {}, totalRecAmount -> {}, recAdvanceAmount -> {}",
						dimKey, salOrderBillNo, totalRecAmount, recAdvanceAmount);
				String dimSuffix = " " + ResManager.loadKDString("{0}维度，", "DeliverControlServiceImpl_1",
						"scmc-sm-mservice", new Object[] { dimKeyDisplayMap.getOrDefault(dimKey, dimKey) });
				String errMsg = ResManager.loadKDString(
						"根据上游销售订单的预收款履约控制策略，订单“{0}”{1}关联已收金额合计{2}小于应收金额{3}，不允许{4}。",
						"SM-W-002365", "scmc-sm-mservice",
						new Object[] { salOrderBillNo, dimSuffix, totalRecAmount, recAdvanceAmount, operateName });
				errorMessages.add(errMsg);
				continue;
			}
			// 二重校验
			if (!hasQueryDeliverAmount) {
				return NEED_QUERY_DELIVER_AMOUNT;
			}
			// No downstream amounts at all skips the second check for this dimension.
			if (deliverAmountMap == null || deliverAmountMap.isEmpty()) {
				continue;
			}
			Map<String, BigDecimal> salOrderIdToAmountMap = deliverAmountMap.get(validDataBillId);
			if (salOrderIdToAmountMap == null || salOrderIdToAmountMap.isEmpty()) {
				continue;
			}
			// An absent key counts as zero delivered for this dimension.
			BigDecimal totalDeliverAmount = salOrderIdToAmountMap.getOrDefault(compKey, BigDecimal.ZERO);
			// Each dimension uses the strategy taken from its first controlling plan row.
			boolean isControlByRate = PrepaymentCtrlStrategyEnum.RATIO_PREPAYMENT_LIMIT.getValue().equals(payCtrlStrategy);
			boolean secValidPass;
			if (isControlByRate) {
				secValidPass = checkTotalDeliverAmountByRate(totalDeliverAmount, totalRecAmount, recAdvanceRate);
			} else {
				secValidPass = checkTotalDeliverAmount(totalDeliverAmount, totalRecAmount);
			}
			if (!secValidPass) {
				logger.info("doPayControlValidByDim secValidPass false, dimKey -> {}, salOrderBillNo -> {}, totalDeliverAmount -> {}, totalRecAmount -> {}, recAdvanceRate -> {}",
						dimKey, salOrderBillNo, totalDeliverAmount, totalRecAmount, recAdvanceRate);
				String dimSuffix = " " + ResManager.loadKDString("{0}维度，", "DeliverControlServiceImpl_1",
						"scmc-sm-mservice", new Object[] { dimKeyDisplayMap.getOrDefault(dimKey, dimKey) });
				if (isControlByRate) {
					String errMsg = ResManager.loadKDString(
							"根据上游销售订单的预收款履约控制策略，订单“{0}”{1}关联累计发货金额{2}已超过累计预收金额{3}/预收比例{4}%，不允许{5}。",
							"SM-W-401405", "scmc-sm-mservice",
							new Object[] { salOrderBillNo, dimSuffix, totalDeliverAmount, totalRecAmount, recAdvanceRate,
									operateName });
					// The ratio message adds the rate as a percentage.
					errorMessages.add(errMsg);
				} else {
					String errMsg = ResManager.loadKDString(
							"根据上游销售订单的预收款履约控制策略，订单“{0}”{1}关联累计发货金额{2}已超过累计预收金额{3}，不允许{4}。",
							"SM-W-261881", "scmc-sm-mservice",
							new Object[] { salOrderBillNo, dimSuffix, totalDeliverAmount, totalRecAmount,
									operateName });
					errorMessages.add(errMsg);
				}
			}
		}
		// Messages are joined with line breaks; null means every checked dimension passed.
		return errorMessages.isEmpty() ? null : String.join("\n", errorMessages);
	}

	/**
	 * 按维度字段路径从销售单据分录行构建维度值键
	 *
	 * @param entryRow 分录行对象
	 * @param fieldPaths 维度字段路径列表（如["material","lot"]）
	 * @return 维度值键（如"1001820|1003821"）
	 */
	private String buildDimKeyFromEntryRow(DynamicObject entryRow, List<String> fieldPaths) {
		// Each field contributes one slot, joined by "|", so key positions always match
		// fieldPaths; e.g. paths [lot, material] with no lot field and material id 1001 give
		// "0|1001".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fieldPaths.size(); i++) {
			if (i > 0) {
				sb.append("|");
			}
			String fieldPath = fieldPaths.get(i);
			// Fields absent from the row's entity type are written as 0 rather than skipped,
			// keeping later positions aligned.
			if (!entryRow.getDataEntityType().getProperties().containsKey(fieldPath)) {
				sb.append("0");
				continue;
			}
			Object val = entryRow.get(fieldPath);
			// Values that are not references yield 0 through getDimFieldIdValue, so they do not
			// distinguish keys.
			sb.append(getDimFieldIdValue(val));
		}
		return sb.toString();
	}

	/**
	 * 按维度字段路径从分录行构建可读的维度显示文本
	 *
	 * @param entryRow 分录行对象
	 * @param fieldPaths 维度字段路径列表
	 * @return 维度显示文本（如"【BM-X01+LOT-001】"）
	 */
	private String buildDimDisplayFromEntryRow(DynamicObject entryRow, List<String> fieldPaths) {
		// Unlike the key builder, absent fields and empty texts are skipped; parts are joined with
		// "+" and wrapped in 【】, and an empty result gives "".
		StringBuilder sb = new StringBuilder();
		for (String fieldPath : fieldPaths) {
			if (!entryRow.getDataEntityType().getProperties().containsKey(fieldPath)) {
				continue;
			}
			Object val = entryRow.get(fieldPath);
			String display = getDimFieldDisplayValue(val);
			if (display != null && !display.isEmpty()) {
				if (sb.length() > 0) {
					sb.append("+");
				}
				sb.append(display);
			}
		}
		return sb.length() > 0 ? "【" + sb + "】" : "";
	}

	/**
	 * 获取维度字段的可读显示值
	 * 对于动态对象，优先取编码/名称而非内部Id
	 *
	 * @param val 字段值
	 * @return 可读的显示值
	 */
	private String getDimFieldDisplayValue(Object val) {
		// Preference order: the master's number, then the object's own number, then its name, then
		// its primary key as text.
		if (val instanceof DynamicObject) {
			DynamicObject dObj = (DynamicObject) val;
			if (dObj.getDataEntityType().getProperties().containsKey("masterid")) {
				Object masterObj = dObj.get("masterid");
				if (masterObj instanceof DynamicObject) {
					DynamicObject master = (DynamicObject) masterObj;
					if (master.getDataEntityType().getProperties().containsKey("number")) {
						String number = master.getString("number");
						if (number != null && !number.isEmpty()) {
							return number;
						}
					}
				}
			}
			if (dObj.getDataEntityType().getProperties().containsKey("number")) {
				String number = dObj.getString("number");
				if (number != null && !number.isEmpty()) {
					return number;
				}
			}
			if (dObj.getDataEntityType().getProperties().containsKey("name")) {
				String name = dObj.getString("name");
				if (name != null && !name.isEmpty()) {
					return name;
				}
			}
			// Reached when no readable text was found, so the raw id is shown.
			return String.valueOf(dObj.getPkValue());
		}
		// Plain values use toString; null yields null, which the display builder skips.
		if (val != null) {
			return val.toString();
		}
		return null;
	}

	/**
	 * 获取维度字段值的Id（用于构建维度值键）
	 */
	private long getDimFieldIdValue(Object val) {
		// Prefers a non-zero Long master id, whether masterid holds a reference or the id itself,
		// so different versions sharing one master give one key.
		if (val instanceof DynamicObject) {
			DynamicObject dObj = (DynamicObject) val;
			if (dObj.getDataEntityType().getProperties().containsKey("masterid")) {
				Object masterId = dObj.get("masterid");
				if (masterId instanceof DynamicObject) {
					masterId = ((DynamicObject) masterId).getPkValue();
				}
				if (masterId instanceof Long && (Long) masterId != 0L) {
					return (Long) masterId;
				}
			}
			Object pk = dObj.getPkValue();
			// Falls back to the object's own id when it is a Long; any other id type, and any
			// non-reference value, gives 0.
			return pk instanceof Long ? (Long) pk : 0L;
		}
		return 0L;
	}

	/**
	 * 是否按已收、按比例控制发货
	 */
	private boolean isShipCtrlByPrepay(String payCtrlStrategy) {
		// True for both the actual-received and the ratio limit strategies; these are the only
		// strategies that reach the second check.
		return PrepaymentCtrlStrategyEnum.ACTUAL_PREPAYMENT_LIMIT.getValue().equals(payCtrlStrategy)
				|| PrepaymentCtrlStrategyEnum.RATIO_PREPAYMENT_LIMIT.getValue().equals(payCtrlStrategy);
	}

	/**
	 * 获取管控目标对应单据中的合计有效金额（按销售订单ID+维度分组）
	 *
	 * @param entityNumber
	 *            单据标识
	 * @param salValidIdMap
	 *            销售订单-管控单据ID
	 * @param validAmountMap
	 *            管控单据-复合键金额（用于补充当前未写库单据的金额）
	 * @param entryDimKeyMap
	 *            业务单据分录id-维度值键
	 * @return 管控对象Id-复合键金额（金额按订单+维度分别累加，嵌套结构避免key冲突）
	 */
	private Map<Long, Map<String, BigDecimal>> getDeliverAmountMap(String entityNumber,
			Map<Long, Set<Long>> salValidIdMap, Map<Long, Map<String, BigDecimal>> validAmountMap,
			Map<Long, String> entryDimKeyMap) {
		// Result: controlled bill id to composite key to the cumulative amount of other downstream
		// bills, plus the bill's own current amounts.
		Map<Long, Map<String, BigDecimal>> deliverAmountMap = new ConcurrentHashMap<>();
		// 查询下游关联需管控的销售出库/发货通知
		List<BFRowLinkDownNode> billLinkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes("sm_salorder",
				salValidIdMap.keySet().toArray(new Long[0]), OperateOption.create());
		// 不存在有效下游关联单据，直接返回
		if (billLinkDownNodes == null || billLinkDownNodes.isEmpty()) {
			// With no downstream links, the result holds only the current bills' own amounts.
			addCurrentValidAmount(deliverAmountMap, validAmountMap);
			return deliverAmountMap;
		}
		// 来源单据分录：目标单据分录
		List<Object[]> linkDsList = new ArrayList<>(billLinkDownNodes.size());
		// 来源单据分录-来源单据
		Map<Long, Long> validEntryIdToSalOrderMap = new HashMap<>(16);
		// 有效单据分录
		Set<Long> linkDownEntryIds = new HashSet<>(billLinkDownNodes.size());
		// 数据转换及分组
		billLinkDownNodes.forEach(node -> {
			// Each node is a sales-order row; descendants at any depth are kept only when they
			// belong to the controlling entity.
			Long salOrderId = node.getRowId().getBillId();
			Long salOrderEntryId = node.getRowId().getEntryId();
			List<BFRowLinkDownNode> childNodes = node.findAllChildNodes();
			if (childNodes != null && !childNodes.isEmpty()) {
				Set<Long> validEntryIdSet = childNodes.stream().map(BFRowLinkDownNode::getRowId)
						.filter(Objects::nonNull).filter(rowId -> isSameEntity(rowId, entityNumber)).map(BFRowId::getEntryId)
						.filter(Objects::nonNull).collect(Collectors.toSet());
				if (CollectionUtils.isNotEmpty(validEntryIdSet)) {
					linkDownEntryIds.addAll(validEntryIdSet);
					validEntryIdSet.forEach(validEntryId -> {
						// Each array becomes a row of linkDs: order id, downstream entry id, order
						// entry id.
						Object[] arr = new Object[3];
						// 来源单据id→sm_salorder.id
						arr[0] = salOrderId;
						// 目标单据分录id→@current
						arr[1] = validEntryId;
						// 来源单据分录id→sm_salorder.entry.id
						arr[2] = salOrderEntryId;
						// 来源单据分录-来源单据
						validEntryIdToSalOrderMap.put(validEntryId, salOrderId);
						// 按原始关联顺序追加到linkDsList
						linkDsList.add(arr);
					});
				}
			}
		});
		// Field order must match the array layout built above.
		List<Field> fields = new ArrayList<>();
		fields.add(new Field("salorderid", DataType.LongType));
		fields.add(new Field("validentryid", DataType.LongType));
		fields.add(new Field("salorderentryid", DataType.LongType));
		try (AlgoContext context = Algo.newContext()) {
			// 查询管控对象有效单据数据
			DataSet allLinkBillDs;
			// Delivery notices go through processDeliverNotice, which also rebuilds closed rows;
			// other entities add charge-off rows, then query amounts directly.
			if ("sm_delivernotice".equals(entityNumber)) {
				// 有效单据过滤
				QFilter billFilter = getBillFilter(validAmountMap.keySet(), linkDownEntryIds, entityNumber);
				allLinkBillDs = processDeliverNotice(billFilter);
			} else {
				// 补充冲销数据行后过滤有效单据
				addChargeBillInfo(linkDownEntryIds, linkDsList, validEntryIdToSalOrderMap);
				QFilter billFilter = getBillFilter(validAmountMap.keySet(), linkDownEntryIds, entityNumber);
				allLinkBillDs =
						QueryServiceHelper.queryDataSet("getvalidinfo", entityNumber,
						"id,billentry.id entryid,billentry.amountandtax amountandtax", billFilter.toArray(), null);
			}
			// In-memory dataset of the link arrays; the inner join keeps only downstream entries
			// that passed the bill filter.
			DataSet linkDs = Algo.create("queryBillLinkDown").createDataSet(linkDsList.iterator(),
					new RowMeta(fields.toArray(new Field[0])));
			// inner join 得到计算数据
			DataSet validInfoDs = allLinkBillDs.join(linkDs, JoinType.INNER).on("entryid", "validentryid")
					.select(new String[] { "salorderid", "salorderentryid", "id", "amountandtax" }).finish();
			// 按销售订单分录→维度金额累加（嵌套Map避免key冲突）
			Map<Long, Map<Long, BigDecimal>> entryGrouped = new HashMap<>();
			// A downstream entry linked to two order entries yields two joined rows and is counted
			// once per order entry.
			validInfoDs.forEach(row -> {
				Long salOrderId = (Long) row.get("salorderid");
				Long salOrderEntryIdVal = (Long) row.get("salorderentryid");
				BigDecimal amt = row.getBigDecimal("amountandtax");
				// Sums per order entry first, so dimension keys can then be looked up by order
				// entry id.
				entryGrouped.computeIfAbsent(salOrderId, key -> new HashMap<>()).merge(salOrderEntryIdVal, amt, BigDecimal::add);
			});
			// 按订单+维度聚合：将每个订单的分录级金额按维度分组累加
			entryGrouped.forEach((salOrderId, entryAmtMap) -> {
				// 只为有关联管控单据的订单设置
				if (!salValidIdMap.containsKey(salOrderId)) {
					return;
				}
				Set<Long> validBillIds = salValidIdMap.get(salOrderId);
				if (validBillIds == null || validBillIds.isEmpty()) {
					return;
				}
				Map<String, BigDecimal> dimAmtMap = new HashMap<>();
				entryAmtMap.forEach((salEntryId, amt) -> {
					// 获取该分录行的维度复合键
					String dimKey = entryDimKeyMap.getOrDefault(salEntryId, "");
					String compKey = buildCompositeKey(salOrderId, dimKey.isEmpty() ? null : dimKey);
					dimAmtMap.merge(compKey, amt, BigDecimal::add);
				});
				// Each order-and-dimension total is credited in full to every bill linked to that
				// order; e.g. 500 downstream on order 9, linked to two bills, gives each bill 500.
				validBillIds.forEach(validBillId -> {
					Map<String, BigDecimal> salOrderIdToAmountMap = deliverAmountMap.computeIfAbsent(validBillId,
							key -> new ConcurrentHashMap<>(4));
					dimAmtMap.forEach((compKey, amt) -> {
						salOrderIdToAmountMap.merge(compKey, amt, BigDecimal::add);
					});
				});
			});
		}
		// Runs on both paths, so the current bills' own amounts are always included.
		addCurrentValidAmount(deliverAmountMap, validAmountMap);
		return deliverAmountMap;
	}

	/**
	 * add im_saloutbill的charge off数据行
	 *
	 * @param linkDownEntryIds
	 *            有效单据分录
	 * @param linkDsList
	 *            关联数据行
	 * @param validEntryIdToSalOrderMap
	 *            目标单据分录-销售订单
	 */
	private void addChargeBillInfo(Set<Long> linkDownEntryIds, List<Object[]> linkDsList,
			Map<Long, Long> validEntryIdToSalOrderMap) {
		// add im_saloutbill的charge off数据行
		QFilter chargeQFilter = new QFilter("billentry.srcbillentryid", "in", linkDownEntryIds);
		// Finds sales outbound entries flagged as charge-off whose source entry is one of the
		// entries already linked.
		chargeQFilter.and("ischargeoff", "=", Boolean.TRUE);
		// Always queries im_saloutbill, the only entity that reaches this method.
		DataSet chargeDs = QueryServiceHelper.queryDataSet("getischargeoffinfo", "im_saloutbill",
				"billentry.id entryid,billentry.srcbillentryid srcbillentryid", chargeQFilter.toArray(), null);
		chargeDs.forEach(row -> {
			Long entryId = row.getLong("entryid");
			// add returns false for entries already known, so each charge-off entry is appended
			// only once.
			if (linkDownEntryIds.add(entryId)) {
				Long srcBillEntryId = row.getLong("srcbillentryid");
				// 来源单据分录id→sm_salorder.id
				Long salOrderId = validEntryIdToSalOrderMap.get(srcBillEntryId);
				Long salOrderEntryId = 0L;
				// 用srcBillEntryId找回原始解析记录中的salOrderEntryId
				for (Object[] arr : linkDsList) {
					if (Objects.equals(arr[1], srcBillEntryId)) {
						salOrderEntryId = (Long) arr[2];
						break;
					}
				}
				Object[] arr = new Object[3];
				// 来源单据id→sm_salorder.id
				arr[0] = salOrderId;
				// 目标单据分录id→@current
				arr[1] = entryId;
				// 来源单据分录id→sm_salorder.entry.id
				arr[2] = salOrderEntryId;
				// The new row joins the downstream amounts like any directly linked entry.
				linkDsList.add(arr);
			}
		});
	}

	/**
	 * 发货通知单有效单据查询
	 *
	 * @param billFilter
	 *            发货通知单DS QFilter
	 * @return 未关闭数据与重构后的已关闭数据
	 */
	private DataSet processDeliverNotice(QFilter billFilter) {
		// 查询全部关联发货通知单
		DataSet allLinkBillDs = QueryServiceHelper.queryDataSet("getdelivernoticeinfo",
				"sm_delivernotice",
				"id,closestatus,billentry.rowclosestatus rowclosestatus,billentry.id entryid,billentry.amountandtax amountandtax",
				billFilter.toArray(), null);
		// 单据与分录均未关闭
		DataSet unCloseBillDs = allLinkBillDs
				.filter("closestatus != '" + CLOSED_STATUS + "' and rowclosestatus != '" + CLOSED_STATUS + "'")
				.select("id,entryid,amountandtax");
		// 单据关闭 或 分录关闭
		DataSet closeBillDs = allLinkBillDs.filter("closestatus = '" + CLOSED_STATUS + "' or (closestatus != '"
				+ CLOSED_STATUS + "' and rowclosestatus = '" + CLOSED_STATUS + "')");
		// Holds ids of bills that are closed or have at least one closed row; such bills are
		// reloaded whole.
		Set<Long> closeBillIds = new HashSet<>(16);
		closeBillDs.forEach(row -> closeBillIds.add(row.getLong("id")));
		if (CollectionUtils.isNotEmpty(closeBillIds)) {
			// Columns match unCloseBillDs, so the union lines up column for column.
			List<Field> fields = Arrays.asList(new Field("id", DataType.LongType),
					new Field("entryid", DataType.LongType), new Field("amountandtax", DataType.BigDecimalType));
			DataSetBuilder builder = Algo.create("getAllLinkBillDs")
					.createDataSetBuilder(new RowMeta(fields.toArray(new Field[0])));
			// Loads in batches sized by RecControlHelper instead of all at once.
			List<List<Long>> batches = RecControlHelper.splitIntoBatches(closeBillIds); // 数据加载分批
			for (List<Long> batchBillIds : batches) {
				// A full load is used because the amount rebuild reads entry fields the query
				// above did not select.
				DynamicObject[] loadBills = BusinessDataServiceHelper.load(batchBillIds.toArray(new Long[0]),
						EntityMetadataCache.getDataEntityType("sm_delivernotice"));
				// A batch that loads nothing is skipped.
				if (loadBills == null || loadBills.length <= 0) {
					continue;
				}
				// 已关闭发货通知单重构
				rebuildCloseDataBill(loadBills, builder);
			}
			// union关闭的单据数据
			return unCloseBillDs.union(builder.build());
		}
		// Without closed rows, only the open rows are returned.
		return unCloseBillDs;
	}

	/**
	 * 重构已关闭发货通知单，按出库数量重算关闭行金额
	 *
	 * @param loadBills
	 *            查询到的已经关闭发货通知单对应的动态单
	 * @param builder
	 *            已关闭发货通知单ds构建器{@link DataSetBuilder}
	 */
	private void rebuildCloseDataBill(DynamicObject[] loadBills, DataSetBuilder builder) {
		// Collects bills that still have entries; only these are appended to the builder.
		List<DynamicObject> billList = new ArrayList<>(loadBills.length);
		for (DynamicObject bill : loadBills) {
			DynamicObjectCollection billEntries = bill.getDynamicObjectCollection("billentry");
			// Bills with no entries add no rows.
			if (CollectionUtils.isEmpty(billEntries)) {
				continue;
			}
			// Rows are kept if the header or the row itself is closed; open rows of an open bill
			// already come from the unclosed query, so no row is counted twice.
			billList.add(bill);
			// 移除未关闭的数据行
			billEntries.removeIf(entry -> (entry != null) && (!Objects.equals(CLOSED_STATUS, bill.getString("closestatus")))
					&& (!Objects.equals(CLOSED_STATUS, entry.getString("rowclosestatus"))));
			// Sets qty to invqty on each kept row, then calls BillTplHelper on the whole bill;
			// amountandtax is read only after all these calls.
			billEntries.stream().filter(Objects::nonNull).forEach(entry -> {
				// 金额重构
				entry.set("qty", entry.getBigDecimal("invqty"));
				BillTplHelper.processAmount4BotpConvert(bill);
			});
		}
		// 重构发货通知单
		billList.forEach(billItem -> {
			// 发货通知单id
			Long billId = billItem.getLong("id");
			// Entries were trimmed above, so only closed rows reach the builder.
			DynamicObjectCollection billEntries = billItem.getDynamicObjectCollection("billentry");
			billEntries.stream().filter(Objects::nonNull).forEach(entry -> {
				// Row layout is id, entryid, amountandtax, matching the builder's RowMeta.
				Object[] arr = { billId, entry.getLong("id"), entry.getBigDecimal("amountandtax") };
				builder.append(arr);
			});
		});
	}

	/**
	 * 累加当前管控单据的金额
	 *
	 * @param deliverAmountMap
	 *            下游已有有效金额
	 * @param validAmountMap
	 *            当前管控单据金额
	 */
	private void addCurrentValidAmount(Map<Long, Map<String, BigDecimal>> deliverAmountMap,
			Map<Long, Map<String, BigDecimal>> validAmountMap) {
		// Adds each controlled bill's own current amounts; e.g. 300 downstream on "7:" plus 100
		// current gives 400.
		validAmountMap.forEach((validBillId, currentOrderIdToAmountMap) -> {
			Map<String, BigDecimal> queryDeliverAmountMap = deliverAmountMap.get(validBillId);
			// An existing map is merged in place.
			if (queryDeliverAmountMap != null) {
				// 不为空就相加
				currentOrderIdToAmountMap.forEach((compKey, amount) ->
					queryDeliverAmountMap.merge(compKey, amount, BigDecimal::add));
			} else {
				// A copy is stored, so later merges do not alter the inner maps of validAmountMap.
				deliverAmountMap.put(validBillId, new HashMap<>(currentOrderIdToAmountMap));
			}
		});
	}

	/**
	 * 有效单据查询filter
	 * 
	 * @param validBillIds
	 *            当前管控单据
	 * @param linkDownEntryIds
	 *            单据行id
	 * @param entityNumber
	 *            单据标识
	 * @return 有效单据filter
	 */
	private QFilter getBillFilter(Set<Long> validBillIds, Set<Long> linkDownEntryIds, String entityNumber) {
		// Limits the query to linked downstream entries and excludes the bills under validation,
		// whose amounts come from the caller.
		QFilter billQFilter = new QFilter("billentry.id", "in", linkDownEntryIds);
		billQFilter.and(new QFilter("id", "not in", validBillIds));
		// For sales outbound bills, virtual bills are excluded, and so are bills whose inventory
		// scheme has one of the listed numbers.
		if ("im_saloutbill".equals(entityNumber)) {
			// 非虚单
			QFilter salOutQFilter = new QFilter("isvirtualbill", "=", Boolean.FALSE);
			// 排除指定编码的库存事务
			QFilter invTypeQFilter = new QFilter("number", "in", new String[] { "231", "2311" });
			List<Object> outInvTypeIds = QueryServiceHelper.queryPrimaryKeys("im_invscheme", invTypeQFilter.toArray(),
					null, -1);
			// If none of those schemes exist, no scheme filter is added.
			if (outInvTypeIds != null && !outInvTypeIds.isEmpty()) {
				salOutQFilter.and(new QFilter("invscheme", "not in", outInvTypeIds));
			}
			billQFilter.and(salOutQFilter);
		}
		return billQFilter;
	}

	/**
	 * 是否销售订单
	 *
	 * @param node
	 *            关联行
	 * @return true for yes, false for no
	 */
	private boolean isSalOrder(BFRowId node) {
		// Compares the row's table id with the sales-order entity.
		return RecControlHelper.isSameEntity(node.getTableId(), "sm_salorder");
	}

	/**
	 * 单据是否同一类型
	 *
	 * @param node
	 *            关联行
	 * @param expectEntityNumber
	 *            期望的单据标识
	 * @return true for yes, false for no
	 */
	private boolean isSameEntity(BFRowId node, String expectEntityNumber) {
		// Compares the row's table id with the expected entity.
		return RecControlHelper.isSameEntity(node.getTableId(), expectEntityNumber);
	}

	/**
	 * 校验发货金额是否在总收款金额范围内（不按比例）
	 *
	 * @param totalDeliverAmount
	 *            总发货金额
	 * @param totalRecAmount
	 *            总收款金额
	 * @return 是否通过校验
	 */
	private boolean checkTotalDeliverAmount(BigDecimal totalDeliverAmount, BigDecimal totalRecAmount) {
		// A null total on either side passes.
		if (totalDeliverAmount == null || totalRecAmount == null) {
			return true;
		}
		// Equal amounts pass; e.g. 100 delivered against 100 received passes, and 100.01 fails.
		return totalDeliverAmount.compareTo(totalRecAmount) <= 0;
	}

	/**
	 * 校验发货金额是否在总收款金额范围内（按收款比例）
	 *
	 * @param totalDeliverAmount
	 *            总发货金额
	 * @param totalRecAmount
	 *            总收款金额
	 * @param recAdvanceRate
	 *            收款比例
	 * @return 是否通过校验
	 */
	private boolean checkTotalDeliverAmountByRate(BigDecimal totalDeliverAmount, BigDecimal totalRecAmount,
			BigDecimal recAdvanceRate) {
		// A null total on either side passes.
		if (totalDeliverAmount == null || totalRecAmount == null) {
			return true;
		}
		// Limit is received / rate × 100, divided at 10 decimal places with HALF_UP; e.g. received
		// 30 at rate 30 gives 100, so 100 passes and 100.5 fails. A null or non-positive rate
		// means no limit.
		if (recAdvanceRate != null && recAdvanceRate.compareTo(BigDecimal.ZERO) > 0 &&
				totalDeliverAmount.compareTo(totalRecAmount.divide(recAdvanceRate, 10, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100))) > 0) {
			return false;
		}
		return true;
	}

	/**
	 * 来源单据更换为销售订单
	 *
	 * @param controlBillRows
	 *            管控数据行
	 */
	private void changeSourceToOrder(List<RecControlRow> controlBillRows) {
		// Groups rows by the table of their first link only, so a row whose first link is a sales
		// order keeps all its links untouched.
		Map<Long, List<RecControlRow>> controlBillTableIdMap = controlBillRows.stream()
				.collect(Collectors.groupingBy(this::getControlRowRelateTableId));
		for (Map.Entry<Long, List<RecControlRow>> kv : controlBillTableIdMap.entrySet()) {
			if (!RecControlHelper.isSameEntity(kv.getKey(), "sm_salorder")) {
				List<RecControlRow> rows = kv.getValue();
				// These rows have their links replaced by sales-order source rows.
				changeBfRowIdToOrder(rows);
			}
		}
	}

	/**
	 * 移除不相关数据
	 *
	 * @param controlBillRows
	 *            管控数据行
	 */
	private static void removeNoRelateRow(List<RecControlRow> controlBillRows) {
		// Also drops rows whose links were cleared without finding an order; must run before
		// getControlRowRelateRow, which reads the first link.
		controlBillRows.removeIf(d -> CollectionUtils.isEmpty(d.getBfRowIds()));
	}

	/**
	 * 更换上游关联数据为销售订单
	 *
	 * @param controlBillRows
	 *            管控数据行
	 */
	private void changeBfRowIdToOrder(List<RecControlRow> controlBillRows) {
		// Indexes each upstream row to the control rows carrying it, so rows sharing an upstream
		// row all receive its orders.
		Map<BFRowId, Set<RecControlRow>> bfRowIdRecControlRowMap = new HashMap<>();
		for (RecControlRow controlBillRow : controlBillRows) {
			controlBillRow.getBfRowIds()
					.forEach(d -> bfRowIdRecControlRowMap.computeIfAbsent(d, key -> new HashSet<>()).add(controlBillRow));
		}
		Map<Long, List<BFRowId>> tableBFRowMap = bfRowIdRecControlRowMap.keySet().stream()
				.collect(Collectors.groupingBy(BFRowId::getTableId));
		// Links are cleared first; a row whose upstream rows lead to no sales order ends empty and
		// is removed by the caller.
		for (RecControlRow row : controlBillRows) {
			row.setBfRowIds(new ArrayList<>());
		}
		List<BFRowId> bfRowIds = new ArrayList<>(bfRowIdRecControlRowMap.keySet());
		Map<Long, List<BFRowId>> tableMap = bfRowIds.stream().collect(Collectors.groupingBy(BFRowId::getTableId));
		// One link-up query per upstream table.
		for (Map.Entry<Long, List<BFRowId>> kv : tableMap.entrySet()) {
			TableDefine tableDefine = EntityMetadataCache.loadTableDefine(kv.getKey());
			Set<Long> billIds = new HashSet<>(16);
			Set<Long> entryIds = new HashSet<>(16);
			RecControlHelper.fillIds(bfRowIds, billIds, entryIds);
			List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(tableDefine.getEntityNumber(),
					tableDefine.getEntityKey(), billIds.toArray(new Long[0]), entryIds.toArray(new Long[0]), null);
			for (BFRowLinkUpNode bfRowLinkUpNode : bfRowLinkUpNodes) {
				// Returned nodes are matched to the original links by table and entry id.
				List<BFRowId> bfRows = tableBFRowMap.get(bfRowLinkUpNode.getRowId().getTableId());
				if (CollectionUtils.isNotEmpty(bfRows)) {
					Long bfRowId = bfRowLinkUpNode.getRowId().getEntryId();
					Optional<BFRowId> first = bfRows.stream().filter(d -> Objects.equals(d.getEntryId(), bfRowId))
							.findFirst();
					if (!first.isPresent()) {
						continue;
					}
					// 从全部源头节点中取销售订单
					List<BFRowId> newBfRowIds = bfRowLinkUpNode.findAllSourceNodes().stream()
							.map(BFRowLinkUpNode::getRowId).filter(this::isSalOrder).collect(Collectors.toList());
					Set<RecControlRow> targetRows = bfRowIdRecControlRowMap.get(first.get());
					if (targetRows != null && CollectionUtils.isNotEmpty(newBfRowIds)) {
						// Every control row sharing this upstream row gains the same order rows.
						targetRows.forEach(d -> d.getBfRowIds().addAll(newBfRowIds));
					}
				}
			}
		}
	}

	/**
	 * 获取管控对象用于追溯的数据
	 *
	 * @param r
	 *            recControlRow
	 * @return 上游关联的table id
	 */
	private Long getControlRowRelateTableId(RecControlRow r) {
		// Only the first link decides which table a row is grouped under.
		return getControlRowRelateRow(r).getTableId();
	}

	/**
	 * 获取管控对象用于追溯的数据
	 *
	 * @param r
	 *            recControlRow
	 * @return 上游关联
	 */
	private static BFRowId getControlRowRelateRow(RecControlRow r) {
		// Throws on an empty list; callers only reach this after removeNoRelateRow.
		return r.getBfRowIds().get(0);
	}

	/**
	 * 按字典序提取字段名（最后一段），用于维度值键构建
	 */
	private static List<String> extractSortedFieldNames(Map<String, String> fieldMap) {
		// Sorted by map key, and only the segment after the last dot is kept; e.g.
		// {"b":"billentry.lot","a":"billentry.material"} gives [material, lot].
		TreeMap<String, String> sorted = new TreeMap<>(fieldMap);
		List<String> paths = new ArrayList<>();
		for (String fullPath : sorted.values()) {
			int dotIdx = fullPath.lastIndexOf('.');
			paths.add(dotIdx >= 0 ? fullPath.substring(dotIdx + 1) : fullPath);
		}
		return paths;
	}

	/**
	 * 丰富预收款管控数据行的维度信息
	 * 通过销售订单的材料分录和预收款分录的维度字段，为每行设置维度复合键
	 * 使用BD维度服务动态获取每种维度的字段映射
	 * 同时构建维度上下文（订单维度显示、预收分录维度映射）
	 *
	 * @param controlBillRows 管控数据行列表
	 * @return 维度上下文
	 */
	private DimContext enrichControlRowDimKeys(List<RecControlRow> controlBillRows) {
		// 收集所有销售订单Id
		Set<Long> allSalOrderIds = new HashSet<>();
		for (RecControlRow row : controlBillRows) {
			for (BFRowId bf : row.getBfRowIds()) {
				if (bf.getBillId() != null) {
					allSalOrderIds.add(bf.getBillId());
				}
			}
		}
		// DimContext.EMPTY leaves every order to the no-dimension check.
		if (allSalOrderIds.isEmpty()) {
			return DimContext.EMPTY;
		}
		// 第一步：查询所有销售订单的维度ID
		QFilter dimFilter = new QFilter("id", "in", allSalOrderIds);
		Map<Long, Long> orderDimIdMap = new HashMap<>();
		// Closed by try-with-resources once the dimension ids are read.
		try (DataSet dimDs = QueryServiceHelper.queryDataSet("queryOrderDim", "sm_salorder",
				"id,recdimension.id", dimFilter.toArray(), null)) {
			if (dimDs != null) {
				dimDs.forEach(dimRow -> {
					// Orders with dimension id 0 have no dimension and are left out.
					long dimId = dimRow.getLong("recdimension.id");
					if (dimId != 0) {
						orderDimIdMap.put(dimRow.getLong("id"), dimId);
					}
				});
			}
		}
		if (orderDimIdMap.isEmpty()) {
			return DimContext.EMPTY;
		}
		// 第二步：通过BD维度服务动态批量获取每种维度的字段映射
		// key=维度ID, value=排序后的字段路径列表（如["material","lot"]）
		Map<Long, List<String>> dimMatFieldPaths = new HashMap<>();
		Map<Long, List<String>> dimPrFieldPaths = new HashMap<>();
		// Each distinct dimension is resolved once, through one remote call for all of them.
		Set<Long> uniqueDimIds = new HashSet<>(orderDimIdMap.values());
		@SuppressWarnings("unchecked")
		Map<Long, Map<String, Object>> batchDimMappings = (Map<Long, Map<String, Object>>) DispatchServiceHelper
				.invokeBizService("bd", "sbd", "RecPayDimensionService", "batchGetDimFieldMappings",
						new Object[] { "sm_salorder", uniqueDimIds });
		if (batchDimMappings != null) {
			for (Map.Entry<Long, Map<String, Object>> dimEntry : batchDimMappings.entrySet()) {
				Long dimIdVal = dimEntry.getKey();
				Map<String, Object> dimMapping = dimEntry.getValue();
				// 解析matentry：排序后转换为仅字段名列表（单据行维度取last）
				if (dimMapping.containsKey("matentry")) {
					@SuppressWarnings("unchecked")
					Map<String, String> matFieldMap = (Map<String, String>) dimMapping.get("matentry");
					if (matFieldMap != null && !matFieldMap.isEmpty()) {
						dimMatFieldPaths.put(dimIdVal, extractSortedFieldNames(matFieldMap));
					}
				}
				// 解析prentry：排序后转换为仅字段名列表（单据行维度取last）
				if (dimMapping.containsKey("prentry")) {
					@SuppressWarnings("unchecked")
					Map<String, String> prFieldMap = (Map<String, String>) dimMapping.get("prentry");
					if (prFieldMap != null && !prFieldMap.isEmpty()) {
						dimPrFieldPaths.put(dimIdVal, extractSortedFieldNames(prFieldMap));
					}
				}
			}
		}
		// With no fields on either side, dimensions cannot be compared, so all orders fall back to
		// totals.
		if (dimMatFieldPaths.isEmpty() && dimPrFieldPaths.isEmpty()) {
			return DimContext.EMPTY;
		}
		// 第三步：动态构建查询字段（合并所有维度字段，去重）
		StringBuilder selectBuilder = new StringBuilder("id");
		Set<String> allMatFields = new LinkedHashSet<>();
		Set<String> allPrFields = new LinkedHashSet<>();
		if (!dimMatFieldPaths.isEmpty()) {
			dimMatFieldPaths.values().forEach(allMatFields::addAll);
			selectBuilder.append(",billentry.id");
			for (String field : allMatFields) {
				selectBuilder.append(",billentry.").append(field);
			}
		}
		if (!dimPrFieldPaths.isEmpty()) {
			dimPrFieldPaths.values().forEach(allPrFields::addAll);
			selectBuilder.append(",recplanentry.id");
			for (String field : allPrFields) {
				selectBuilder.append(",recplanentry.").append(field);
			}
		}
		// 第四步：只加载有维度的订单
		QFilter orderFilter = new QFilter("id", "in", orderDimIdMap.keySet());
		// Loads only the selected fields; the builders check the row's properties before each
		// read, so an unselected field becomes 0 or is skipped.
		DynamicObject[] salOrders = BusinessDataServiceHelper.load("sm_salorder",
				selectBuilder.toString(), new QFilter[] { orderFilter });
		if (salOrders == null || salOrders.length == 0) {
			return DimContext.EMPTY;
		}
		// 第五步：按每个订单自己的维度字段路径构建维度值键和维度显示
		Map<Long, String> entryDimKeyMap = new HashMap<>();
		Map<Long, Map<Long, String>> orderRecPlanDimKeys = new HashMap<>();
		Map<String, String> dimKeyDisplayMap = new HashMap<>();
		Map<Long, String> orderDimDisplayMap = new HashMap<>();
		for (DynamicObject salOrder : salOrders) {
			Long orderId = salOrder.getLong("id");
			Long dimIdVal = orderDimIdMap.get(orderId);
			if (dimIdVal == null) {
				continue;
			}
			// 该订单的材料维度字段路径
			List<String> matPaths = dimMatFieldPaths.get(dimIdVal);
			if (matPaths != null && !matPaths.isEmpty()) {
				// 构建分录行维度键
				DynamicObjectCollection billEntry = salOrder.getDynamicObjectCollection("billentry");
				if (billEntry != null) {
					for (DynamicObject row : billEntry) {
						// Keyed by order entry id across all orders; getDeliverAmountMap and the
						// fallback below look keys up here.
						entryDimKeyMap.put(row.getLong("id"), buildDimKeyFromEntryRow(row, matPaths));
					}
				}
			}
			// 该订单的预收维度字段路径
			List<String> prPaths = dimPrFieldPaths.get(dimIdVal);
			if (prPaths != null && !prPaths.isEmpty()) {
				// 构建预收分录行——维度映射+显示
				DynamicObjectCollection recPlanColl = salOrder.getDynamicObjectCollection("recplanentry");
				if (recPlanColl != null) {
					Map<Long, String> rowDimKeys = new HashMap<>();
					for (DynamicObject recPlanRow : recPlanColl) {
						String dimKey = buildDimKeyFromEntryRow(recPlanRow, prPaths);
						rowDimKeys.put(recPlanRow.getLong("id"), dimKey);
						// The first display built for a key is kept for every order sharing that
						// key.
						if (!dimKeyDisplayMap.containsKey(dimKey)) {
							dimKeyDisplayMap.put(dimKey, buildDimDisplayFromEntryRow(recPlanRow, prPaths));
						}
					}
					orderRecPlanDimKeys.put(orderId, rowDimKeys);
				}
			}
			// 订单维度显示——优先使用预收分录行维度，否则使用材料分录行维度
			if (prPaths != null && !prPaths.isEmpty() && orderRecPlanDimKeys.containsKey(orderId)) {
				for (String dimKey : orderRecPlanDimKeys.get(orderId).values()) {
					String dimDisplay = dimKeyDisplayMap.get(dimKey);
					if (dimDisplay != null && !dimDisplay.isEmpty()) {
						orderDimDisplayMap.put(orderId, dimDisplay);
						break;
					}
				}
			}
			// Falls back to the first material entry when the plan rows give no display.
			if (!orderDimDisplayMap.containsKey(orderId) && matPaths != null && !matPaths.isEmpty()) {
				DynamicObjectCollection billEntry = salOrder.getDynamicObjectCollection("billentry");
				if (billEntry != null && !billEntry.isEmpty()) {
					String dimDisplay = buildDimDisplayFromEntryRow(billEntry.get(0), matPaths);
					if (dimDisplay != null && !dimDisplay.isEmpty()) {
						orderDimDisplayMap.put(orderId, dimDisplay);
					}
				}
			}
		}
		// 第六步：为管控对象对应的单据行设置维度值键
		// 优先使用上游传递的维度字段值构建键，回退到订单分录行匹配
		for (RecControlRow row : controlBillRows) {
			// 若已设置维度值键，跳过
			if (row.getDimValueKey() != null && !row.getDimValueKey().isEmpty()) {
				continue;
			}
			// Rows whose key is already set, and rows linked only to orders without a dimension,
			// keep their key as is; the latter later fall under "orderId:".
			boolean orderHasDim = false;
			for (BFRowId bf : row.getBfRowIds()) {
				if (bf.getBillId() != null && orderDimIdMap.containsKey(bf.getBillId())) {
					orderHasDim = true;
					break;
				}
			}
			if (!orderHasDim) {
				continue;
			}
			// 优先：使用上游传递的维度字段值，按该订单的材料维度字段路径构建维度值键
			Map<String, Object> dimFieldValues = row.getDimFieldValues();
			// Caller field values take precedence; the first linked order with material paths
			// decides the path order, and the row moves on even when none is found.
			if (dimFieldValues != null && !dimFieldValues.isEmpty()) {
				for (BFRowId bf : row.getBfRowIds()) {
					Long orderId = bf.getBillId();
					Long dimIdVal = orderDimIdMap.get(orderId);
					if (dimIdVal == null) {
						continue;
					}
					List<String> matPaths = dimMatFieldPaths.get(dimIdVal);
					if (matPaths != null && !matPaths.isEmpty()) {
						row.setDimValueKey(buildDimValueKeyFromMap(dimFieldValues, matPaths));
						break;
					}
				}
				continue;
			}
			// 回退：从订单分录行按材料维度字段构建维度值键
			for (BFRowId bf : row.getBfRowIds()) {
				// Fallback: the key of the first linked order entry that has a non-empty key.
				String dimKey = entryDimKeyMap.get(bf.getEntryId());
				if (dimKey != null && !dimKey.isEmpty()) {
					row.setDimValueKey(dimKey);
					break;
				}
			}
		}
		// Bundles the entry keys, plan-row keys per order and the two display maps for
		// doPayControlValid and getDeliverAmountMap.
		return new DimContext(entryDimKeyMap, orderRecPlanDimKeys, dimKeyDisplayMap, orderDimDisplayMap);
	}

	/**
	 * 构建复合键：salOrderId:dimValueKey（销售订单ID + 维度键），用于按（订单+维度）分别累加金额
	 */
	private static String buildCompositeKey(Long salOrderId, String dimValueKey) {
		// Null and "" give the same key; e.g. (42, null) and (42, "") both give "42:", and (42,
		// "1001|0") gives "42:1001|0".
		return salOrderId + ":" + (dimValueKey != null ? dimValueKey : "");
	}

	/**
	 * 从维度字段值Map构建维度值键
	 * 按该订单的材料维度字段路径顺序构建，缺失值记为0
	 *
	 * @param dimFieldValues 维度字段值Map（fieldSuffix → value）
	 * @param fieldPaths 该订单的材料维度字段路径列表
	 * @return 维度值键
	 */
	private static String buildDimValueKeyFromMap(Map<String, Object> dimFieldValues, List<String> fieldPaths) {
		// Same layout as buildDimKeyFromEntryRow: one slot per path joined by "|", with 0 for
		// absent values.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fieldPaths.size(); i++) {
			if (i > 0) {
				sb.append("|");
			}
			Object val = dimFieldValues.get(fieldPaths.get(i));
			// Values are appended in their string form, so the key equals one built from an order
			// entry only when each value prints as the same id.
			sb.append(val != null ? val : 0L);
		}
		return sb.toString();
	}

}
