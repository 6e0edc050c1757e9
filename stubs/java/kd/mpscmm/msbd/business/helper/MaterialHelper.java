// Small working replacement of the shared supply-chain app's MaterialHelper: converts a quantity of
// a material between two units by the material's unit conversions (bd_measureunitconv).
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialHelper {

    /** Scale kept by a conversion before any rounding to the target unit. */
    private static final int CALC_SCALE = 10;

    /**
     * The quantity qty of fromUnit expressed in toUnit, for the material whose master id is given.
     * A conversion row of the material says 1 srcunit = numerator / denominator desunit; a row the
     * other way round is used inverted. The same unit (or a missing unit or quantity) gives qty
     * unchanged. With round, the result is rounded to toUnit's precision by its precisionaccount.
     * No conversion between the two units for the material is a KDBizException.
     */
    public static BigDecimal getDesQtyConv(Long materialMasterId, DynamicObject fromUnit, BigDecimal qty,
            DynamicObject toUnit, boolean round) {
        if (qty == null || fromUnit == null || toUnit == null) {
            return qty;
        }
        long fromId = ((Number) fromUnit.getPkValue()).longValue();
        long toId = ((Number) toUnit.getPkValue()).longValue();
        if (fromId == toId) {
            return qty;
        }
        BigDecimal result;
        DynamicObject direct = findConversion(materialMasterId, fromId, toId);
        if (direct != null) {
            result = convert(qty, direct.getBigDecimal("numerator"), direct.getBigDecimal("denominator"));
        } else {
            DynamicObject reverse = findConversion(materialMasterId, toId, fromId);
            if (reverse == null) {
                String text = ResManager.loadKDString("物料（%1$s）没有从计量单位%2$s到%3$s的换算关系。",
                        "MaterialHelper_0", "mpscmm-msbd-business", new Object[0]);
                throw new KDBizException(String.format(text, materialMasterId,
                        fromUnit.getString("number"), toUnit.getString("number")));
            }
            result = convert(qty, reverse.getBigDecimal("denominator"), reverse.getBigDecimal("numerator"));
        }
        return round ? roundToUnit(result, toUnit) : result;
    }

    private static DynamicObject findConversion(Long materialMasterId, long srcUnitId, long desUnitId) {
        QFilter filter = new QFilter("material", "=", materialMasterId == null ? 0L : materialMasterId)
                .and("srcunit", "=", srcUnitId)
                .and("desunit", "=", desUnitId);
        DynamicObject[] rows = BusinessDataServiceHelper.load("bd_measureunitconv",
                "id,material,srcunit,desunit,numerator,denominator", filter.toArray());
        return rows == null || rows.length == 0 ? null : rows[0];
    }

    /** qty * multiplier / divisor. */
    private static BigDecimal convert(BigDecimal qty, BigDecimal multiplier, BigDecimal divisor) {
        if (multiplier == null || divisor == null || divisor.signum() == 0) {
            String text = ResManager.loadKDString("计量单位换算关系的分子或分母无效。",
                    "MaterialHelper_1", "mpscmm-msbd-business", new Object[0]);
            throw new KDBizException(text);
        }
        return qty.multiply(multiplier).divide(divisor, CALC_SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Rounds to the unit's precision (number of decimals) by its precisionaccount:
     * "1" half up (rounds to the nearest, a half away from zero), "2" up (away from zero),
     * "3" down (towards zero); any other value rounds half up.
     */
    private static BigDecimal roundToUnit(BigDecimal value, DynamicObject unit) {
        DynamicObject u = unit;
        if (!u.containsProperty("precision") || !u.containsProperty("precisionaccount")) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(u.getPkValue(), "bd_measureunits");
            if (stored != null) {
                u = stored;
            }
        }
        int precision = u.containsProperty("precision") ? u.getInt("precision") : 0;
        String account = u.containsProperty("precisionaccount") ? u.getString("precisionaccount") : "1";
        RoundingMode mode;
        if ("2".equals(account)) {
            mode = RoundingMode.UP;
        } else if ("3".equals(account)) {
            mode = RoundingMode.DOWN;
        } else {
            mode = RoundingMode.HALF_UP;
        }
        return value.setScale(Math.max(precision, 0), mode);
    }
}
