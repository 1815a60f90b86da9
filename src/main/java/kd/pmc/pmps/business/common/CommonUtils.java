/*
 * Builds QFilters that restrict business data to what applies here. getOffPlan turns a business
 * record into an id filter over its pmps_businessofferplan rows. getBusinessNoData returns an id
 * filter over audited pmps_bismanage records of project-managed orgs where the current user is a
 * team member or the businessmid user. When there is nothing to match, both methods fall back to
 * the always-false condition "1 != 1". getIDs is the shared helper that turns loaded rows into a
 * distinct id list.
 */
package kd.pmc.pmps.business.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CommonUtils {
    public final static String KEY_ORG = "org";

    public final static String KEY_DEFORG_NUMBER = "ProjectManageSchemeDefault";

    private CommonUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Keeps ids in first-seen order and drops repeats, so a row added twice yields one id. The
     * contains check makes this quadratic in the row count.
     */
    public static List<Long> getIDs(DynamicObjectCollection dyncObjs) {
        List<Long> lstID = new ArrayList<>();
        for (int i = 0; i < dyncObjs.size(); i++) {
            DynamicObject dyncObj = dyncObjs.get(i);
            Long id = dyncObj.getLong("id");
            if (!lstID.contains(id))
                lstID.add(id);
        }
        return lstID;
    }

    public static QFilter getOffPlan(DynamicObject businessno) {
        // "1 != 1" is never true, so a null businessno yields a filter that matches no rows.
        QFilter qfilter = new QFilter("1", "!=", 1);
        if (businessno != null) {
            qfilter = new QFilter("businessno", "=", businessno.get("id"));
            DynamicObjectCollection plans = QueryServiceHelper.query("pmps_businessofferplan", "id", qfilter.toArray());
            List<Long> ids = getIDs(plans);
            // When no plan is found, the businessno filter built above is returned instead of an
            // id filter.
            if (!plans.isEmpty()) {
                qfilter = new QFilter("id", "in", ids);
            }
        }
        return qfilter;
    }

    public static QFilter getBusinessNoData() {
        QFilter qfilter = new QFilter("selfstatus", "=", "0");
        QFilter qfilterstatus = new QFilter("billstatus", "=", "C");
        IOrgService orgService = ServiceFactory.getService(IOrgService.class);
        // Org ids are those under the ProjectManageSchemeDefault management scheme; the "org in"
        // condition limits records to them.
        List<Long> orgIds = orgService.getAllOrg(KEY_DEFORG_NUMBER);
        QFilter qfilterorg = new QFilter("org", "in", orgIds);
        DynamicObject[] data = BusinessDataServiceHelper.load("pmps_bismanage", "id,boteam.memberid,businessmid",
                qfilter.and(qfilterstatus).and(qfilterorg).toArray());
        DynamicObjectCollection bisData = new DynamicObjectCollection();
        for (DynamicObject dynamicObject : data) {
            // 判断是否当前分录中是否有人员字段
            DynamicObjectCollection teamEntries = dynamicObject.getDynamicObjectCollection("boteam");
            // The break stops after the first matching member, so the team check adds a record at
            // most once. The businessmid check below can add the same record again; getIDs removes
            // that repeat.
            for (DynamicObject teamEntry : teamEntries) {
                DynamicObject member = teamEntry.getDynamicObject("memberid");
                if (member != null) {
                    // Ids are compared as strings against the request context's user id.
                    if (member.getString("id").equals(RequestContext.get().getUserId())) {
                        bisData.add(dynamicObject);
                        break;
                    }
                }
            }
            DynamicObject bussiness = dynamicObject.getDynamicObject("businessmid");
            if (bussiness != null) {
                if (bussiness.getString("id").equals(RequestContext.get().getUserId()))
                    bisData.add(dynamicObject);
            }
        }
        List<Long> ids = getIDs(bisData);
        qfilter = new QFilter("1", "!=", 1);
        // The test is on orgIds, not ids: whenever the org list is non-empty, the filter is built
        // from the collected ids.
        if (orgIds.size() > 0) {
            qfilter = new QFilter("id", "in", ids);
        }
        return qfilter;
    }

}
