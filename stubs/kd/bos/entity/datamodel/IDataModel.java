/*
 * Stand-in for the host platform: the data model of an open form.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    Object getValue(String key);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String key);

    void updateEntryCache(DynamicObjectCollection rows);

    void batchCreateNewEntryRow(String key, int count);
}
