package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 单据模板公共计算：分录金额与发货上下限数量。
 */
public class BillTplHelper {

	private static final String ENTRY = "billentry";

	private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

	/** 金额精度 */
	private static final int AMOUNT_SCALE = 2;

	/** 单价精度 */
	private static final int PRICE_SCALE = 6;

	/**
	 * Recomputes every {@code billentry} row's price, priceandtax, amount and amountandtax from
	 * its qty, its price and the rate of {@code taxrateid} (a percentage), then the header totals
	 * {@code totalamount} (sum of amount) and {@code totalallamount} (sum of amountandtax).
	 * <p>
	 * When the bill's {@code istax} is true, priceandtax leads: price = priceandtax / (1 + rate/100),
	 * amountandtax = qty × priceandtax, amount = amountandtax / (1 + rate/100). Otherwise price
	 * leads: priceandtax = price × (1 + rate/100), amount = qty × price, amountandtax = amount ×
	 * (1 + rate/100). A row whose leading price is zero takes the other price as its lead.
	 * Amounts are rounded to 2 places, prices to 6, HALF_UP.
	 *
	 * @param bill
	 *            单据
	 */
	public static void processAmount4BotpConvert(DynamicObject bill) {
		boolean isTax = bill.getBoolean("istax");
		BigDecimal totalAmount = BigDecimal.ZERO;
		BigDecimal totalAllAmount = BigDecimal.ZERO;
		for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
			DynamicObject taxRate = row.getDynamicObject("taxrateid");
			BigDecimal factor = BigDecimal.ONE.add(taxRate == null ? BigDecimal.ZERO
					: taxRate.getBigDecimal("taxrate").divide(HUNDRED, 10, RoundingMode.HALF_UP));
			BigDecimal qty = row.getBigDecimal("qty");
			BigDecimal price = row.getBigDecimal("price");
			BigDecimal priceAndTax = row.getBigDecimal("priceandtax");
			BigDecimal amount;
			BigDecimal amountAndTax;
			boolean taxLeads = isTax;
			if ((taxLeads ? priceAndTax : price).signum() == 0) {
				taxLeads = !taxLeads;
			}
			if (taxLeads) {
				price = priceAndTax.divide(factor, PRICE_SCALE, RoundingMode.HALF_UP);
				amountAndTax = qty.multiply(priceAndTax).setScale(AMOUNT_SCALE, RoundingMode.HALF_UP);
				amount = amountAndTax.divide(factor, AMOUNT_SCALE, RoundingMode.HALF_UP);
			} else {
				priceAndTax = price.multiply(factor).setScale(PRICE_SCALE, RoundingMode.HALF_UP);
				amount = qty.multiply(price).setScale(AMOUNT_SCALE, RoundingMode.HALF_UP);
				amountAndTax = amount.multiply(factor).setScale(AMOUNT_SCALE, RoundingMode.HALF_UP);
			}
			row.set("price", price);
			row.set("priceandtax", priceAndTax);
			row.set("amount", amount);
			row.set("amountandtax", amountAndTax);
			totalAmount = totalAmount.add(amount);
			totalAllAmount = totalAllAmount.add(amountAndTax);
		}
		bill.set("totalamount", totalAmount);
		bill.set("totalallamount", totalAllAmount);
	}

	/**
	 * Recomputes the delivery limits of every {@code billentry} row, see
	 * {@link #calculateDeliverUpAndDownQty(DynamicObject, int)}.
	 *
	 * @param bill
	 *            发货通知单
	 */
	public static void calculateDeliverUpAndDownQty(DynamicObject bill) {
		for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
			calculateRowUpAndDownQty(row);
		}
	}

	/**
	 * Recomputes the delivery limits of the row at {@code rowIndex}: with the over- and
	 * under-delivery rates (percentages) of the row's sales material ({@code bd_materialsalinfo}
	 * fields {@code dlivrateceiling}, {@code dlivratefloor}; zero without a material),
	 * deliverqtyup = qty × (1 + ceiling/100), deliverqtydown = qty × (1 - floor/100), and
	 * deliverbaseqtyup / deliverbaseqtydown likewise from baseqty.
	 *
	 * @param bill
	 *            发货通知单
	 * @param rowIndex
	 *            分录行号（从0开始）
	 */
	public static void calculateDeliverUpAndDownQty(DynamicObject bill, int rowIndex) {
		DynamicObjectCollection rows = bill.getDynamicObjectCollection(ENTRY);
		if (rowIndex >= 0 && rowIndex < rows.size()) {
			calculateRowUpAndDownQty(rows.get(rowIndex));
		}
	}

	private static void calculateRowUpAndDownQty(DynamicObject row) {
		DynamicObject material = row.getDynamicObject("material");
		BigDecimal ceiling = material == null ? BigDecimal.ZERO : material.getBigDecimal("dlivrateceiling");
		BigDecimal floor = material == null ? BigDecimal.ZERO : material.getBigDecimal("dlivratefloor");
		BigDecimal upFactor = BigDecimal.ONE.add(ceiling.divide(HUNDRED));
		BigDecimal downFactor = BigDecimal.ONE.subtract(floor.divide(HUNDRED));
		BigDecimal qty = row.getBigDecimal("qty");
		BigDecimal baseQty = row.getBigDecimal("baseqty");
		row.set("deliverqtyup", qty.multiply(upFactor).stripTrailingZeros());
		row.set("deliverqtydown", qty.multiply(downFactor).stripTrailingZeros());
		row.set("deliverbaseqtyup", baseQty.multiply(upFactor).stripTrailingZeros());
		row.set("deliverbaseqtydown", baseQty.multiply(downFactor).stripTrailingZeros());
	}
}
