package kd.scmc.sm.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 币别相关：组织的本位币与汇率表。
 */
public class CurrencyHelper {

	/**
	 * The org's base currency and exchange-rate table, read from the org record itself
	 * ({@code bos_org.basecurrency}, {@code bos_org.exratetable}).
	 *
	 * @param orgId
	 *            组织ID
	 * @return {@code baseCurrencyID} and {@code exchangeRateTableID}; a value is null when the org
	 *         or its field is empty
	 */
	public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
		Map<String, Long> result = new HashMap<>(4);
		DynamicObject org = orgId == null ? null
				: BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "basecurrency,exratetable");
		result.put("baseCurrencyID", idOrNull(org, "basecurrency_id"));
		result.put("exchangeRateTableID", idOrNull(org, "exratetable_id"));
		return result;
	}

	private static Long idOrNull(DynamicObject obj, String idField) {
		long id = obj == null ? 0L : obj.getLong(idField);
		return id == 0L ? null : id;
	}
}
