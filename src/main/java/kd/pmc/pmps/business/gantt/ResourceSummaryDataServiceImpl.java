/*
 * Builds the summary rows under a Gantt chart for balancing capacity against workload. For each
 * time cell it sums work hours from resource plans, found via the filter cached for the page, and
 * productivity hours from the pmtm service. It returns three rows (work, productivity,
 * productivity minus work) and a rate list giving how many base units each cell spans. Without the
 * permission, the summary control is hidden and an empty result is returned. The window is first
 * aligned to cell boundaries by dealTime. Day-level maps are keyed by local-midnight dates, so
 * every lookup must use such dates.
 */
package kd.pmc.pmps.business.gantt;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.service.GanttSummaryDataService;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttReturnUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.pmc.pmpd.common.util.WorkBenchUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * @Description 任务的能力平衡汇总
 */
public class ResourceSummaryDataServiceImpl implements GanttSummaryDataService {

    @Override
    public Map<String, Object> assemSummaryData(GanttBuildContext context) {
        // This empty summary is also what a user without the permission gets back.
        Map<String, Object> groupData = GanttReturnUtils.getSummaryNullResult();
        // 权限
        IFormView view = SessionManager.getCurrent().getView(context.getPageId());
        boolean hasPermiss = WorkBenchUtil.checkPermission(view,"2XZ3ENAGHMK=");
        // The control is made visible first, so it is hidden again only when the permission check
        // fails.
        view.setVisible(Boolean.TRUE,new String[]{"summaryshow"});
        if (!hasPermiss) {
            context.getmGanttViewSchemModel().setSummaryShow(false);
            view.setVisible(Boolean.FALSE,new String[]{"summaryshow"});
            return groupData;
        }

        Map<String, Object> fieldMap = new HashMap<>(1);
        Map<String, Object> textMap = new HashMap<>(1);
        String langTag = Lang.get().getLocale().toString();
        // The caption is set under the current locale tag only.
        textMap.put(langTag, ResManager.loadKDString("生产力平衡显示", "ResourceSummaryDataServiceImpl_0", "mmc-pmpd-business", new Object[0]));
        fieldMap.put("caption", textMap);
        view.updateControlMetadata("summaryshow", fieldMap);


        // 开始时间  结束时间
        Long start = context.getmGanttViewSchemModel().getStart();
        //结束时间是结束日期的00:00，需要扩展一天
        Long end = context.getmGanttViewSchemModel().getEnd();

        // Keyed by midnight dates; forecast hours count from today on and reported hours before
        // today.
        Map<Date, BigDecimal> dayHourMap =getWorkHourMap(context);

        Map<Date, BigDecimal> productHourMap = (Map<Date, BigDecimal>) DispatchServiceHelper.invokeBizService("mmc", "pmtm", "IndustryProdivityService", "getIndustryProdivityAmount", new Object[]{start,end});
        // A null service result becomes an empty map, so every later lookup yields zero.
        if(productHourMap==null){
            productHourMap = new HashMap<>(16);
        }
        // 实际放在表头的收尾时间到了下一个刻度的处理
        String cellUnitType = context.getPreModel().getCellUnitType();
        boolean ismMonth = StringUtils.equals(cellUnitType,"month");
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTimeInMillis(start);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTimeInMillis(end);
        // 处理开始和结束时间
        dealTime(cellUnitType, startCalendar, endCalendar);
        Calendar tempCalendar = Calendar.getInstance();
        tempCalendar.setTimeInMillis(startCalendar.getTimeInMillis());

        List<List<BigDecimal>> dataList = new ArrayList(3);
        // 工作工时
        List<BigDecimal> workHourList = Lists.newArrayListWithExpectedSize(16);
        // 生产力工时
        List<BigDecimal> productList = Lists.newArrayListWithExpectedSize(16);
        // 工时差异
        List<BigDecimal> balanceList = Lists.newArrayListWithExpectedSize(16);
        List<Integer> rateList = Lists.newArrayListWithExpectedSize(16);

        // Milliseconds per unit: a week is 7 × 86400000 = 604800000, a day is 86400000 and an hour
        // is 3600000. Month keeps 1, because its rate is fixed at 1 below.
        int divisor = 1;
        if (StringUtils.equals(cellUnitType, "week")) {
            divisor = 604800000;
        } else if (StringUtils.equals(cellUnitType, "day")) {
            divisor = 86400000;
        } else if (StringUtils.equals(cellUnitType, "hour")) {
            divisor = 3600000;
        }

        // Each pass makes one bucket. Month buckets end on the 1st of the next month. Every other
        // unit sets DAY_OF_WEEK to Sunday within the current week and then adds a week, so its
        // buckets are week-long.
        while (endCalendar.after(tempCalendar)) {
            Date startDate;
            Date endDate;
            if (ismMonth) {
                startDate = tempCalendar.getTime();
                tempCalendar.set(Calendar.DATE, 1);
                tempCalendar.add(Calendar.MONTH, 1);
                endDate = tempCalendar.getTime();
            } else {
                startDate = tempCalendar.getTime();
                tempCalendar.set(Calendar.DAY_OF_WEEK, 1);
                tempCalendar.add(Calendar.WEEK_OF_YEAR, 1);
                endDate = tempCalendar.getTime();
            }
            long interval = endDate.getTime() - startDate.getTime();
            // The last bucket, its rate and its hours, is cut at endCalendar so it does not extend past the window.
            if (tempCalendar.after(endCalendar)) {
                interval = endCalendar.getTimeInMillis() - startDate.getTime();
                endDate = endCalendar.getTime();
            }

            int rate = 1;
            if (!StringUtils.equals(cellUnitType, "month")) {
                // The cast to int applies to interval before the division; week-long intervals fit
                // in int. For example, a full week at the "day" unit gives 604800000 / 86400000 =
                // 7, and at "hour" it gives 168.
                rate = (int) interval / divisor;
            }
            rateList.add(rate);
            BigDecimal workHour = BigDecimal.ZERO;
            BigDecimal productHour = BigDecimal.ZERO;
            // Steps one day at a time. Map keys are midnight dates, so a day counts only when
            // startDate falls exactly on midnight.
            while (endDate.after(startDate)) {
                // 工时
                BigDecimal dayWorkHour = dayHourMap.getOrDefault(startDate, BigDecimal.ZERO);
                workHour = workHour.add(dayWorkHour);
                BigDecimal dayProductHour = productHourMap.getOrDefault(startDate, BigDecimal.ZERO);
                productHour = productHour.add(dayProductHour);
                startDate = DateUtils.addDays(startDate, 1);
            }
            // Rounding happens after the sum, e.g. 7.5 + 0.4 = 7.9 becomes 8.
            workHour = workHour.setScale(0, BigDecimal.ROUND_HALF_UP);
            productHour = productHour.setScale(0, BigDecimal.ROUND_HALF_UP);
            workHourList.add(workHour);
            productList.add(productHour);
            // 工时差异=生产力工时-工作工时
            balanceList.add(productHour.subtract(workHour));

        }

        // The row order is fixed: work, productivity, difference.
        dataList.add(workHourList);
        dataList.add(productList);
        dataList.add(balanceList);

        Map<String, Object> bodyMap = new HashMap(2);
        bodyMap.put("data", dataList);
        // rateList holds one entry per bucket, the same length as each data row.
        bodyMap.put("rate", rateList);
        groupData.put("body", bodyMap);
        return groupData;
    }

