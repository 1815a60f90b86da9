// Stand-in for the platform's permission check: granted rows are kept in entity standin_permission.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String entity, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("appid", "=", appId).and("entity", "=", entity)
                .and("permitem", "=", permItemId);
        return QueryServiceHelper.queryOne("standin_permission", "id", filter.toArray()) != null;
    }
}
