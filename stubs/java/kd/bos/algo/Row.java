// Stand-in for the host platform's in-memory dataset row.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

/**
 * One row of a dataset. Getters return boxed values (null stays null) and convert numbers
 * and numeric strings to the asked type.
 */
public class Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(String field) {
        return values[rowMeta.requireIndex(field)];
    }

    public Object get(int index) {
        return values[index];
    }

    public Long getLong(String field) {
        return toLong(get(field), field);
    }

    public Integer getInteger(String field) {
        Long value = toLong(get(field), field);
        return value == null ? null : Integer.valueOf(value.intValue());
    }

    public BigDecimal getBigDecimal(String field) {
        return toBigDecimal(get(field), field);
    }

    public String getString(String field) {
        Object value = get(field);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return String.valueOf(value);
    }

    public Boolean getBoolean(String field) {
        Object value = get(field);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = String.valueOf(value).trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    public Date getDate(String field) {
        Object value = get(field);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        throw new IllegalStateException("Field '" + field + "' is not a date: " + value);
    }

    static Long toLong(Object value, String field) {
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return text.isEmpty() ? null : new BigDecimal(text).longValue();
        }
        throw new IllegalStateException("Field '" + field + "' is not a number: " + value);
    }

    static BigDecimal toBigDecimal(Object value, String field) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return text.isEmpty() ? null : new BigDecimal(text);
        }
        throw new IllegalStateException("Field '" + field + "' is not a number: " + value);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
