// Stand-in for the platform's page cache of a form view.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    Object getBigObject(String key);

    void putBigObject(String key, Object value);
}
