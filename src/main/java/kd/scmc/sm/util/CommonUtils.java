package kd.scmc.sm.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 销售管理通用工具
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * 是否为空：null，或空集合、空Map、空数组
     * <p>
     * Any other non-null object (a DynamicObject, a string, a number) is not empty.
     *
     * @param obj 待判断对象
     * @return 为空时 true
     */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        return false;
    }

    /**
     * 按固定大小分批：[1,2,3,4,5] 每批 2 个得到 [[1,2],[3,4],[5]]
     *
     * @param list 待分批的列表
     * @param size 每批数量，须大于0
     * @return 各批列表（独立副本，顺序不变）；列表为空时返回空列表
     */
    public static <T> List<List<T>> partition(List<T> list, int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("partition size must be greater than 0: " + size);
        }
        List<List<T>> result = new ArrayList<>();
        if (list == null || list.isEmpty()) {
            return result;
        }
        for (int start = 0; start < list.size(); start += size) {
            int end = Math.min(start + size, list.size());
            result.add(new ArrayList<>(list.subList(start, end)));
        }
        return result;
    }
}
