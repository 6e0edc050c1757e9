package kd.scmc.sm.enums;

/**
 * 预收款履约控制策略，值存于销售订单收款计划 recplanentry.r_prepayctrlstrategy
 * <p>
 * "A" controls delivery by the amount actually received, "B" by the received amount times the
 * advance rate. Any other value, including empty, means delivery is not controlled by received
 * amounts: a delivery notice or sales outbound bill then fails whenever the received amount is
 * below the advance amount.
 */
public enum PrepaymentCtrlStrategyEnum {

	/**
	 * 按已收金额控制发货
	 */
	ACTUAL_PREPAYMENT_LIMIT("A"),

	/**
	 * 按已收比例控制发货
	 */
	RATIO_PREPAYMENT_LIMIT("B");

	private final String value;

	PrepaymentCtrlStrategyEnum(String value) {
		this.value = value;
	}

	/**
	 * 存储值
	 */
	public String getValue() {
		return value;
	}
}