    /**
     * Reads the resource-plan filter cached for this page and entity; with no filter, the map
     * stays empty. Across all matching plans it adds forecast hours (entry_workhour) for today and
     * later, and reported hours (entry_report_workhour) for earlier days. Each date therefore
     * draws from one source only. For example, two plans forecasting 3 and 5 hours for tomorrow
     * give 8.
     */
    private Map<Date, BigDecimal> getWorkHourMap(GanttBuildContext context) {
        // 缓存的资源计划过滤条件
        QFilter qFilter = (QFilter) GanttCacheUtils.getCacheBigObject(context.getPageId(),context.getEntityId());
        Map<Date, BigDecimal> dayHourMap = new HashMap<>(16);
        if(qFilter!=null) {
            Map<Object, DynamicObject> resourceDynMap = BusinessDataServiceHelper.loadFromCache("pmpd_resourceplan",
                    "entry_workhour, entry_workhour.summary_date , entry_workhour.summary_workhour , entry_report_workhour , entry_report_workhour.report_date , entry_report_workhour.report_workhour ",
                    qFilter.toArray());

            if (resourceDynMap != null && resourceDynMap.size() > 0) {
                Collection<DynamicObject> resourceDyns = resourceDynMap.values();
                // 日期判断
                Calendar instance = Calendar.getInstance();
                instance.set(Calendar.HOUR_OF_DAY, 0);
                instance.set(Calendar.MINUTE, 0);
                instance.set(Calendar.SECOND, 0);
                instance.set(Calendar.MILLISECOND, 0);
                // Local midnight today is the cutoff between reported and forecast hours.
                Date today = instance.getTime();
                for (DynamicObject resourceDyn : resourceDyns) {
                    // 预测工时汇总  今日及以后
                    DynamicObjectCollection summaryColl = resourceDyn.getDynamicObjectCollection("entry_workhour");
                    if (!CollectionUtils.isEmpty(summaryColl)) {
                        // Rows with no date are skipped; !before keeps today in the forecast side.
                        List<DynamicObject> summaryList = summaryColl.stream().filter(x -> x.getDate("summary_date") != null && !x.getDate("summary_date").before(today)).collect(Collectors.toList());
                        for (DynamicObject summaryDyn : summaryList) {
                            Date date = summaryDyn.getDate("summary_date");
                            Date shortDate = getShortDate(date);
                            BigDecimal dayHour = dayHourMap.getOrDefault(shortDate, BigDecimal.ZERO);
                            dayHour = dayHour.add(summaryDyn.getBigDecimal("summary_workhour"));
                            dayHourMap.put(shortDate, dayHour);
                        }
                    }
                    // 实际工时汇总  小于今日
                    DynamicObjectCollection rSummaryColl = resourceDyn.getDynamicObjectCollection("entry_report_workhour");
                    if (!CollectionUtils.isEmpty(rSummaryColl)) {
                        // before(today) keeps only days strictly earlier than today.
                        List<DynamicObject> rSummaryList = rSummaryColl.stream().filter(x -> x.getDate("report_date") != null && x.getDate("report_date").before(today)).collect(Collectors.toList());
                        for (DynamicObject summaryDyn : rSummaryList) {
                            Date date = summaryDyn.getDate("report_date");
                            Date shortDate = getShortDate(date);
                            BigDecimal dayHour = dayHourMap.getOrDefault(shortDate, BigDecimal.ZERO);
                            dayHour = dayHour.add(summaryDyn.getBigDecimal("report_workhour"));
                            dayHourMap.put(shortDate, dayHour);
                        }
                    }

                }
            }
        }
        return dayHourMap;
    }

