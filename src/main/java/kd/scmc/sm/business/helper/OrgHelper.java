package kd.scmc.sm.business.helper;

import java.util.List;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织权限相关。
 */
public class OrgHelper {

	/**
	 * The ids of the orgs of that view that the current user may use, as the host's permission
	 * service gives them.
	 *
	 * @param entity
	 *            单据标识 (the host's plain permission rule grants by view, not by entity)
	 * @param viewType
	 *            组织视图类型，例如销售 {@code OrgViewTypeEnum.IS_SALE.getViewType()}
	 * @return 有权限的组织ID
	 */
	public static List<Long> getHasPermissionOrg(String entity, String viewType) {
		return PermissionServiceHelper.getAllPermOrgs(viewType);
	}
}
