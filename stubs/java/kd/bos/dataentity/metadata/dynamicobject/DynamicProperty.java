/*
 * Stand-in for the host platform's dynamic property: a named field of a kind read from the entity definition
 * (text, bool, int, long, decimal, amount, qty, date; basedata and entry fields are subclasses).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String kind;

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /** The value a new object starts with. */
    public Object getDefaultValue() {
        switch (kind) {
            case "text":
                return "";
            case "bool":
                return Boolean.FALSE;
            case "int":
                return 0;
            case "long":
                return 0L;
            case "decimal":
            case "amount":
            case "qty":
                return BigDecimal.ZERO;
            default:
                return null;
        }
    }

    /** Converts a value to this field's kind (numbers to the field's number type, "1"/"true" to booleans). */
    public Object convert(Object value) {
        if (value == null) {
            return getDefaultValue();
        }
        switch (kind) {
            case "text":
                return String.valueOf(value);
            case "bool":
                if (value instanceof Boolean) {
                    return value;
                }
                return "1".equals(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value));
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(String.valueOf(value));
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value));
            case "decimal":
            case "amount":
            case "qty":
                return value instanceof BigDecimal ? value : new BigDecimal(String.valueOf(value));
            default:
                return value;
        }
    }
}
