/*
 * Stand-in for the host platform's org permission service. There are no users, roles or grants here: the current
 * user may use every org (bos_org) of the asked view, that is every org whose flag field for the view (see
 * OrgViewTypeEnum, e.g. fissale for sales "02") is true. When the view is unknown, or bos_org has no such field,
 * every org counts.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

public class PermissionServiceHelper {

    private static final String ORG = "bos_org";

    /** Ids of the orgs of the view that the current user may use, ascending. */
    public static List<Long> getAllPermOrgs(String viewType) {
        OrgViewTypeEnum view = OrgViewTypeEnum.fromViewType(viewType);
        QFilter filter = new QFilter("id", "!=", 0L);
        if (view != null && EntityMetadataCache.getDataEntityType(ORG).getProperty(view.getOrgFlagField()) != null) {
            filter = new QFilter(view.getOrgFlagField(), "=", Boolean.TRUE);
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ORG, "id", filter.toArray(), "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
