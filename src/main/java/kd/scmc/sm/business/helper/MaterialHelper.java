package kd.scmc.sm.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;

/**
 * 销售物料相关过滤。
 */
public class MaterialHelper {

	/**
	 * Filters on {@code bd_materialsalinfo} that keep the materials the line type allows.
	 * <p>
	 * Rule: a line type ({@code bd_linetype}) lists the material types it allows in its text field
	 * {@code materialtypes}, comma separated (for example "1,8"); an empty list allows every type.
	 * The line types are the given one, else all line types of the biz type. The result keeps
	 * {@code masterid.materialtype in (the union of their lists)}, and is empty (no restriction)
	 * when there is no line type or one of them allows every type.
	 *
	 * @param billTypeId
	 *            单据类型ID (the plain rule does not depend on it)
	 * @param bizTypeId
	 *            业务类型ID
	 * @param lineTypeId
	 *            行类型ID，可为空
	 * @param flag
	 *            every caller passes true; the plain rule does not depend on it
	 * @return 物料过滤条件
	 */
	public static List<QFilter> getQFilterByLineType(Long billTypeId, Long bizTypeId, Long lineTypeId, boolean flag) {
		List<Long> lineTypeIds = lineTypeId != null ? Collections.singletonList(lineTypeId)
				: BizTypeHelper.getAllLineTypes(bizTypeId);
		List<QFilter> filters = new ArrayList<>(1);
		if (lineTypeIds == null || lineTypeIds.isEmpty()) {
			return filters;
		}
		DynamicObject[] lineTypes = BusinessDataServiceHelper.load("bd_linetype", "id,materialtypes",
				new QFilter[] { new QFilter("id", "in", lineTypeIds) });
		Set<String> materialTypes = new LinkedHashSet<>();
		for (DynamicObject lineType : lineTypes) {
			String allowed = lineType.getString("materialtypes");
			if (allowed == null || allowed.trim().isEmpty()) {
				return filters;
			}
			for (String type : allowed.split(",")) {
				materialTypes.add(type.trim());
			}
		}
		if (lineTypes.length > 0) {
			filters.add(new QFilter("masterid.materialtype", "in", materialTypes));
		}
		return filters;
	}
}
