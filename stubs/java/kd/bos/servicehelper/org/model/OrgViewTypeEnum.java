/*
 * Stand-in for the host platform's org view types: the business roles (views) an org can take. In this stand-in
 * an org (bos_org) takes a view when its flag field for that view is true.
 */
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {

    /** Sales org: bos_org.fissale. */
    IS_SALE("02", "fissale");

    private final String viewType;
    private final String orgFlagField;

    OrgViewTypeEnum(String viewType, String orgFlagField) {
        this.viewType = viewType;
        this.orgFlagField = orgFlagField;
    }

    public String getViewType() {
        return viewType;
    }

    /** The bool field of bos_org that marks orgs of this view. */
    public String getOrgFlagField() {
        return orgFlagField;
    }

    /** The view with that code, or null. */
    public static OrgViewTypeEnum fromViewType(String viewType) {
        for (OrgViewTypeEnum v : values()) {
            if (v.viewType.equals(viewType)) {
                return v;
            }
        }
        return null;
    }
}
