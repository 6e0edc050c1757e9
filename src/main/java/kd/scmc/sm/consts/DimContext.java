/*
 * Holds four lookup maps for receipt control by dimension: sales order entry to dimension key,
 * order to its receipt-plan rows' keys, key to display text, and order to display text. The fields
 * are final and set once in the constructor. EMPTY supplies read-only empty maps for when no
 * dimension applies.
 */
package kd.scmc.sm.consts;

import java.util.Collections;
import java.util.Map;

/**
 * 预收款管控的维度上下文：销售订单分录与收款计划行的维度键及其显示文本
 */
public class DimContext {

	/**
	 * 无维度时的上下文，各映射均为空（只读）
	 */
	public static final DimContext EMPTY = new DimContext(Collections.<Long, String>emptyMap(),
			Collections.<Long, Map<Long, String>>emptyMap(), Collections.<String, String>emptyMap(),
			Collections.<Long, String>emptyMap());

	/**
	 * 销售订单分录Id → 维度键
	 */
	private final Map<Long, String> entryDimKeyMap;

	/**
	 * 销售订单Id → (收款计划行Id → 维度键)
	 */
	private final Map<Long, Map<Long, String>> orderRecPlanDimKeys;

	/**
	 * 维度键 → 维度显示文本
	 */
	private final Map<String, String> dimKeyDisplayMap;

	/**
	 * 销售订单Id → 订单维度显示文本
	 */
	private final Map<Long, String> orderDimDisplayMap;

	/**
	 * Stores the maps as passed, with no copy and no null check, so later changes to a caller's
	 * map show through the getters.
	 */
	public DimContext(Map<Long, String> entryDimKeyMap, Map<Long, Map<Long, String>> orderRecPlanDimKeys,
			Map<String, String> dimKeyDisplayMap, Map<Long, String> orderDimDisplayMap) {
		this.entryDimKeyMap = entryDimKeyMap;
		this.orderRecPlanDimKeys = orderRecPlanDimKeys;
		this.dimKeyDisplayMap = dimKeyDisplayMap;
		this.orderDimDisplayMap = orderDimDisplayMap;
	}

	public Map<Long, String> getEntryDimKeyMap() {
		return entryDimKeyMap;
	}

	/**
	 * Lookups go in two steps: first by sales order id, then by receipt-plan row id.
	 */
	public Map<Long, Map<Long, String>> getOrderRecPlanDimKeys() {
		return orderRecPlanDimKeys;
	}

	public Map<String, String> getDimKeyDisplayMap() {
		return dimKeyDisplayMap;
	}

	public Map<Long, String> getOrderDimDisplayMap() {
		return orderDimDisplayMap;
	}
}
