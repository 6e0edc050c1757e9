package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.business.helper.BillTypeHelper;

/**
 * 销售订单补全。
 */
public class SalOrderBillHelper {

	private static final String ENTITY_SALORDER = "sm_salorder";

	/**
	 * Completes new, unsaved orders whose references are set by id: resolves the references, then
	 * fills what is empty with its plain default and leaves what is set:
	 * <ul>
	 * <li>{@code bizdate}: today;</li>
	 * <li>{@code billtype}: the default bill type of sm_salorder, else its first one;</li>
	 * <li>{@code settlecurrency}, {@code exratetable}: the org's base currency and exchange-rate
	 * table ({@link CurrencyHelper});</li>
	 * <li>per row: {@code seq} (1, 2, …), {@code entrysettleorg} = the org, {@code baseunit} = the
	 * material's base unit, {@code unit} = its sales unit (else the base unit), {@code baseqty} =
	 * qty converted from unit to base unit.</li>
	 * </ul>
	 * With condition {@code isCalAmount} true the amounts and totals are recomputed
	 * ({@link BillTplHelper#processAmount4BotpConvert}). Condition
	 * {@code isSetDefaultRecPlanEntry} false adds no receipt-plan row.
	 *
	 * @param orders
	 *            新建未保存的销售订单
	 * @param conditions
	 *            补全条件
	 * @return the same orders, unsaved
	 */
	public static List<DynamicObject> completeBillInfoWithCondition(List<DynamicObject> orders,
			Map<Object, Object> conditions) {
		if (orders.isEmpty()) {
			return orders;
		}
		BusinessDataServiceHelper.loadRefence(orders.toArray(), orders.get(0).getDataEntityType());
		for (DynamicObject order : orders) {
			if (order.getDate("bizdate") == null) {
				order.set("bizdate", today());
			}
			if (order.getDynamicObject("billtype") == null) {
				order.set("billtype", getDefaultBillType());
			}
			DynamicObject org = order.getDynamicObject("org");
			if (org != null && order.getDynamicObject("settlecurrency") == null) {
				Map<String, Long> currencyAndExRate = CurrencyHelper.getCurrencyAndExRateTable((Long) org.getPkValue());
				order.set("settlecurrency_id", currencyAndExRate.get("baseCurrencyID"));
				order.set("exratetable_id", currencyAndExRate.get("exchangeRateTableID"));
			}
			int seq = 1;
			for (DynamicObject row : order.getDynamicObjectCollection("billentry")) {
				row.set("seq", seq++);
				if (row.getDynamicObject("entrysettleorg") == null) {
					row.set("entrysettleorg", org);
				}
				completeUnitAndBaseQty(row);
			}
			if (Boolean.TRUE.equals(conditions.get("isCalAmount"))) {
				BillTplHelper.processAmount4BotpConvert(order);
			}
		}
		return orders;
	}

	private static void completeUnitAndBaseQty(DynamicObject row) {
		DynamicObject material = row.getDynamicObject("material");
		DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
		if (master == null) {
			return;
		}
		if (row.getDynamicObject("baseunit") == null) {
			row.set("baseunit", master.getDynamicObject("baseunit"));
		}
		if (row.getDynamicObject("unit") == null) {
			DynamicObject salesUnit = material.getDynamicObject("salesunit");
			row.set("unit", salesUnit != null ? salesUnit : row.getDynamicObject("baseunit"));
		}
		DynamicObject unit = row.getDynamicObject("unit");
		DynamicObject baseUnit = row.getDynamicObject("baseunit");
		if (row.getBigDecimal("baseqty").signum() == 0 && unit != null && baseUnit != null) {
			BigDecimal baseQty = kd.mpscmm.msbd.business.helper.MaterialHelper.getDesQtyConv(
					(Long) master.getPkValue(), unit, row.getBigDecimal("qty"), baseUnit, true);
			row.set("baseqty", baseQty);
		}
	}

	/** sm_salorder 的默认单据类型，没有默认时取第一个 */
	private static DynamicObject getDefaultBillType() {
		Map<Object, DynamicObject> billTypes = BillTypeHelper.getBillTypesByEntity(ENTITY_SALORDER);
		if (billTypes == null || billTypes.isEmpty()) {
			return null;
		}
		for (DynamicObject billType : billTypes.values()) {
			if (billType.getBoolean("isdefault")) {
				return billType;
			}
		}
		return billTypes.values().iterator().next();
	}

	private static Date today() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
}
