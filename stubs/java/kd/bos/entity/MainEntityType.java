/*
 * Stand-in for the host platform's main entity type (the header type of a bill or basedata entity).
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, Long tableId) {
        super(name, tableId);
    }

    @Override
    protected DynamicObjectType newInstance() {
        return new MainEntityType(getName(), getTableId());
    }
}
