package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 收款管控（预收款控制发货）公共方法。
 */
public class RecControlHelper {

	/** 单据加载的每批数量 */
	private static final int BATCH_SIZE = 1000;

	private static final String CLOSED = "B";

	/**
	 * Maps each closed row of the given delivery notices (the bill's {@code closestatus} or the
	 * row's {@code rowclosestatus} is B) to its amountandtax recomputed on its outbound quantity
	 * {@code invqty}.
	 *
	 * @param deliveryNoticeIds
	 *            发货通知单ID
	 * @param entryIds
	 *            kept for the signature; the module's caller passes it empty and it narrows nothing
	 * @param fields
	 *            kept for the signature; the module's caller passes it empty and it adds nothing
	 * @param flag
	 *            kept for the signature; the module's caller passes false and it changes nothing
	 * @return 分录ID → 按出库数量重算的价税合计
	 */
	public static Map<Long, BigDecimal> getEntryIdToAmountMap(Collection<Long> deliveryNoticeIds,
			List<Object> entryIds, List<Object> fields, boolean flag) {
		Map<Long, BigDecimal> result = new HashMap<>(16);
		for (List<Long> batch : splitIntoBatches(deliveryNoticeIds)) {
			DynamicObject[] bills = BusinessDataServiceHelper.load(batch.toArray(new Long[0]),
					EntityMetadataCache.getDataEntityType("sm_delivernotice"));
			for (DynamicObject bill : bills) {
				boolean billClosed = CLOSED.equals(bill.getString("closestatus"));
				List<DynamicObject> closedRows = new ArrayList<>();
				for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
					if (billClosed || CLOSED.equals(row.getString("rowclosestatus"))) {
						row.set("qty", row.getBigDecimal("invqty"));
						closedRows.add(row);
					}
				}
				if (closedRows.isEmpty()) {
					continue;
				}
				BillTplHelper.processAmount4BotpConvert(bill);
				for (DynamicObject row : closedRows) {
					result.put(row.getLong("id"), row.getBigDecimal("amountandtax"));
				}
			}
		}
		return result;
	}

	/**
	 * Splits the ids into lists of at most 1000, in their iteration order.
	 *
	 * @param ids
	 *            单据ID
	 * @return 分批后的ID
	 */
	public static List<List<Long>> splitIntoBatches(Collection<Long> ids) {
		List<List<Long>> batches = new ArrayList<>();
		List<Long> batch = null;
		for (Long id : ids) {
			if (batch == null || batch.size() >= BATCH_SIZE) {
				batch = new ArrayList<>(BATCH_SIZE);
				batches.add(batch);
			}
			batch.add(id);
		}
		return batches;
	}

	/**
	 * Whether the table belongs to the entity, through its table definition.
	 *
	 * @param tableId
	 *            关联表ID
	 * @param entityNumber
	 *            单据标识
	 * @return true when the table's entity is {@code entityNumber}
	 */
	public static boolean isSameEntity(Long tableId, String entityNumber) {
		TableDefine tableDefine = tableId == null ? null : EntityMetadataCache.loadTableDefine(tableId);
		return tableDefine != null && tableDefine.getEntityNumber().equals(entityNumber);
	}

	/**
	 * Adds each link row's bill id and entry id to the given sets.
	 *
	 * @param rows
	 *            关联行
	 * @param billIds
	 *            单据ID（输出）
	 * @param entryIds
	 *            分录ID（输出）
	 */
	public static void fillIds(List<BFRowId> rows, Collection<Long> billIds, Collection<Long> entryIds) {
		for (BFRowId row : rows) {
			billIds.add(row.getBillId());
			entryIds.add(row.getEntryId());
		}
	}
}
