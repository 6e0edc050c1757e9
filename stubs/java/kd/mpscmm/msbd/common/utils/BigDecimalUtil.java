// Small working replacement of the shared supply-chain app's BigDecimalUtil.
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;

public class BigDecimalUtil {

    /** True for a value other than zero (in any scale); null counts as zero. */
    public static boolean isNotZero(BigDecimal value) {
        return value != null && value.signum() != 0;
    }
}
