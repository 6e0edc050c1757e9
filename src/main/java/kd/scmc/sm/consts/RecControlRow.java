package kd.scmc.sm.consts;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.runtime.BFRowId;

/**
 * 预收款管控数据行：管控单据的一行及其上游关联行
 * <p>
 * Equality is identity: the control service keeps rows in hash sets keyed by link while it
 * rewrites their links, so two rows with the same values stay two rows.
 */
public class RecControlRow {

	/**
	 * 上游关联单据行；追溯后替换为销售订单行
	 */
	private List<BFRowId> bfRowIds;

	/**
	 * 来源单据Id
	 */
	private Long billId;

	/**
	 * 来源单据行Id
	 */
	private Long rowId;

	/**
	 * 来源单据明细商品含税金额
	 */
	private BigDecimal amountAndTax;

	/**
	 * 维度值键，如 "1001820|0"；无维度时为 null
	 */
	private String dimValueKey;

	/**
	 * 上游传递的维度字段值（字段名后缀 → 值）
	 */
	private Map<String, Object> dimFieldValues;

	public List<BFRowId> getBfRowIds() {
		return bfRowIds;
	}

	public void setBfRowIds(List<BFRowId> bfRowIds) {
		this.bfRowIds = bfRowIds;
	}

	public Long getBillId() {
		return billId;
	}

	public void setBillId(Long billId) {
		this.billId = billId;
	}

	public Long getRowId() {
		return rowId;
	}

	public void setRowId(Long rowId) {
		this.rowId = rowId;
	}

	public BigDecimal getAmountAndTax() {
		return amountAndTax;
	}

	public void setAmountAndTax(BigDecimal amountAndTax) {
		this.amountAndTax = amountAndTax;
	}

	public String getDimValueKey() {
		return dimValueKey;
	}

	public void setDimValueKey(String dimValueKey) {
		this.dimValueKey = dimValueKey;
	}

	public Map<String, Object> getDimFieldValues() {
		return dimFieldValues;
	}

	public void setDimFieldValues(Map<String, Object> dimFieldValues) {
		this.dimFieldValues = dimFieldValues;
	}

	@Override
	public String toString() {
		return "RecControlRow{billId=" + billId + ", rowId=" + rowId + ", amountAndTax=" + amountAndTax
				+ ", dimValueKey=" + dimValueKey + ", bfRowIds=" + bfRowIds + "}";
	}
}
