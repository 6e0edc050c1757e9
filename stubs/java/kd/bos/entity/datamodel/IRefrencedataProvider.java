/*
 * Stand-in for the host platform's reference-data provider: fills the basedata references of objects of a type.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {

    void fillReferenceData(Object[] dataEntitys, IDataEntityType dataType);
}
