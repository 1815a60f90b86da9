/*
 * Collects the hours booked on completed process report bills for the projects of published
 * resource plans, and writes them into hour estimate bills and back into the plans. Data moves
 * from plan bill numbers to project ids, then to report lines joined with each category's code and
 * sequence, then to rows grouped by plan, category and day. updateReportWorkHour clears the
 * entries it owns on estimates and plans, rebuilds them from those rows and saves both. The
 * rebuild depends on the row order from queryReportWorkHour(Collection): all rows of one plan and
 * category must be adjacent so that consecutive rows extend the same entry row.
 */
package kd.pmc.pmpd.business.workhour;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WorkHourHelper {

    /**
     * 根据请求号查询流程填报报工记录(有排序)
     */
    public static DataSet queryReportWorkHour(String resourcePlanNo) {

        // Entries with an empty project are dropped inside the call, so an empty list means the
        // plan has no usable project.
        List<Object> projectPks = queryResourcePlanProjects(resourcePlanNo);
        if (CollectionUtils.isEmpty(projectPks)) {
            // Callers must treat null as "no report data" rather than expect an empty DataSet.
            return null;
        }

        DataSet ds = queryProcessReportPerson(projectPks);
        if (ds == null) {
            return null;
        }
        // The date is formatted to a text day before grouping, so lines from the same day merge:
        // one category with 3h and 5h on one day becomes a single 8h row. Rows are sorted by
        // sequence, then category code, then day.
        return ds
                .select("TO_CHAR(reportdate,'yyyy-MM-dd') reportdate,industry,activehours,seqnumtwo,industryno")
                .groupBy(new String[]{"industry", "reportdate", "seqnumtwo", "industryno"})
                .sum("activehours")
                .finish()
                .orderBy(new String[]{"seqnumtwo", "industryno", "reportdate"});
    }

    /**
     * 根据项目查询流程填报记录
     *
     * @param projectPks 项目ID集合
     * @return 查询结果，包含项目、填报日期、分录ID、专业类别ID、时长（pro、reportdate、sumentryid、industry、activehours），
     * 以及专业类别的编码和序号
     */
    public static DataSet queryProcessReportPerson(List<Object> projectPks) {

        // Only bills in status "C" with a non-zero personnel category and one of the given
        // projects are read; each result row is one child report line.
        QFilter qFilter = new QFilter("sumentry.project", "in", projectPks);
        qFilter.and(new QFilter("sumentry.childreportentity.personnelindustry", "!=", 0L));
        qFilter.and("billstatus", "=", "C");
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryProcessReportSumentryPks",
                "sfc_processreportbill",
                "sumentry.project pro,reportdate,sumentry.id sumentryid,sumentry.childreportentity.personnelindustry industry,sumentry.childreportentity.activehours activehours"
                , qFilter.toArray(), null);
        if (dataSet != null) {
            Set<Object> industryPks = new HashSet<>(10);

            // Reading the category ids from a copy leaves dataSet itself unread, so it can still
            // feed the join below.
            DataSet copy = dataSet.copy();
            for (Row row : copy) {
                industryPks.add(row.get("industry"));
            }
            // Category ids repeat across report lines; the set passes each one only once to the
            // filter.
            DataSet industrySqe = queryIndustrySeq(industryPks);
            if (industrySqe != null) {
                try {
                    // The left join keeps every report line even when its category has no match,
                    // in which case industryid, industryno and seqnumtwo are null.
                    return dataSet.leftJoin(industrySqe)
                            .on("industry", "industryid")
                            .select(dataSet.getRowMeta().getFieldNames(), industrySqe.getRowMeta().getFieldNames())
                            .finish();
                } finally {
                    // industrySqe is closed once the joined result is built, and also if the join
                    // throws.
                    industrySqe.close();
                }
            }
        }
        return dataSet;
    }

    /**
     * 查询专业类别的编码和序号
     */
    public static DataSet queryIndustrySeq(Set<Object> industryPks) {

        // The id is aliased to industryid so it does not clash with the report's industry column
        // in the join.
        QFilter filter = new QFilter("id", "in", industryPks);
        return QueryServiceHelper.queryDataSet("queryIndustrySeq", "mpdm_professiona",
                "id industryid,number industryno,seqnumtwo", filter.toArray(), null);
    }

    /**
     * 查询请求任务单关联的有效项目
     */

    public static List<Object> queryResourcePlanProjects(String resourcePlanNo) {
        // An "in" filter with one bill number acts as an equality match; only plans with publish
        // status "1" count.
        QFilter qFilter = new QFilter("billno", "in", resourcePlanNo);
        qFilter.and("pulishstatus", "=", "1");
        DynamicObjectCollection projects = QueryServiceHelper.query("pmpd_resourceplan",
                "entry_project.projcet",
                qFilter.toArray());

        // getLong(0) reads an empty project reference as 0, so those rows are dropped, while the
        // raw get(0) value is kept as the key for the report filter.
        return projects.stream().filter(i -> i.getLong(0) != 0L).map(i -> i.get(0)).collect(Collectors.toList());
    }


    /**
     * 更新请求任务单报工记录
     */
    public static void updateReportWorkHour() {
        // Picks plans by execute status 1 or 2, publish status 0 and a non-zero linked estimate
        // bill.
        DynamicObjectCollection resourcePlans = queryEnableResourcePlan();
        if (resourcePlans.isEmpty()) {
            return;
        }
        // Two plans sharing one estimate give a duplicate id, which the "in" filter treats as one.
        List<Object> hourEstimatePks = resourcePlans.stream().map(i -> i.get("estimatebill")).collect(Collectors.toList());
        updateReportWorkHour(hourEstimatePks);
    }


    /**
     * 更新请求任务单更新记录
     */
    public static void updateReportWorkHour(List<Object> workHourEstimateBillIds) {
        // Only effective estimates are loaded, so ids of other estimates are skipped without
        // notice.
        DynamicObject[] hourEstimates = queryHourEstimates(workHourEstimateBillIds);
        List<String> resourcePlanNo = Stream.of(hourEstimates).map(i -> i.getString("resourceplan")).collect(Collectors.toList());
        // Estimates are grouped by plan number so that every estimate of one plan receives the
        // same rows below.
        Map<String, List<DynamicObject>> hourEstimateMap = Stream.of(hourEstimates).collect(Collectors.groupingBy(i -> i.getString("resourceplan")));
        DynamicObject[] updateResPlans = queryResourcePlan(resourcePlanNo);
        // With no matching plan, nothing is cleared or saved, so the estimates keep their old
        // rows.
        if (updateResPlans.length == 0) {
            return;
        }

        Map<String, List<DynamicObject>> updateResPlanMap = Stream.of(updateResPlans).collect(Collectors.groupingBy(i -> i.getString("billno")));

        DataSet dataSet = queryReportWorkHour(resourcePlanNo);

        for (DynamicObject hourEstimate : hourEstimates) {
            // Entries are rebuilt from scratch; without clearing, each run would append the same
            // hours again.
            hourEstimate.getDynamicObjectCollection("r_entryentity").clear();
            hourEstimate.getDynamicObjectCollection("r_entryentity_summary").clear();
        }

        for (DynamicObject updateResPlan : updateResPlans) {
            updateResPlan.getDynamicObjectCollection("entry_report_workhour").clear();
        }

        // With no report data the cleared bills are still saved, so estimates and plans end up
        // with empty hour entries.
        if (dataSet == null) {
            SaveServiceHelper.save(hourEstimates);
            SaveServiceHelper.save(updateResPlans);
            return;
        }

        // Sums across categories per plan and day: plan P with category A at 3h and category B at
        // 5h on one day gives one 8h row for P. Ordering by date alone lets rows of different
        // plans interleave.
        final DataSet resSumDs = dataSet
                .copy()
                .select("billno,reportdate,activehours")
                .groupBy(new String[]{"billno", "reportdate"})
                .sum("activehours")
                .finish()
                .select("billno,TO_DATE(reportdate,'yyyy-MM-dd') reportdate,activehours")
                .orderBy(new String[]{"reportdate"});

        try {
            // Cursor over the ordered rows: the current plan, its estimates, and the category
            // whose entry row was created last.
            String currentResourcePlanNo = null;
            List<DynamicObject> currentHourEstimate = null;
            long currentIndustry = 0L;
            // Fixes the column positions 0 to 3 that the row.get calls below rely on. dataSet now
            // refers to the derived set, which is the one the finally block closes.
            dataSet = dataSet.select("billno,industry,TO_DATE(reportdate,'yyyy-MM-dd'),activehours");
            for (Row row : dataSet) {
                String resPlanNo = row.getString(0);
                Long industry = (Long) row.get(1);

                // Plan projects without report lines come out of the left join with a null
                // category and are skipped here.
                if (industry == null || industry == 0) {
                    continue;
                }

                //如果请求任务单改变或空，从当前估计工时中到对应的行
                if (currentResourcePlanNo == null || !StringUtils.equals(currentResourcePlanNo, resPlanNo)) {
                    currentResourcePlanNo = resPlanNo;
                    currentIndustry = 0L;
                    currentHourEstimate = hourEstimateMap.get(resPlanNo);
                    if (currentHourEstimate == null || currentHourEstimate.isEmpty()) {
                        continue;
                    }
                }


                // Also catches later rows of a plan already found to have no estimates, because
                // the branch above runs only on that plan's first row.
                if (currentHourEstimate == null || currentHourEstimate.isEmpty()) {
                    continue;
                }

                //当前分类和上一分类一致时，追加到已有的分录行
                if (currentIndustry != 0 && currentIndustry == industry) {
                    for (DynamicObject currhourEstimate : currentHourEstimate) {
                        DynamicObjectCollection currentEntry = currhourEstimate.getDynamicObjectCollection("r_entryentity");
                        // Finds the entry created for this category in each estimate and appends
                        // the day there; break stops at the first match.
                        for (DynamicObject entryObj : currentEntry) {
                            long entryInd = entryObj.getLong("r_industry_id");
                            if (currentIndustry == entryInd) {
                                DynamicObject dailyRow = entryObj.getDynamicObjectCollection("r_subentryentity_daily").addNew();
                                dailyRow.set("r_daily_industry_id", industry);
                                dailyRow.set("r_daily_date", row.get(2));
                                dailyRow.set("r_daily_workhour", row.get(3));
                                break;
                            }
                        }
                    }
                    continue;
                }

                //如果当前分类和上一分类不一致，则需要新建一个分录行
                currentIndustry = industry;
                for (DynamicObject currhourEstimate : currentHourEstimate) {
                    DynamicObjectCollection currentEntry = currhourEstimate.getDynamicObjectCollection("r_entryentity");
                    DynamicObject currentEntryObj = currentEntry.addNew();
                    currentEntryObj.set("r_industry_id", industry);
                    DynamicObject dailyRow = currentEntryObj.getDynamicObjectCollection("r_subentryentity_daily").addNew();
                    dailyRow.set("r_daily_industry_id", industry);
                    dailyRow.set("r_daily_date", row.get(2));
                    dailyRow.set("r_daily_workhour", row.get(3));
                }
            }

            // The second pass fills the daily totals; the reset makes the first row look up its
            // plan's estimates again.
            currentResourcePlanNo = null;
            for (Row row : resSumDs) {
                String resPlanNo = row.getString(0);
                final Object date = row.get(1);
                final Object hour = row.get(2);

                // Plans are looked up on every row because rows of different plans interleave by
                // date.
                final List<DynamicObject> currentResPlans = updateResPlanMap.get(resPlanNo);

                if (currentResourcePlanNo == null || !StringUtils.equals(currentResourcePlanNo, resPlanNo)) {
                    currentResourcePlanNo = resPlanNo;
                    currentHourEstimate = hourEstimateMap.get(resPlanNo);
                    if (currentHourEstimate == null || currentHourEstimate.isEmpty()) {
                        // This also skips the plan rows for this number, so plans receive totals
                        // only where an estimate refers to them.
                        continue;
                    }
                }

                // A plan whose projects have no reports yields a joined row with a null day, which
                // adds nothing.
                if (date == null) {
                    continue;
                }

                if (currentHourEstimate == null || currentHourEstimate.isEmpty()) {
                    continue;
                }

                // The same daily total goes into each estimate of the plan.
                for (DynamicObject hourEstimate : currentHourEstimate) {
                    DynamicObject entry = hourEstimate.getDynamicObjectCollection("r_entryentity_summary").addNew();
                    entry.set("r_summary_date", date);
                    entry.set("r_summary_workhour", hour);
                }


                if (!CollectionUtils.isEmpty(currentResPlans)) {
                    // Every plan bill with this number gets a row with the same day and total.
                    for (DynamicObject currentResPlan : currentResPlans) {
                        DynamicObject rptHour = currentResPlan.getDynamicObjectCollection("entry_report_workhour").addNew();
                        rptHour.set("report_date", row.get(1));
                        rptHour.set("report_workhour", row.get(2));
                    }
                }

            }

            // If either pass throws, neither save runs, but both data sets are still closed.
            SaveServiceHelper.save(hourEstimates);
            SaveServiceHelper.save(updateResPlans);
        } finally {
            dataSet.close();
            resSumDs.close();
        }
    }

    /**
     * 加载工时估算信息
     */
    public static DynamicObject[] queryHourEstimates(List<Object> hourEstimatePks) {
        QFilter filter = new QFilter("id", "in", hourEstimatePks);
        //仅更新处于有效状态的工时，无效状态的不需要更新
        filter.and("effectivestatus", "=", "1");
        // The category reference loaded here is read in the update as r_industry_id.
        return BusinessDataServiceHelper.load("pmpd_hour_estimate"
                , "id,resourceplanid,resourceplan,r_entryentity.r_industry,r_subentryentity_daily.r_daily_industry,r_subentryentity_daily.r_daily_date,r_subentryentity_daily.r_daily_workhour,r_entryentity_summary.r_summary_date,r_entryentity_summary.r_summary_workhour"
                , filter.toArray());
    }

    /**
     * Used by the no-argument update to choose the plans whose estimates get refreshed.
     */
    public static DynamicObjectCollection queryEnableResourcePlan() {
        QFilter qFilter = new QFilter("executestatus", "=", "1");
        qFilter.or("executestatus", "=", "2");
        qFilter.and("pulishstatus", "=", "0");
        qFilter.and("estimatebill", "!=", 0L);
        return QueryServiceHelper.query("pmpd_resourceplan", "id,estimatebill", qFilter.toArray());
    }

    public static DynamicObject[] queryResourcePlan(List<String> resourcePlanNo) {
        // Loads each plan with its report hour entries, which the update clears and refills.
        QFilter qFilter = new QFilter("billno", "in", resourcePlanNo);
        return BusinessDataServiceHelper.load("pmpd_resourceplan", "id,billno,entry_report_workhour.report_date,entry_report_workhour.report_workhour", qFilter.toArray());
    }


    /**
     * 根据请求号查询流程填报报工记录
     */
    public static DataSet queryReportWorkHour(Collection<String> resourcePlanNos) {

        // Returns one row per published plan and project entry, with columns billno and project.
        DataSet resourcePlanDs = queryResourcePlanProjects(resourcePlanNos);
        if (resourcePlanDs.isEmpty()) {
            // The query is released before returning null when no plan matches.
            resourcePlanDs.close();
            return null;
        }

        List<Object> projectPks = new ArrayList<>(10);
        // Iterating a copy keeps resourcePlanDs readable for the join; the copy is closed right
        // after. Project values are not filtered, so empty references are passed on too.
        DataSet copyResourcePlanDs = resourcePlanDs.copy();
        for (Row row : copyResourcePlanDs) {
            projectPks.add(row.get(1));
        }
        copyResourcePlanDs.close();
        DataSet ds = queryProcessReportPerson(projectPks);
        if (ds == null) {
            resourcePlanDs.close();
            return null;
        }
        // The left join keeps plan rows without reports, with null report fields. Reports from
        // different projects of one plan are summed: projects X at 2h and Y at 4h in category A on
        // one day give one 6h row. Ordering by billno first keeps each plan's rows together.
        return resourcePlanDs
                .leftJoin(ds).on("project","pro")
                .select(new String[]{"billno", "TO_CHAR(reportdate,'yyyy-MM-dd') reportdate", "industry", "activehours", "seqnumtwo", "industryno"})
                .finish()
                .groupBy(new String[]{"billno", "industry", "reportdate", "seqnumtwo", "industryno"})
                .sum("activehours")
                .finish()
                .orderBy(new String[]{"billno", "seqnumtwo", "industryno", "reportdate"});
    }

    public static DataSet queryResourcePlanProjects(Collection<String> resourcePlanNos) {
        // Uses the same filter as the single-number version, but returns a DataSet with project
        // aliased so the join can match it to pro.
        QFilter qFilter = new QFilter("billno", "in", resourcePlanNos);
        qFilter.and("pulishstatus", "=", "1");
        return QueryServiceHelper.queryDataSet("queryResourcePlanProjects",
                "pmpd_resourceplan",
                "billno,entry_project.projcet project",
                qFilter.toArray(), null);
    }


}
