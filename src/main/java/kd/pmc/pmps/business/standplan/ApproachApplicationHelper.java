/*
 * Finds approach-application entry rows that duplicate a given item, as configured by the
 * duplicate-check settings record. getDistinctConf loads that record, whose entries each carry a
 * comma-separated field list and optional orgs. getSameDataPks turns each config entry into one
 * SQL select over the header table (alias a) joined to the entry table (alias b), joins the
 * selects with union all, and returns the matched entry ids minus those the caller is already
 * processing. queryDistinctData then reads header and entry columns for a set of entry ids,
 * ordered by entry start time.
 */
package kd.pmc.pmps.business.standplan;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 逼近单工具类
 */
public class ApproachApplicationHelper {

    public static final String PMPD_APPDISTINCTCONF = "pmpd_appdistinctconf";
    public static final String PMPD_APPROACHAPPLICATION = "pmpd_approachapplication";

    /**
     * Column names compared on the header table (prefix a.); every other configured column is
     * compared on the entry table (prefix b.).
     */
    private final static Set<String> HEAD_FIELDS = Sets.newHashSet("fcustomerid", "fapplicantid", "fcreatorid", "fapplydate", "fcreatetime");
    /**
     * Configured names that produce no equality condition; "fmodelid" is skipped the same way in
     * getSameDataPks.
     */
    private final static List<String> MODEL_FIELD = Lists.newArrayList("modelone", "modelmpdone", "modeltwo", "modeltrd");

    /**
     * 获取去重配置信息
     */
    public static DynamicObject getDistinctConf() {
        //获取配置信息
        QFilter qFilter = new QFilter("id", "is not null","");
        // The filter only requires an id, so whichever record loadSingle returns is the config; it
        // loads the entry orgs and selectfields that getSameDataPks reads.
        return BusinessDataServiceHelper.loadSingle(PMPD_APPDISTINCTCONF,"id,startdate,enddate,entryentity.orgs,entryentity.selectfields",qFilter.toArray());
    }

    /**
     * 查询指定分录的数据，获取单据pk、基本信息、行数据
     */
    public static DataSet queryDistinctData(Set<Object> repeatPks) {
        // Filters at entry level, so each row is one matched entry with its bill's header values
        // repeated, aliased as pk, entryid and so on.
        QFilter qFilter = new QFilter("entryentity.id", "in",repeatPks);
        String selectFields = "id pk,billno,customer,applicant,applydate,creator,createtime," +
                "entryentity.id entryid,entryentity.seq seq,entryentity.equipment equipment,entryentity.fixmodel fixmodel" +
                ",entryentity.fixlevel fixlevel,entryentity.starttime starttime,entryentity.endtime endtime" +
                ",entryentity.workcenter workcenter,entryentity.duration duration,entryentity.resourceplanno resourceplanno";
        return QueryServiceHelper.queryDataSet("queryDistinctData",PMPD_APPROACHAPPLICATION, selectFields, qFilter.toArray(),"entryentity.starttime");
    }


    /**
     * conf is the record from getDistinctConf, item supplies the comparison values keyed by the
     * same column names as selectfields, and entryIds are dropped from the result.
     */
    public static Set<Object> getSameDataPks(DynamicObject conf, DynamicObject item, Set<Object> entryIds) {
        // startdate is always bound into the first condition, while enddate only adds an upper
        // bound when present.
        Date startTime = (Date) conf.get("startdate");
        Date endTime = (Date) conf.get("enddate");
        DynamicObjectCollection entry = conf.getDynamicObjectCollection("entryentity");
        SqlBuilder sqlBuilder = new SqlBuilder();
        Iterator<DynamicObject> it = entry.iterator();
        while(it.hasNext()) {
            DynamicObject object = it.next();
            String selectfields = object.getString("selectfields");
            String[] feilds = selectfields.split(",");
            DynamicObjectCollection orgs = object.getDynamicObjectCollection("orgs");
            // Org ids come from fbasedataid_id of the multi-select orgs rows; an empty list means
            // no org restriction.
            List<Object> orgIds = orgs.stream().map(i -> i.get("fbasedataid_id")).collect(Collectors.toList());
            sqlBuilder.append("select b.fentryid from t_pmpd_approachapply a left join t_pmpd_approachentry b on a.fid = b.fid where ");
            //开始时间范围
            sqlBuilder.append("b.fstarttime >= ?" , startTime);
            if (endTime != null) {
                sqlBuilder.append("and b.fstarttime <= ?" , endTime);
            }

            // The prefix is reset for every field. Example: selectfields "fcustomerid,fmodelid"
            // adds only " and a.fcustomerid = ?" bound to item.get("fcustomerid"), because
            // fmodelid is skipped.
            String tablePrefix = "b.";
            for(String feild : feilds) {
                if (!MODEL_FIELD.contains(feild) && !"fmodelid".equals(feild)) {
                    sqlBuilder.append(" and ");
                    tablePrefix = "b.";
                    if (HEAD_FIELDS.contains(feild)) {
                        tablePrefix = "a.";
                    }
                    sqlBuilder.append(tablePrefix + feild + " = ?", item.get(feild));
                }
            }
            if (!CollectionUtils.isEmpty(orgIds)) {
                sqlBuilder.append(" and ");
                sqlBuilder.appendIn("a.forgid", orgIds);
            }
            // Config entries are joined by union all, so one entry id can come back from several
            // selects; the HashSet below removes duplicates.
            if (it.hasNext()) {
                sqlBuilder.append(" union all ");
            }
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(PMPD_APPROACHAPPLICATION);

        //记录所有单据分录Pk
        Set<Object> entryPks = new HashSet<>();
        // The route comes from the approach-application entity metadata so the raw SQL runs on the
        // database holding t_pmpd_approachapply; try-with-resources closes the DataSet.
        try(DataSet ds = DB.queryDataSet("getDistinctData", DBRoute.of(entityType.getDBRouteKey()),sqlBuilder)) {
            for (Row row : ds) {
                // Column 0 is b.fentryid, the only selected column.
                Object entryPk = row.get(0);
                //当前处理的分录数据，不用进行比对
                if (entryIds.contains(entryPk)) continue;
                entryPks.add(entryPk);
            }
        }
        return entryPks;
    }

    private static List<Object> getDistinctModelPk(String[] feilds,long modelId) {
        return null;
    }
}
