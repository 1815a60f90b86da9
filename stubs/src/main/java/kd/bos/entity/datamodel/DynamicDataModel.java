// Stand-in for the platform's data model implementation: a form model over one DynamicObject.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicDataModel implements IDataModel {
    private final DynamicObject dataEntity;

    public DynamicDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    // A base-data property takes an id (0 or null clears it) or an object.
    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }

    // The stand-in raises no change events, so there is nothing to hold back during init.
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }
}
