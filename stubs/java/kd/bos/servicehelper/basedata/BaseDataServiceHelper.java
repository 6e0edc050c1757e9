/*
 * Stand-in for the host platform's base-data service. Base-data sharing is reduced to one plain rule:
 * an org may use the records of a base-data entity whose createorg is that org or is empty; an entity without a
 * createorg field is shared with every org (the filter keeps every record). Available units of a material are its
 * base unit and the units its conversions (bd_measureunitconv) name.
 */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {

    private static final String CREATE_ORG = "createorg";
    private static final String UNIT_CONVERSION = "bd_measureunitconv";

    /** A filter keeping the records of the entity that the org may use (rule above). */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (EntityMetadataCache.getDataEntityType(entity).getProperty(CREATE_ORG) == null) {
            return new QFilter("id", "!=", 0L);
        }
        long org = orgId == null ? 0L : orgId;
        return new QFilter(CREATE_ORG, "in", Arrays.asList(org, 0L));
    }

    /**
     * Ids of the units the material may be measured in: the base unit (baseUnitId, or the material's baseunit when
     * it is null or 0) first, then srcunit and desunit of each conversion of the material, each once. The type is
     * accepted and not used: every type gets the same list.
     */
    public static List<Long> getAssistMUListResult(Long materialMasterId, Long baseUnitId, String type) {
        Set<Long> units = new LinkedHashSet<>();
        long baseUnit = baseUnitId == null ? 0L : baseUnitId;
        if (baseUnit == 0L && materialMasterId != null) {
            DynamicObject material = BusinessDataServiceHelper.loadSingle(materialMasterId, "bd_material");
            baseUnit = material == null ? 0L : material.getLong("baseunit_id");
        }
        if (baseUnit != 0L) {
            units.add(baseUnit);
        }
        if (materialMasterId != null && materialMasterId != 0L) {
            DynamicObject[] conversions = BusinessDataServiceHelper.load(UNIT_CONVERSION, "material,srcunit,desunit",
                    new QFilter("material", "=", materialMasterId).toArray());
            for (DynamicObject conversion : conversions) {
                for (String field : new String[] { "srcunit_id", "desunit_id" }) {
                    long unit = conversion.getLong(field);
                    if (unit != 0L) {
                        units.add(unit);
                    }
                }
            }
        }
        return new ArrayList<>(units);
    }
}