    /**
     * Truncates to local midnight so keys match the dates the bucket loop looks up.
     */
    private Date getShortDate(Date date){
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        return instance.getTime();
    }

    /**
     * Floors both ends to the cell boundary and then moves end forward by one cell, so a partly
     * covered last cell is kept. Any other unit leaves both calendars as they are.
     */
    private void dealTime(String cellUnitType, Calendar startCalendar, Calendar endCalendar) {
        if (StringUtils.equals(cellUnitType, "month")) {
            startCalendar.set(Calendar.DATE, 1);
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
            endCalendar.set(Calendar.DATE, 1);
            endCalendar.set(Calendar.HOUR_OF_DAY, 0);
            endCalendar.set(Calendar.MINUTE, 0);
            endCalendar.set(Calendar.SECOND, 0);
            endCalendar.set(Calendar.MILLISECOND, 0);
            endCalendar.add(Calendar.MONTH, 1);
        } else if (StringUtils.equals(cellUnitType, "week")) {
            // DAY_OF_WEEK 1 is Calendar.SUNDAY, so week cells start on Sunday at 00:00.
            startCalendar.set(Calendar.DAY_OF_WEEK, 1);
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
            endCalendar.set(Calendar.DAY_OF_WEEK, 1);
            endCalendar.set(Calendar.HOUR_OF_DAY, 0);
            endCalendar.set(Calendar.MINUTE, 0);
            endCalendar.set(Calendar.SECOND, 0);
            endCalendar.set(Calendar.MILLISECOND, 0);
            endCalendar.add(Calendar.WEEK_OF_YEAR, 1);
        } else if (StringUtils.equals(cellUnitType, "day")) {
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
            endCalendar.set(Calendar.HOUR_OF_DAY, 0);
            endCalendar.set(Calendar.MINUTE, 0);
            endCalendar.set(Calendar.SECOND, 0);
            endCalendar.set(Calendar.MILLISECOND, 0);
            endCalendar.add(Calendar.DATE, 1);
        } else if (StringUtils.equals(cellUnitType, "hour")) {
            // For the hour unit, only minutes and below are cleared, and end then moves forward
            // one hour.
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
            endCalendar.set(Calendar.MINUTE, 0);
            endCalendar.set(Calendar.SECOND, 0);
            endCalendar.set(Calendar.MILLISECOND, 0);
            endCalendar.add(Calendar.HOUR, 1);
        }
    }
}
