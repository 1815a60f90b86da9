// Stand-in for the platform's app parameters, kept in entity standin_appparam.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {
    // An Integer when the stored text is an integer, else the text; null when not set.
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        QFilter filter = new QFilter("appid", "=", param.getAppId()).and("org", "=", param.getOrgId()).and("paramkey", "=", key);
        DynamicObject row = QueryServiceHelper.queryOne("standin_appparam", "paramvalue", filter.toArray());
        if (row == null) {
            return null;
        }
        String value = row.getString("paramvalue");
        return value != null && value.matches("-?\\d{1,9}") ? (Object) Integer.valueOf(value) : value;
    }
}
