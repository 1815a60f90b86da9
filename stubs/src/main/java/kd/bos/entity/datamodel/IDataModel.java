// Stand-in for the platform's data model of a form.
package kd.bos.entity.datamodel;

public interface IDataModel {
    Object getValue(String key);

    void setValue(String key, Object value);

    void beginInit();

    void endInit();
}
