/*
 * Stand-in for the host platform: a form's data model over one data entity built from the form's
 * metadata. setValue(key, value) writes the header; setValue(key, value, row) writes that row of
 * the entry whose fields hold key.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class FormDataModel implements IDataModel {
    private final DynamicObject dataEntity;

    public FormDataModel(DynamicObjectType formType) {
        dataEntity = new DynamicObject(formType);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObjectType entry = dataEntity.getDynamicObjectType().getEntryTypes().values().stream()
                .filter(type -> type.getProperties().contains(key)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no entry holds the field " + key));
        getEntryEntity(entry.getName()).get(row).set(key, value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String key) {
        return dataEntity.getDynamicObjectCollection(key);
    }

    /** The entries are the live rows here, so there is no cache to refresh. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void batchCreateNewEntryRow(String key, int count) {
        DynamicObjectCollection rows = getEntryEntity(key);
        for (int i = 0; i < count; i++) {
            rows.add(new DynamicObject(rows.getDynamicObjectType()));
        }
    }
}
