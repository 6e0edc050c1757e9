/*
 * Stand-in for the host platform's dynamic object: the values of one bill, entry row, basedata record or query
 * row, by property name. A basedata field holds the referenced object; one set or loaded by id is resolved from the
 * in-memory store when first read. "x_id" reads or sets the id of basedata field x.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Store;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            if (prop instanceof EntryProp) {
                values.put(prop.getName(), new DynamicObjectCollection(((EntryProp) prop).getItemType(), this));
            } else {
                values.put(prop.getName(), prop.getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        DynamicProperty prop = type.getProperty(name);
        if (prop == null) {
            BasedataProp ref = refOfIdAlias(name);
            if (ref != null) {
                Object v = values.get(ref.getName());
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v == null ? 0L : v;
            }
            throw new KDBizException("Property " + name + " is not in entity " + type.getName() + ".");
        }
        Object v = values.get(name);
        if (prop instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
            long id = ((Number) v).longValue();
            DynamicObject ref = id == 0 ? null : Store.load(((BasedataProp) prop).getBaseEntityId(), id);
            values.put(name, ref);
            return ref;
        }
        return v;
    }

    public Object get(int index) {
        int i = 0;
        for (IDataEntityProperty prop : type.getProperties()) {
            if (i++ == index) {
                return get(prop.getName());
            }
        }
        throw new KDBizException("No property at " + index + " in entity " + type.getName() + ".");
    }

    public void set(String name, Object value) {
        DynamicProperty prop = type.getProperty(name);
        if (prop == null) {
            BasedataProp ref = refOfIdAlias(name);
            if (ref == null) {
                throw new KDBizException("Property " + name + " is not in entity " + type.getName() + ".");
            }
            values.put(ref.getName(), value == null ? null : toId(value));
            return;
        }
        if (prop instanceof BasedataProp) {
            values.put(name, value == null || value instanceof DynamicObject ? value : toId(value));
        } else if (prop instanceof EntryProp) {
            DynamicObjectCollection rows = getDynamicObjectCollection(name);
            if (value != rows) {
                rows.clear();
                if (value != null) {
                    rows.addAll((java.util.Collection<DynamicObject>) value);
                }
            }
        } else {
            values.put(name, prop.convert(value));
        }
    }

    /** Raw value without resolving a reference: a DynamicObject, an id, or null for basedata fields. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    private Long toId(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value));
    }

    private BasedataProp refOfIdAlias(String name) {
        if (name.endsWith("_id")) {
            DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
            if (p instanceof BasedataProp) {
                return (BasedataProp) p;
            }
        }
        return null;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return ((Number) ((DynamicObject) v).getPkValue()).longValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(String.valueOf(v));
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return 0;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(String.valueOf(v));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v)));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if ("".equals(v)) {
            return null;
        }
        return new BigDecimal(String.valueOf(v));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
