/*
 * Looks up the pmpd_smlarprojrecs record for a calculation run, matching both the entity id and
 * the calculation log id carried by a TaskRunTimeInfo. getDetailid queries only id and billno.
 * getDetailObject loads the record with a wider field list, so the caller can change and save it.
 */
package kd.pmc.pmps.business.task.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmps.business.task.model.TaskRunTimeInfo;

/**
 * 相似项目记录表的辅助类
 */
public class SmlarProjRecsHelper {

    private static final DBRoute PMC_ROUTE = DBRoute.of("pmc");
    private static final Log log = LogFactory.getLog(SmlarProjRecsHelper.class);

    /**
     * Joins the selector names; the last name is appended without it, so the list has no trailing
     * comma.
     */
    private static String separator = ",";

    /**
     * 按实体和计算日志查询相似项目记录的id和单据编号
     * @param rInfo
     * @return
     */
    public static DynamicObject getDetailid(TaskRunTimeInfo rInfo)
    {
        QFilter entityQf = new QFilter("entityid", "=", rInfo.getEntityid());
        QFilter clQf = new QFilter("calclog", "=", rInfo.getCallogid());
        // Both filters must match; the result carries only id and billno.
        return QueryServiceHelper.queryOne("pmpd_smlarprojrecs", "id,billno",
                new QFilter[] {entityQf, clQf});
    }

    /**
     * 按实体和计算日志加载相似项目记录单据
     * @param rInfo
     * @return
     */
    public static DynamicObject getDetailObject(TaskRunTimeInfo rInfo)
    {
        QFilter entityQf = new QFilter("entityid", "=", rInfo.getEntityid());
        QFilter clQf = new QFilter("calclog", "=", rInfo.getCallogid());
        // Example: the built string starts id,billno,billstatus, and ends
        // projectfield,elementname.
        StringBuilder selecors = new StringBuilder();
        selecors.append("id").append(separator).append("billno").append(separator);
        selecors.append("billstatus").append(separator).append("auditor").append(separator);
        selecors.append("auditdate").append(separator).append("filteralias").append(separator);
        selecors.append("calbegintime").append(separator).append("calendtime").append(separator);
        selecors.append("smlarproject").append(separator).append("subsmlarprj").append(separator);
        selecors.append("score").append(separator).append("project.id").append(separator);
        selecors.append("detialproject").append(separator).append("detialscore").append(separator);
        selecors.append("source").append(separator).append("entityfield").append(separator);
        selecors.append("projectfield").append(separator).append("elementname");
        // loadSingle returns the record as a business object with these fields, so callers can set
        // values on it and pass it to save and to operations.
        DynamicObject detailObject = BusinessDataServiceHelper.loadSingle("pmpd_smlarprojrecs",selecors.toString(),
                new QFilter[] {entityQf, clQf});
        return detailObject;
    }

}
