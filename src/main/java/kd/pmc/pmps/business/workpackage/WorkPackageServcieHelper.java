/*
 * Defines string constants that name a work package entity, its offer and execute entries, and a
 * second entity, plus static helpers keyed by ids, version and status. As shown, each query method
 * returns null or zero, and each update method returns without acting, so callers get no data and
 * no state change from them.
 */
package kd.pmc.pmps.business.workpackage;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;

public class WorkPackageServcieHelper {

    /**
     * Entity key string, kept separate from ENTITY_INH_NAME below.
     */
    public static final String ENTITY_NAME = "pmpd_customer_workpkg";
    public final static String OFFER_ENTRY = "offerentry";
    /**
     *   执行分包
     */
    public final static String EXECUTE_ENTRY = "executeentry";

    public final static String ENTITY_INH_NAME = "pmpd_customer_workpkg_inh";

    /**
     *  统计推送分包
     */
    public static Map<Long,Integer> countPushPkg(DBRoute  dataSource, List<Object> costObjects, boolean isHis){
        return null;
    }


    /**
     * The result would be keyed by parent id and then by a string key, but it returns null, so any
     * caller must null-check it before reading the nested map.
     */
    public static Map<Long, Map<String, DynamicObject>> queryLatestWorkPackage(List<Long> parentIds) {
        return null;
    }




    /*更新工作包状态*/
    public static void updateWorkPackageStatus(String entityName ,String version, Set<Long> workPackageIds,String status ){

    }

    /**
     * Returns 0 for any pair of ids, whatever data is stored.
     */
    public static int queryUnAuditPackage(long inviteBid, long billId) {
        return 0;
    }

    public static DynamicObject[] queryWorkPackages(List<Object> ids) {
        return null;
    }

    public static Long queryWorkPackageEntryAddPkg(String entryname,  Object pkId, String version) {
            return null;
    }

    public static BillShowParameter creeateWorkPkgShowFormParameter(Object pkId, String pageId) {
        return null;
    }

    public static DynamicObject queryWorkPackageOfferMaxEntry(Long inviteId, Boolean b, Long addDocId) {
        return null;
    }

    public static DynamicObject queryWorkPackageExecuteMaxEntry(Long checkAddpkgId, Boolean inheret, Object parentEntryId) {
        return null;
    }

    /**
     * Returns without acting for every input, including an empty or null list.
     */
    public static void updateAllPackageStatus(List<Object> pkgIds, String status, String dataSource) {
    }
}
