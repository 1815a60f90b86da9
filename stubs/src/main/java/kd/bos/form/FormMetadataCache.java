// Stand-in for the platform's form metadata cache.
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class FormMetadataCache {
    // The list metadata of a form lies in the classpath resource listmeta/<formId>.json.
    public static Map<String, Object> getListMeta(String formId) {
        try (InputStream in = FormMetadataCache.class.getResourceAsStream("/listmeta/" + formId + ".json")) {
            if (in == null) {
                return null;
            }
            Map<String, Object> meta = new HashMap<>(1);
            meta.put("BillList", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return meta;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
