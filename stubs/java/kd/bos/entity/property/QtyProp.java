/*
 * Stand-in for the host platform's quantity field property.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class QtyProp extends DynamicProperty {

    public QtyProp(String name) {
        super(name, "qty");
    }
}
