/*
 * Asks the permission service whether the current request's user holds a permission item on the
 * form shown by a view, under app "pmpd".
 */
package kd.pmc.pmpd.common.util;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 工作台工具类
 */
public class WorkBenchUtil {

    /**
     * 当前用户在该页面表单上是否有此权限项
     */
    public static boolean checkPermission(IFormView view, String permItemId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "pmpd",
                view.getFormShowParameter().getFormId(), permItemId);
    }
}
