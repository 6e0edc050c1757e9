/*
 * Stand-in for the host platform's dynamic object type: an entity's (or entry's) properties, built from the plain
 * entity definition files by EntityMetadataCache.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final Long tableId;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, Long tableId) {
        this.name = name;
        this.tableId = tableId;
    }

    @Override
    public String getName() {
        return name;
    }

    public Long getTableId() {
        return tableId;
    }

    public void addProperty(DynamicProperty prop) {
        properties.add(prop);
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** A type of the same entity holding only the named properties (and id), as a load with a field list gives. */
    public DynamicObjectType subType(Collection<String> names) {
        DynamicObjectType sub = newInstance();
        for (IDataEntityProperty prop : properties) {
            if ("id".equals(prop.getName()) || names.contains(prop.getName())) {
                sub.addProperty((DynamicProperty) prop);
            }
        }
        return sub;
    }

    protected DynamicObjectType newInstance() {
        return new DynamicObjectType(name, tableId);
    }
}
