// Stand-in for the platform's page cache: two maps, one of texts and one of objects.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, Object> bigObjects = new HashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public Object getBigObject(String key) {
        return bigObjects.get(key);
    }

    @Override
    public void putBigObject(String key, Object value) {
        bigObjects.put(key, value);
    }
}
