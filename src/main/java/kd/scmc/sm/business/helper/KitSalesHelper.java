package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sm.business.pojo.KitStructureResultInfo;

/**
 * 套件销售：按套件结构展开单据行。
 */
public class KitSalesHelper {

	/**
	 * Expands the kit of one bill row: loads row {@code billEntryId} of bill {@code billId}, finds
	 * the kit structure ({@code sm_kitstructure}) whose {@code material} is the row material's
	 * master, and lists each component ({@code entryentity}) with its base quantity, quantity per
	 * kit × {@code baseQty}.
	 *
	 * @param billEntity
	 *            sm_salorder 或 sm_returnapply
	 * @param billId
	 *            单据ID
	 * @param billEntryId
	 *            单据行ID
	 * @param baseQty
	 *            套件基本数量
	 * @return a successful result with the components (materialId, materialNumber, materialName,
	 *         unitId, qty), or a failed one with a message when the bill, the row or the kit
	 *         structure isn't there
	 */
	public static KitStructureResultInfo expandKitStructure(String billEntity, Long billId, Long billEntryId,
			BigDecimal baseQty) {
		KitStructureResultInfo result = new KitStructureResultInfo(billEntity, billId, billEntryId, baseQty);
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(billEntity, "billentry.material",
				new QFilter[] { new QFilter("id", "=", billId) });
		if (bill == null) {
			return fail(result, ResManager.loadKDString("核心单据不存在。", "KitSalesHelper_0", "scmc-sm-business"));
		}
		DynamicObject row = null;
		for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
			if (billEntryId.equals(entry.getPkValue())) {
				row = entry;
				break;
			}
		}
		if (row == null) {
			return fail(result, ResManager.loadKDString("核心单据行不存在。", "KitSalesHelper_1", "scmc-sm-business"));
		}
		DynamicObject material = row.getDynamicObject("material");
		DynamicObject kit = material == null ? null
				: BusinessDataServiceHelper.loadSingle("sm_kitstructure", "material,entryentity.material,entryentity.qty,entryentity.unit",
						new QFilter[] { new QFilter("material", "=", material.getLong("masterid_id")) });
		if (kit == null) {
			return fail(result, ResManager.loadKDString("单据行物料没有套件结构。", "KitSalesHelper_2", "scmc-sm-business"));
		}
		List<Map<String, Object>> components = new ArrayList<>();
		for (DynamicObject entry : kit.getDynamicObjectCollection("entryentity")) {
			DynamicObject component = entry.getDynamicObject("material");
			Map<String, Object> info = new HashMap<>(8);
			info.put("materialId", entry.getLong("material_id"));
			info.put("materialNumber", component == null ? null : component.getString("number"));
			info.put("materialName", component == null ? null : component.getString("name"));
			info.put("unitId", entry.getLong("unit_id"));
			info.put("qty", entry.getBigDecimal("qty").multiply(baseQty));
			components.add(info);
		}
		result.setComponents(components);
		return result;
	}

	private static KitStructureResultInfo fail(KitStructureResultInfo result, String message) {
		result.setStatusFail();
		result.setMessage(message);
		return result;
	}
}
