/*
 * Regenerates work-hour estimate bills after estimate or stage work-hour templates are audited. It
 * first compares each audited template's current industry entries with its highest stored version
 * and keeps only templates that really changed. It then collects the affected estimate bills,
 * which must be in status C, must not have effectivestatus "2", and must belong to a resource plan
 * whose executestatus is not 3 or 4. When there are more bills than the configured batch size, the
 * work goes to a background job. Otherwise each bill is cloned into a new draft bill, its stage
 * and daily hours are spread again through the shared EstimateContext, and a change report plus a
 * message to the current user follow. The estimation helpers share that context (calendar, carried
 * remainder, running sum, per-date summaries), so resetContext must run before
 * resetContext4Industry, and that must run before estimate.
 */
package kd.pmc.pmpd.business.workhour;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.pmc.pmpd.common.bigtask.JobFormInfoBuilder;
import kd.pmc.pmpd.common.bigtask.JobInfoBuilder;
import kd.pmc.pmpd.common.enums.ShiftSystemEnum;
import kd.pmc.pmpd.common.model.DailySummaryResult;
import kd.pmc.pmpd.common.model.EstimateContext;
import kd.pmc.pmpd.common.model.EstimatedBillChangeInfo;
import kd.pmc.pmpd.common.model.IndustryWorkHourModifiedData;
import kd.pmc.pmpd.common.model.StageTemplateModifiedData;
import kd.pmc.pmpd.common.model.WorkHourTemplateChangeTaskDto;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Static-only helper; the private constructor blocks instances, and every method works on its
 * arguments, the database or the EstimateContext.
 */
public final class WorkHourTemplateHelper {

    /**
     * Application id paired with the root org to read the workhour_batchsize app parameter in
     * getBatchSizeFromAppParam.
     */
    private static final String APP_ID = "25UOO50T1AI2";

    /**
     * App number given to the background job that dispatch builds.
     */
    private static final String APP_NUMBER = "pmpd";

    /**
     * Fallback when the workhour_batchsize parameter is unset. With this default, 100 affected
     * bills are regenerated inline and 101 go to the background job.
     */
    private static final int BATCH_SIZE = 100;

    private static final Log LOG = LogFactory.getLog(WorkHourTemplateHelper.class);

    private WorkHourTemplateHelper() {
    }

    /**
     * 工时模板审核后触发变更
     *
     * @param formPlugin         表单插件
     * @param sourceEntityId     实体标识
     * @param workHourTemplateIds 实体主键
     */
    public static void afterAudit(AbstractFormPlugin formPlugin, String sourceEntityId, List<Long> workHourTemplateIds, long createOrgId) {
        // getTaskName supplies a localized prefix, so every log line of this flow can be found by
        // the same tag.
        LOG.info("{}sourceEntityId: {}, workHourTemplateIds: {}", getTaskName(), sourceEntityId, workHourTemplateIds);
        // Only pmpd_estimate_workhour selects the estimate path. Any other entity id is handled as
        // a stage template, which changes both the fields compared and the bill field used to find
        // affected bills.
        boolean isEstimatedWorkHourTemplate = "pmpd_estimate_workhour".equals(sourceEntityId);
        // Templates whose comparison found no real change are already removed here, so an audit
        // that changed nothing stops at the next check.
        Map<Long, List<IndustryWorkHourModifiedData>> templateId2ModifiedData = getTemplateId2ModifiedData(sourceEntityId, isEstimatedWorkHourTemplate, workHourTemplateIds);
        if (templateId2ModifiedData.isEmpty()) {
            LOG.info("{}No modified data, sourceEntityId: {}, workHourTemplateIds: {}", getTaskName(), sourceEntityId, workHourTemplateIds);
            return;
        }
        // Bills are gathered across all changed templates together, so the batch-size decision
        // applies to the total, not to each template.
        List<Object> estimatedBillIds = getEstimatedBillIds(isEstimatedWorkHourTemplate, templateId2ModifiedData.keySet());
        LOG.info("{}EstimatedBillIds: {} workHourTemplateIds: {}", getTaskName(), estimatedBillIds, templateId2ModifiedData.keySet());
        int count = estimatedBillIds.size();
        if (count == 0) {
            return;
        }
        int batchSize = getBatchSizeFromAppParam();
        LOG.info("{}batchSize: {}, workHourTemplateIds: {}", getTaskName(), batchSize, templateId2ModifiedData.keySet());
        // The comparison is strictly greater, so a count equal to the batch size still runs inline
        // in this request.
        if (count > batchSize) {
            WorkHourTemplateChangeTaskDto dto = convertChangeTaskDto(isEstimatedWorkHourTemplate, createOrgId, templateId2ModifiedData, estimatedBillIds);
            dispatch(formPlugin, dto);
        } else {
            // The table must exist before regeneration, because regenerateEstimatedBill writes
            // each cell's new id and bill number into it, and the report built afterwards reads
            // them.
            Table<Long, Long, EstimatedBillChangeInfo> templateId2EstimatedBillTable = getTemplateId2EstimatedBillTable(isEstimatedWorkHourTemplate, estimatedBillIds);
            try {
                // The column keys are the bill ids found again in pmpd_hour_estimate, so only
                // bills that still match the id filter are loaded and cloned.
                regenerateEstimatedBill(isEstimatedWorkHourTemplate, templateId2EstimatedBillTable.columnKeySet().toArray(), templateId2EstimatedBillTable);
            } catch (CloneNotSupportedException e) {
                // The checked clone exception from cloneData is rethrown as a business exception,
                // so the report below is never written for a failed regeneration.
                throw new KDBizException(e, BosErrorCode.systemError, e.getMessage());
            } finally {
                // The estimation context is removed even when regeneration throws, so calendar,
                // remainder and summary values from this run are not seen by a later
                // EstimateContext.get().
                EstimateContext.remove();
            }
            // The user id is read here in the request thread; the background path captures it
            // earlier in convertChangeTaskDto and passes it in the same way.
            long currUserId = RequestContext.get().getCurrUserId();
            generateReportFromTemplate(isEstimatedWorkHourTemplate, currUserId, createOrgId,
                    templateId2ModifiedData, templateId2EstimatedBillTable);
        }
    }

    /**
     * Builds one pmpd_template_report per changed template. Each report lists every affected bill
     * with its old and new id and number, plus the per-industry before and after hours. All
     * reports are saved in one operation, and a message is sent only when that operation succeeds.
     */
    public static void generateReportFromTemplate(boolean isEstimatedWorkHourTemplate, long currUserId, long createOrgId,
                                                  Map<Long, List<IndustryWorkHourModifiedData>> templateId2ModifiedData,
                                                  Table<Long, Long, EstimatedBillChangeInfo> templateId2EstimatedBillTable) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType("pmpd_template_report");
        List<DynamicObject> result = Lists.newArrayListWithExpectedSize(templateId2ModifiedData.size());
        Date now = new Date();
        for (Map.Entry<Long, List<IndustryWorkHourModifiedData>> entry : templateId2ModifiedData.entrySet()) {
            Long workHourTemplateId = entry.getKey();
            DynamicObject report = new DynamicObject(dt);
            // The reason field stores the same key as the template field that is filled, so the
            // report records which kind of template triggered it.
            if (isEstimatedWorkHourTemplate) {
                report.set("estimate_workhour", workHourTemplateId);
                report.set("reason", "estimate_workhour");
            } else {
                report.set("stage_workhour", workHourTemplateId);
                report.set("reason", "stage_workhour");
            }
            report.set("date", now);
            report.set("operator", currUserId);
            report.set("creator", currUserId);
            // Reports start in status A, the same value initCloneData gives to the regenerated
            // bills.
            report.set("billstatus", "A");
            report.set("org", createOrgId);
            // Guava's row() returns an empty map for a template with no bills in the table, so
            // such a report carries industry changes but no resource-plan rows.
            Map<Long, EstimatedBillChangeInfo> rowMap = templateId2EstimatedBillTable.row(workHourTemplateId);
            DynamicObjectCollection resourcePlanEntryEntity = report.getDynamicObjectCollection("resourceplan_entryentity");
            for (Map.Entry<Long, EstimatedBillChangeInfo> row : rowMap.entrySet()) {
                Long estimatedBillId = row.getKey();
                EstimatedBillChangeInfo estimatedBillChangeInfo = row.getValue();
                DynamicObject reportEntry = resourcePlanEntryEntity.addNew();
                // seq is set from the size after addNew, which numbers the rows 1, 2, 3 in
                // insertion order.
                reportEntry.set("seq", resourcePlanEntryEntity.size());
                reportEntry.set("resourceplan", estimatedBillChangeInfo.getResourcePlanNo());
                reportEntry.set("resourceplanid", estimatedBillChangeInfo.getResourcePlanId());
                reportEntry.set("pre_estimatedbill", estimatedBillChangeInfo.getBillno());
                reportEntry.set("pre_estimatedbillid", estimatedBillId);
                // The new id and bill number are filled only for bills that
                // regenerateEstimatedBill actually cloned. Bills it skipped for a missing plan, a
                // null start time or a zero cycle leave these values as EstimatedBillChangeInfo
                // holds them by default.
                reportEntry.set("cur_estimatedbill", estimatedBillChangeInfo.getNewBillno());
                reportEntry.set("cur_estimatedbillid", estimatedBillChangeInfo.getNewId());
            }
            addReportEntry(report, entry.getValue());
            result.add(report);
        }
        // Only an empty modified-data map leads here. afterAudit never passes one, but callers on
        // the background path could.
        if (result.isEmpty()) {
            return;
        }
        OperationResult operationResult = SaveServiceHelper.saveOperate("pmpd_template_report",
                result.toArray(new DynamicObject[0]), OperateOption.create());
        // Only result.get(0) is announced, so when several templates changed in one audit, the
        // message links the first report in map iteration order.
        if (operationResult.isSuccess()) {
            sendMessage(isEstimatedWorkHourTemplate, currUserId, result.get(0));
        }
    }

    /**
     * Sends the current user an HTML message with two links, one to the changed template and one
     * to the report, surrounded by localized text fragments.
     */
    private static void sendMessage(boolean isEstimatedWorkHourTemplate, long currUserId, DynamicObject report) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setMessageTitle(new LocaleString(ResManager.loadKDString("工时模板变更提醒", "WorkHourTemplateHelper_2",
                "mmc-pmpd-formplugin")));
        String domainContextUrl = UrlService.getDomainContextUrl();
        // Both links use the same formId/pkId query on the domain context url. The report link
        // therefore relies on the pk value the report holds once it has been saved.
        String reportUrl = domainContextUrl + String.format("/index.html?formId=%1$s&pkId=%2$s", "pmpd_template_report",
                report.getPkValue());
        String templateFormId;
        DynamicObject workHourTemplate;
        if (isEstimatedWorkHourTemplate) {
            templateFormId = "pmpd_estimate_workhour";
            // Only the number field is loaded, because the message needs only the template's
            // number and pk. The pk comes from whichever template field the report filled.
            workHourTemplate = BusinessDataServiceHelper.loadSingleFromCache(report.getLong("estimate_workhour"), templateFormId, "number");
        } else {
            templateFormId = "pmpd_stage_workhour";
            workHourTemplate = BusinessDataServiceHelper.loadSingleFromCache(report.getLong("stage_workhour"), templateFormId, "number");
        }
        String templateNumber = workHourTemplate.getString("number");
        String templateUrl = domainContextUrl + String.format("/index.html?formId=%1$s&pkId=%2$s", templateFormId, workHourTemplate.getPkValue());
        String reportBillno = report.getString("billno");
        StringBuilder content = new StringBuilder();
        content.append("<p>")
                .append(ResManager.loadKDString("因", "WorkHourTemplateHelper_3", "mmc-pmpd-formplugin"))
                .append("<a href=").append(templateUrl).append(" target='_blank'>")
                .append(templateNumber)
                .append("</a>")
                .append(ResManager.loadKDString("模板发生变更，产生", "WorkHourTemplateHelper_4",
                        "mmc-pmpd-formplugin"))
                .append("<a href=").append(reportUrl).append(" target='_blank'>")
                .append(reportBillno)
                .append("</a>")
                .append(ResManager.loadKDString("影响报告，请及时处理。", "WorkHourTemplateHelper_5",
                        "mmc-pmpd-formplugin"))
                .append("</p>");
        messageInfo.setMessageContent(new LocaleString(content.toString()));
        // The recipient list holds only the operating user, not the template's creator or the bill
        // owners.
        messageInfo.setUserIds(Lists.newArrayList(currUserId));
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * Captures, in the DTO, everything the background job needs to repeat the inline path: the
     * user, the template kind, the org, the modified data and the bill ids. The user id is taken
     * now from the request context.
     */
    private static WorkHourTemplateChangeTaskDto convertChangeTaskDto(boolean isEstimatedWorkHourTemplate, long createOrgId, Map<Long, List<IndustryWorkHourModifiedData>> templateId2ModifiedData, List<Object> estimatedBillIds) {
        WorkHourTemplateChangeTaskDto result = new WorkHourTemplateChangeTaskDto();
        result.setUserId(RequestContext.get().getCurrUserId());
        result.setEstimatedWorkHourTemplate(isEstimatedWorkHourTemplate);
        result.setCreageOrgId(createOrgId);
        result.setTemplateId2ModifiedData(templateId2ModifiedData);
        result.setEstimatedBillIds(estimatedBillIds);
        return result;
    }

    /**
     * Table keyed by template id (row) and estimated bill id (column). Each value starts with the
     * old bill number and resource plan data; addChangeInfo adds the new id and number later. Both
     * the report and regenerateEstimatedBill read this shape.
     */
    public static Table<Long, Long, EstimatedBillChangeInfo> getTemplateId2EstimatedBillTable(boolean isEstimatedWorkHourTemplate, List<Object> estimatedBillIds) {
        String workHourTemplateField = getWorkHourTemplateField(isEstimatedWorkHourTemplate);
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "in", estimatedBillIds),
        };
        String selectFields = workHourTemplateField
                + ", id, billno, resourceplan, resourceplanid";
        // The table is sized for one row per bill, with up to 16 bill columns per template.
        HashBasedTable<Long, Long, EstimatedBillChangeInfo> table = HashBasedTable.create(estimatedBillIds.size(), 16);
        // Column positions follow selectFields: 0 is the template id, 1 the bill id, 2 billno, 3
        // the resource plan number and 4 the resource plan id. Reordering the select string breaks
        // the index reads below.
        try (DataSet dataSet = ORM.create().queryDataSet("getEstimatedBill", "pmpd_hour_estimate",
                selectFields, filters, null, -1)) {
            // An empty result returns the empty table, and then afterAudit clones nothing and
            // reports no bills.
            if (dataSet.isEmpty()) {
                return table;
            }
            for (Row row : dataSet) {
                EstimatedBillChangeInfo estimatedBillChangeInfo = new EstimatedBillChangeInfo();
                estimatedBillChangeInfo.setBillno(row.getString(2));
                estimatedBillChangeInfo.setResourcePlanNo(row.getString(3));
                estimatedBillChangeInfo.setResourcePlanId(row.getLong(4));
                Long templateId = row.getLong(0);
                Long estimatedBillId = row.getLong(1);
                table.put(templateId, estimatedBillId, estimatedBillChangeInfo);
            }
            return table;
        }
    }

    /**
     * Two-stage filter. Bills with the given templates and status C are first grouped by resource
     * plan, skipping effectivestatus "2". Then plans whose executestatus is 3 or 4 are dropped
     * together with all their bills. Example: P1 {B1, B2} and P2 {B3} with P2 in status 4 gives
     * [B1, B2].
     */
    private static List<Object> getEstimatedBillIds(boolean isEstimatedWorkHourTemplate, Set<Long> workHourTemplateIds) {
        String selectFields = "id, resourceplanid, effectivestatus";
        QFilter[] filters = getEstimatedBillFilters(workHourTemplateIds, getWorkHourTemplateField(isEstimatedWorkHourTemplate));
        // 检修一次资源计划Id -> 预估工单Id[]
        Map<Object, Set<Object>> resourcePlanMap = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getEstimatedBillCount",
                "pmpd_hour_estimate", selectFields, filters, null)) {
            for (Row row : dataSet) {
                // Column 2 is effectivestatus; bills with value "2" never reach the plan check.
                if ("2".equals(row.getString(2))) {
                    continue;
                }
                // Grouping by plan lets one executestatus check below remove every bill of that
                // plan at once.
                Set<Object> ids = resourcePlanMap.computeIfAbsent(row.get(1), k -> new HashSet<>(16));
                ids.add(row.get(0));
            }
        }
        if (resourcePlanMap.isEmpty()) {
            // With no candidate bill, the second query is skipped and afterAudit stops on a zero
            // count.
            return Collections.emptyList();
        }
        selectFields = "id, executestatus";
        filters = new QFilter[]{new QFilter("id", "in", resourcePlanMap.keySet())};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getEstimatedBillCount", "pmpd_resourceplan",
                selectFields, filters, null)) {
            for (Row row : dataSet) {
                String executeStatus = row.getString(1);
                if ("3".equals(executeStatus) || "4".equals(executeStatus)) {
                    resourcePlanMap.remove(row.get(0));
                }
            }
        }
        // The flattened order follows HashMap and HashSet iteration, not database order. Later
        // steps look bills up by id, so order does not matter to them.
        List<Object> ids = new ArrayList<>(10);
        for (Map.Entry<Object, Set<Object>> entry : resourcePlanMap.entrySet()) {
            ids.addAll(entry.getValue());
        }
        return ids;
    }

    /**
     * Filter shared by the bill lookup: template field in the given ids and billstatus C.
     */
    private static QFilter[] getEstimatedBillFilters(Set<Long> workHourTemplateIds, String workHourTemplateField) {
        return new QFilter[]{
                new QFilter(workHourTemplateField, "in", workHourTemplateIds),
                new QFilter("billstatus", "=", "C"),
        };
    }

    /**
     * The same name is a query field on pmpd_hour_estimate. With an _id suffix,
     * regenerateEstimatedBill also uses it as the bill property that holds the template id.
     */
    private static String getWorkHourTemplateField(boolean isEstimatedWorkHourTemplate) {
        return isEstimatedWorkHourTemplate ? "estimate_workhour" : "stage_workhour";
    }

    /**
     * Loads the audited templates' current industry entries into a template-by-industry table,
     * then hands it to the comparer for the template kind. Templates without entries produce no
     * table rows and so cannot be reported.
     */
    private static Map<Long, List<IndustryWorkHourModifiedData>> getTemplateId2ModifiedData(
            String sourceEntityId, boolean isEstimatedWorkHourTemplate, List<Long> workHourTemplateIds) {
        Table<Long, Long, DynamicObject> workHourTemplateTable = getWorkHourTemplateTable(isEstimatedWorkHourTemplate,
                sourceEntityId, workHourTemplateIds);
        if (workHourTemplateTable.isEmpty()) {
            return Collections.emptyMap();
        }
        return isEstimatedWorkHourTemplate ? getEstimateTemplateId2ModifiedData(workHourTemplateTable)
                : getStageTemplateId2ModifiedData(workHourTemplateTable);
    }

    /**
     * Compares stage templates with their stored versions. It reads pmpd_stage_workhour rows whose
     * sourcebillid is an audited template, walks their industry entries, and builds old and new
     * totals and stage percentages per industry. Afterwards it keeps only templates flagged as
     * changed.
     */
    private static Map<Long, List<IndustryWorkHourModifiedData>> getStageTemplateId2ModifiedData(Table<Long, Long, DynamicObject> workHourTemplateTable) {
        String selectFields = "sourcebillid, version"
                + ", entryentity.industryone_id, entryentity.industry_id, entryentity.totalhours"
                + ", stage_stage, stage_percentage";
        QFilter[] filters = new QFilter[]{
                new QFilter("sourcebillid", "in", workHourTemplateTable.rowKeySet())
        };
        String orderBy = "version desc";
        Map<Object, DynamicObject> cache = BusinessDataServiceHelper.loadFromCache(
                "pmpd_stage_workhour", selectFields, filters, orderBy);
        // When no stored version exists for any audited template, nothing is reported, even though
        // each template's entries would otherwise count as new industries.
        if (cache.isEmpty()) {
            return Collections.emptyMap();
        }
        int size = workHourTemplateTable.size();
        // 模板ID -> 版本号
        Map<Long, Integer> templateId2Version = Maps.newHashMapWithExpectedSize(size);
        // 模板ID -> 是否变更
        Map<Long, Boolean> templateId2Changed = Maps.newHashMapWithExpectedSize(size);
        // 模板ID -> 模板行业数据
        Map<Long, List<IndustryWorkHourModifiedData>> templateId2ModifiedData = Maps.newHashMapWithExpectedSize(size);
        for (Map.Entry<Object, DynamicObject> entry : cache.entrySet()) {
            DynamicObject workHourTemplate = entry.getValue();
            Long sourceBillId = workHourTemplate.getLong("sourcebillid");
            Integer version = workHourTemplate.getInt("version");
            // The first version seen for a source bill is recorded, and rows with any other
            // version are skipped. With the version desc ordering, only the highest stored version
            // is compared, while rows that share that version are all processed.
            Integer maxVersion = templateId2Version.get(sourceBillId);
            if (maxVersion == null) {
                templateId2Version.put(sourceBillId, version);
            } else if (!maxVersion.equals(version)) {
                continue;
            }
            DynamicObjectCollection industryEntryCollection = workHourTemplate.getDynamicObjectCollection("entryentity");
            for (DynamicObject oldIndustryEntry : industryEntryCollection) {
                long industryId = oldIndustryEntry.getLong("industry_id");
                // 最新的数据
                DynamicObject currentIndustryEntry = workHourTemplateTable.remove(sourceBillId, industryId);
                IndustryWorkHourModifiedData industryWorkHourModifiedData;
                // An industry present in the stored version but missing now is reported as
                // deleted, with its current values at zero.
                if (currentIndustryEntry == null) {
                    industryWorkHourModifiedData = buildDeletedStageEntryData(oldIndustryEntry, industryId);
                    //删除行业时，模板一定被修改了，所以直接设置为true
                    templateId2Changed.putIfAbsent(sourceBillId, Boolean.TRUE);
                } else {
                    industryWorkHourModifiedData = buildUpdatedStageEntryData(templateId2Changed, sourceBillId,
                            currentIndustryEntry, oldIndustryEntry, industryId);
                }
                // Rows are collected for every template, changed or not; the removeIf below
                // discards templates whose flag was never set.
                List<IndustryWorkHourModifiedData> list = templateId2ModifiedData.computeIfAbsent(sourceBillId,
                        k -> new ArrayList<>(10));
                list.add(industryWorkHourModifiedData);
            }
        }
        // 新增的行业数据
        for (Map.Entry<Long, Map<Long, DynamicObject>> entry : workHourTemplateTable.rowMap().entrySet()) {
            Long sourceBillId = entry.getKey();
            for (Map.Entry<Long, DynamicObject> industryEntry : entry.getValue().entrySet()) {
                Long industryId = industryEntry.getKey();
                DynamicObject industryEntryValue = industryEntry.getValue();
                IndustryWorkHourModifiedData industryWorkHourModifiedData = buildNewStageEntryData(industryId, industryEntryValue);
                List<IndustryWorkHourModifiedData> list = templateId2ModifiedData.computeIfAbsent(sourceBillId, k -> new ArrayList<>(10));
                list.add(industryWorkHourModifiedData);
            }
            // 新增行业时，模板一定被修改了，所以直接设置为true
            templateId2Changed.putIfAbsent(sourceBillId, Boolean.TRUE);
        }
        // 移除未变更的模板数据
        templateId2ModifiedData.entrySet().removeIf(entry -> !templateId2Changed.getOrDefault(entry.getKey(), Boolean.FALSE));
        if (templateId2ModifiedData.isEmpty()) {
            return Collections.emptyMap();
        }
        return templateId2ModifiedData;
    }

    /**
     * New-industry row: old total and old percentages are zero, and the current values come from
     * the entry and its subentryentity stage rows.
     */
    private static IndustryWorkHourModifiedData buildNewStageEntryData(Long industryId, DynamicObject industryEntry) {
        // 新的行业数据
        IndustryWorkHourModifiedData industryWorkHourModifiedData = new IndustryWorkHourModifiedData();
        industryWorkHourModifiedData.setIndustryId(industryId);
        industryWorkHourModifiedData.setIndustryOneId(industryEntry.getLong("industryone_id"));
        industryWorkHourModifiedData.setOldTotalHours(BigDecimal.ZERO);
        industryWorkHourModifiedData.setTotalHours(industryEntry.getBigDecimal("totalhours"));
        DynamicObjectCollection stageEntryCollection = industryEntry.getDynamicObjectCollection("subentryentity");
        List<StageTemplateModifiedData> stageTemplateModifiedDataList = Lists.newArrayListWithExpectedSize(stageEntryCollection.size());
        for (DynamicObject stageEntry : stageEntryCollection) {
            StageTemplateModifiedData modifiedData = new StageTemplateModifiedData();
            modifiedData.setStage(stageEntry.getInt("stage_stage"));
            modifiedData.setOldPercentage(BigDecimal.ZERO);
            modifiedData.setPercentage(stageEntry.getBigDecimal("stage_percentage"));
            stageTemplateModifiedDataList.add(modifiedData);
        }
        industryWorkHourModifiedData.setStageTemplateModifiedDataList(stageTemplateModifiedDataList);
        return industryWorkHourModifiedData;
    }

    /**
     * Updated-industry row. It records old and current total hours and pairs stage rows by
     * position. A percentage difference or a changed stage count sets the changed flag here; a
     * difference in total hours alone does not.
     */
    private static IndustryWorkHourModifiedData buildUpdatedStageEntryData(Map<Long, Boolean> templateId2Changed, Long sourceBillId,
                                                                           DynamicObject currentIndustryEntry, DynamicObject oldIndustryEntry, long industryId) {
        IndustryWorkHourModifiedData industryWorkHourModifiedData = new IndustryWorkHourModifiedData();
        industryWorkHourModifiedData.setIndustryId(industryId);
        industryWorkHourModifiedData.setIndustryOneId(currentIndustryEntry.getLong("industryone_id"));
        //记录变更前后的总工时
        industryWorkHourModifiedData.setOldTotalHours(oldIndustryEntry.getBigDecimal("totalhours"));
        industryWorkHourModifiedData.setTotalHours(currentIndustryEntry.getBigDecimal("totalhours"));
        DynamicObjectCollection currentStageEntryCollection = currentIndustryEntry.getDynamicObjectCollection("subentryentity");
        DynamicObjectCollection oldStageEntryCollection = oldIndustryEntry.getDynamicObjectCollection("subentryentity");
        // When the stage counts differ, the row is returned without a stage list, so the report
        // shows no stage lines for this industry, and the template is flagged as changed.
        if (currentStageEntryCollection.size() != oldStageEntryCollection.size()) {
            //分段数发生变更，模板一定被修改了
            templateId2Changed.putIfAbsent(sourceBillId, Boolean.TRUE);
            return industryWorkHourModifiedData;
        }
        List<StageTemplateModifiedData> stageTemplateModifiedDataList = Lists.newArrayListWithExpectedSize(oldStageEntryCollection.size());
        // The i-th stored stage is paired with the i-th current stage, and the stage number is
        // taken from the stored row. A reorder of stages therefore compares unrelated percentages.
        for (int i = 0, oldStageEntryCollectionSize = oldStageEntryCollection.size(); i < oldStageEntryCollectionSize; i++) {
            DynamicObject oldStageEntry = oldStageEntryCollection.get(i);
            DynamicObject currentStageEntry = currentStageEntryCollection.get(i);
            StageTemplateModifiedData modifiedData = new StageTemplateModifiedData();
            modifiedData.setStage(oldStageEntry.getInt("stage_stage"));
            BigDecimal oldStagePercentage = oldStageEntry.getBigDecimal("stage_percentage");
            BigDecimal currtentStagePercentage = currentStageEntry.getBigDecimal("stage_percentage");
            modifiedData.setOldPercentage(oldStagePercentage);
            modifiedData.setPercentage(currtentStagePercentage);
            stageTemplateModifiedDataList.add(modifiedData);
            //判断模板是否有变化
            Boolean isChanged = templateId2Changed.getOrDefault(sourceBillId, Boolean.FALSE);
            // compareTo ignores scale, so 0.5 and 0.50 count as equal, while 0.5 against 0.4 marks
            // the template changed. putIfAbsent keeps the first TRUE.
            if (!isChanged && currtentStagePercentage.compareTo(oldStagePercentage) != 0) {
                templateId2Changed.putIfAbsent(sourceBillId, Boolean.TRUE);
            }
        }
        industryWorkHourModifiedData.setStageTemplateModifiedDataList(stageTemplateModifiedDataList);
        return industryWorkHourModifiedData;
    }

    /**
     * Deleted-industry row: the current total and every current percentage are zero, and the old
     * values are taken from the stored entry.
     */
    private static IndustryWorkHourModifiedData buildDeletedStageEntryData(DynamicObject industryEntry, long industryId) {
        IndustryWorkHourModifiedData industryWorkHourModifiedData = new IndustryWorkHourModifiedData();
        industryWorkHourModifiedData.setIndustryId(industryId);
        industryWorkHourModifiedData.setIndustryOneId(industryEntry.getLong("industryone_id"));
        industryWorkHourModifiedData.setOldTotalHours(industryEntry.getBigDecimal("totalhours"));
        industryWorkHourModifiedData.setTotalHours(BigDecimal.ZERO);
        DynamicObjectCollection stageEntryCollection = industryEntry.getDynamicObjectCollection("subentryentity");
        List<StageTemplateModifiedData> stageTemplateModifiedDataList = Lists.newArrayListWithExpectedSize(stageEntryCollection.size());
        for (DynamicObject stageEntry : stageEntryCollection) {
            StageTemplateModifiedData modifiedData = new StageTemplateModifiedData();
            modifiedData.setStage(stageEntry.getInt("stage_stage"));
            modifiedData.setPercentage(BigDecimal.ZERO);
            modifiedData.setOldPercentage(stageEntry.getBigDecimal("stage_percentage"));
            stageTemplateModifiedDataList.add(modifiedData);
        }
        industryWorkHourModifiedData.setStageTemplateModifiedDataList(stageTemplateModifiedDataList);
        return industryWorkHourModifiedData;
    }

    /**
     * Same comparison as the stage version, but for pmpd_estimate_workhour. It reads routine,
     * non-routine and total hours per industry instead of stage percentages, and uses the same
     * highest-version, removal and changed-flag rules.
     */
    private static Map<Long, List<IndustryWorkHourModifiedData>> getEstimateTemplateId2ModifiedData(
            Table<Long, Long, DynamicObject> workHourTemplateTable) {
        String selectFields = "sourcebillid, version"
                + ", entryentity.industryone_id, entryentity.industry_id, entryentity.routineworkhour, entryentity.nonroutineworkhour, entryentity.totalhours";
        QFilter[] filters = new QFilter[]{
                new QFilter("sourcebillid", "in", workHourTemplateTable.rowKeySet())
        };
        String orderBy = "version desc";
        Map<Object, DynamicObject> cache = BusinessDataServiceHelper.loadFromCache(
                "pmpd_estimate_workhour", selectFields, filters, orderBy);
        // No stored version for any template means no change is reported, matching the stage
        // comparer.
        if (cache.isEmpty()) {
            return Collections.emptyMap();
        }
        int size = workHourTemplateTable.size();
        // 模板ID -> 版本号
        Map<Long, Integer> templateId2Version = Maps.newHashMapWithExpectedSize(size);
        // 模板ID -> 是否变更
        Map<Long, Boolean> templateId2Changed = Maps.newHashMapWithExpectedSize(size);
        // 模板ID -> 模板行业数据
        Map<Long, List<IndustryWorkHourModifiedData>> templateId2ModifiedData = Maps.newHashMapWithExpectedSize(size);
        for (Map.Entry<Object, DynamicObject> entry : cache.entrySet()) {
            DynamicObject workHourTemplate = entry.getValue();
            Long sourceBillId = workHourTemplate.getLong("sourcebillid");
            Integer version = workHourTemplate.getInt("version");
            // The first version seen per source bill is kept, and rows of other versions are
            // skipped, as in the stage comparer.
            Integer maxVersion = templateId2Version.get(sourceBillId);
            if (maxVersion == null) {
                templateId2Version.put(sourceBillId, version);
            } else if (!maxVersion.equals(version)) {
                continue;
            }
            DynamicObjectCollection industryEntryCollection = workHourTemplate.getDynamicObjectCollection("entryentity");
            for (DynamicObject oldIndustryEntry : industryEntryCollection) {
                long industryId = oldIndustryEntry.getLong("industry_id");
                // 最新的数据
                DynamicObject currentIndustryEntry = workHourTemplateTable.remove(sourceBillId, industryId);
                IndustryWorkHourModifiedData modifiedData;
                if (currentIndustryEntry == null) {
                    modifiedData = buildDeletedIndustryEntryData(oldIndustryEntry, industryId);
                    // 删除行业时，模板一定被修改了，所以直接设置为true
                    templateId2Changed.putIfAbsent(sourceBillId, Boolean.TRUE);
                } else {
                    modifiedData = buildUpdatedIndustryEntryData(templateId2Changed, sourceBillId,
                            currentIndustryEntry, oldIndustryEntry, industryId);
                }
                List<IndustryWorkHourModifiedData> list = templateId2ModifiedData.computeIfAbsent(sourceBillId,
                        k -> new ArrayList<>(10));
                list.add(modifiedData);
            }
        }
        // 新增的行业数据
        for (Map.Entry<Long, Map<Long, DynamicObject>> entry : workHourTemplateTable.rowMap().entrySet()) {
            Long sourceBillId = entry.getKey();
            for (Map.Entry<Long, DynamicObject> industryEntry : entry.getValue().entrySet()) {
                Long industryId = industryEntry.getKey();
                DynamicObject industryEntryValue = industryEntry.getValue();
                IndustryWorkHourModifiedData modifiedData = buildNewIndustryEntryData(industryId, industryEntryValue);
                List<IndustryWorkHourModifiedData> list = templateId2ModifiedData.computeIfAbsent(sourceBillId, k -> new ArrayList<>(10));
                list.add(modifiedData);
            }
            // 新增行业时，模板一定被修改了，所以直接设置为true
            templateId2Changed.putIfAbsent(sourceBillId, Boolean.TRUE);
        }
        // 移除未变更的模板数据
        templateId2ModifiedData.entrySet().removeIf(entry -> !templateId2Changed.getOrDefault(entry.getKey(), Boolean.FALSE));
        if (templateId2ModifiedData.isEmpty()) {
            return Collections.emptyMap();
        }
        return templateId2ModifiedData;
    }

    /**
     * New-industry row for an estimate template: every old value is zero and every current value
     * comes from the entry. No stage list is set, so addReportEntry writes no stage lines for it.
     */
    private static IndustryWorkHourModifiedData buildNewIndustryEntryData(Long industryId, DynamicObject industryEntryValue) {
        IndustryWorkHourModifiedData modifiedData = new IndustryWorkHourModifiedData();
        modifiedData.setRoutineWorkHour(industryEntryValue.getBigDecimal("routineworkhour"));
        modifiedData.setOldRoutineWorkHour(BigDecimal.ZERO);
        modifiedData.setNonRoutineWorkHour(industryEntryValue.getBigDecimal("nonroutineworkhour"));
        modifiedData.setOldNonRoutineWorkHour(BigDecimal.ZERO);
        modifiedData.setTotalHours(industryEntryValue.getBigDecimal("totalhours"));
        modifiedData.setOldTotalHours(BigDecimal.ZERO);
        modifiedData.setIndustryId(industryId);
        modifiedData.setIndustryOneId(industryEntryValue.getLong("industryone_id"));
        return modifiedData;
    }

    /**
     * Updated-industry row for an estimate template. Only routine or non-routine differences set
     * the changed flag; total hours are recorded but not compared. Example: routine 10 against
     * 10.00 and non-routine 5 against 6 marks the template changed.
     */
    private static IndustryWorkHourModifiedData buildUpdatedIndustryEntryData(Map<Long, Boolean> templateId2Changed, Long sourceBillId,
                                                                             DynamicObject currentIndustryEntry, DynamicObject oldIndustryEntry, long industryId) {
        IndustryWorkHourModifiedData modifiedData = new IndustryWorkHourModifiedData();
        BigDecimal routineWorkHour = currentIndustryEntry.getBigDecimal("routineworkhour");
        modifiedData.setRoutineWorkHour(routineWorkHour);
        BigDecimal oldRoutineWorkHour = oldIndustryEntry.getBigDecimal("routineworkhour");
        modifiedData.setOldRoutineWorkHour(oldRoutineWorkHour);
        BigDecimal nonRoutineWorkHour = currentIndustryEntry.getBigDecimal("nonroutineworkhour");
        modifiedData.setNonRoutineWorkHour(nonRoutineWorkHour);
        BigDecimal oldNonRoutineWorkHour = oldIndustryEntry.getBigDecimal("nonroutineworkhour");
        modifiedData.setOldNonRoutineWorkHour(oldNonRoutineWorkHour);
        modifiedData.setTotalHours(currentIndustryEntry.getBigDecimal("totalhours"));
        modifiedData.setOldTotalHours(oldIndustryEntry.getBigDecimal("totalhours"));
        modifiedData.setIndustryId(industryId);
        // The level-one industry id is taken from the stored entry, while the current values come
        // from the current entry.
        modifiedData.setIndustryOneId(oldIndustryEntry.getLong("industryone_id"));
        // 判断是否变更
        Boolean isChanged = templateId2Changed.getOrDefault(sourceBillId, Boolean.FALSE);
        // Once a template is flagged, later industries skip the comparisons, since putIfAbsent
        // could not change the flag anyway.
        if (isChanged) {
            return modifiedData;
        }
        if (routineWorkHour.compareTo(oldRoutineWorkHour) != 0) {
            templateId2Changed.putIfAbsent(sourceBillId, Boolean.TRUE);
            return modifiedData;
        }
        if (nonRoutineWorkHour.compareTo(oldNonRoutineWorkHour) != 0) {
            templateId2Changed.putIfAbsent(sourceBillId, Boolean.TRUE);
            return modifiedData;
        }
        return modifiedData;
    }

    /**
     * Deleted-industry row for an estimate template: current values are zero and old values are
     * taken from the stored entry.
     */
    private static IndustryWorkHourModifiedData buildDeletedIndustryEntryData(DynamicObject oldIndustryEntry, long industryId) {
        IndustryWorkHourModifiedData modifiedData = new IndustryWorkHourModifiedData();
        modifiedData.setRoutineWorkHour(BigDecimal.ZERO);
        modifiedData.setOldRoutineWorkHour(oldIndustryEntry.getBigDecimal("routineworkhour"));
        modifiedData.setNonRoutineWorkHour(BigDecimal.ZERO);
        modifiedData.setOldNonRoutineWorkHour(oldIndustryEntry.getBigDecimal("nonroutineworkhour"));
        modifiedData.setTotalHours(BigDecimal.ZERO);
        modifiedData.setOldTotalHours(oldIndustryEntry.getBigDecimal("totalhours"));
        modifiedData.setIndustryId(industryId);
        modifiedData.setIndustryOneId(oldIndustryEntry.getLong("industryone_id"));
        return modifiedData;
    }

    /**
     * Loads only the fields the comparers read, through a sub-entity type of the source entity.
     * The rows are placed in a table of template pk by industry_id. If one template lists the same
     * industry twice, the later entry replaces the earlier one.
     */
    private static Table<Long, Long, DynamicObject> getWorkHourTemplateTable(boolean isEstimatedWorkHourTemplate,
                                                                             String sourceEntityId, List<Long> workHourTemplateIds) {
        Set<String> selectFields = isEstimatedWorkHourTemplate ? getEstimatedSelectFields() : getStageSelectFields();
        DynamicObjectType dt = EntityMetadataCache.getSubDataEntityType(sourceEntityId, selectFields);
        Map<Object, DynamicObject> cache = BusinessDataServiceHelper.loadFromCache(workHourTemplateIds.toArray(), dt);
        HashBasedTable<Long, Long, DynamicObject> table = HashBasedTable.create(cache.size(), 16);
        for (Map.Entry<Object, DynamicObject> entry : cache.entrySet()) {
            DynamicObject dataEntity = entry.getValue();
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : collection) {
                // The pk is cast to Long, so the template entity's primary key must be a long.
                table.put((Long) entry.getKey(), dynamicObject.getLong("industry_id"), dynamicObject);
            }
        }
        return table;
    }

    /**
     * Field set for estimate templates; it must cover every field buildNewIndustryEntryData and
     * buildUpdatedIndustryEntryData read from current entries.
     */
    private static Set<String> getEstimatedSelectFields() {
        return Sets.newHashSet("entryentity.industryone_id", "entryentity.industry_id",
                "entryentity.routineworkhour", "entryentity.nonroutineworkhour", "entryentity.totalhours");
    }

    /**
     * Field set for stage templates; the stage fields are what the stage builders read through
     * each entry's subentryentity.
     */
    private static Set<String> getStageSelectFields() {
        return Sets.newHashSet("entryentity.industryone_id", "entryentity.industry_id",
                "entryentity.totalhours", "stage_stage", "stage_percentage");
    }

    /**
     * Reads the parameter at the root org, so one value applies to all orgs, and falls back to
     * BATCH_SIZE when unset.
     */
    public static int getBatchSizeFromAppParam() {
        Object batchSizeObj = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(APP_ID,
                OrgUnitServiceHelper.getRootOrgId()), "workhour_batchsize");
        return batchSizeObj != null ? (int) batchSizeObj : BATCH_SIZE;
    }

    /**
     * Starts WorkHourTemplateChangeTask with the DTO under the key "data" and opens the job
     * progress form. Closing that form calls back the plugin with action "change". The job may run
     * in the background but cannot be stopped.
     */
    private static void dispatch(AbstractFormPlugin formPlugin, WorkHourTemplateChangeTaskDto paramData) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("data", paramData);
        JobInfo jobInfo = JobInfoBuilder.builder()
                .appId(APP_NUMBER)
                .name(getTaskName())
                .taskClassName("kd.pmc.pmpd.formplugin.bigtask.WorkHourTemplateChangeTask")
                .params(params)
                .build();
        JobFormInfo jobFormInfo = JobFormInfoBuilder.builder()
                .jobInfo(jobInfo)
                .closeCallBack(new CloseCallBack(formPlugin, "change"))
                .clickClassName("kd.pmc.pmpd.formplugin.bigtask.WorkHourTemplateChangeTaskClick")
                .canBackground(true)
                .canStop(false)
                .build();
        JobForm.dispatch(jobFormInfo, formPlugin.getView());
    }

    /**
     * 不查询的字段：billno, effectivestatus, billstatus, auditor, auditor_id, auditdate, entryentity, entryentity_summary, s_entryentity_summary
     */
    private static Set<String> getNoQueryFields() {
        // These top-level properties are left out of the load. initCloneData resets the bill
        // number and status fields, reEstimate4EstimateWorkHour rebuilds entryentity, and
        // addDailySummaryEntryData rebuilds both summary entries.
        Set<String> noQueryFields = Sets.newHashSetWithExpectedSize(9);
        noQueryFields.add("billno");
        noQueryFields.add("effectivestatus");
        noQueryFields.add("billstatus");
        noQueryFields.add("auditor");
        noQueryFields.add("auditor_id");
        noQueryFields.add("auditdate");
        noQueryFields.add("entryentity");
        noQueryFields.add("entryentity_summary");
        noQueryFields.add("s_entryentity_summary");
        return noQueryFields;
    }

    /**
     * Builds the reduced type used to load bills for cloning. It takes the main properties minus
     * the excluded ones, adds s_entryentity without its nested entries, and adds the r_ entries in
     * full. The nested s_ entries therefore start empty and are rebuilt by
     * reEstimate4StandardWorkHour.
     */
    private static EntityType getQueryType(MainEntityType dataEntityType) {
        Set<String> noQueryFields = getNoQueryFields();
        Set<String> selectFields = dataEntityType.getProperties().stream().map(IMetadata::getName)
                .filter(name -> !noQueryFields.contains(name)).collect(Collectors.toSet());
        selectFields.addAll(getEntryFields("s_entryentity", dataEntityType, true));
        selectFields.addAll(getEntryFields("r_entryentity", dataEntityType, false));
        selectFields.addAll(getEntryFields("r_subentryentity_daily", dataEntityType, false));
        selectFields.addAll(getEntryFields("r_entryentity_summary", dataEntityType, false));
        // cloneData later adds missing entry properties to the loaded objects' type, so loading
        // with a clone keeps those additions off the type returned by getSubEntityType.
        EntityType subEntityType = dataEntityType.getSubEntityType(selectFields);
        try {
            return (EntityType) subEntityType.clone();
        } catch (CloneNotSupportedException e) {
            throw new KDBizException(e, BosErrorCode.systemError, e.getMessage());
        }
    }

    /**
     * Lists the item field names of one entry for a sub-entity query. It skips the first two item
     * properties, includes nested entries only when ignoreSubEntry is false, drops
     * database-ignored fields, and adds the seq field explicitly. A key that is not an entry
     * yields an empty list.
     */
    private static List<String> getEntryFields(String entryKey, MainEntityType mainEntityType, boolean ignoreSubEntry) {
        IDataEntityProperty property = mainEntityType.findProperty(entryKey);
        if (property instanceof EntryProp) {
            EntryProp entryProp = (EntryProp) property;
            DataEntityPropertyCollection properties = entryProp.getDynamicCollectionItemPropertyType().getProperties();
            List<String> fileds = properties.stream()
                    .skip(2)
                    .filter(p -> {
                        if (p instanceof EntryProp) {
                            return !ignoreSubEntry;
                        }
                        return !p.isDbIgnore();
                    })
                    .map(IMetadata::getName)
                    .collect(Collectors.toList());
            // 添加单据行序号
            fileds.add(entryKey + ".seq");
            return fileds;
        }
        return Collections.emptyList();
    }

    /**
     * Deep-clones a bill or an entry row into the full type. Entry rows are first detached from
     * the source so CloneUtils clones only the header; each row is then cloned recursively and
     * attached again as a new collection. The source entity is left with empty entries.
     */
    private static DynamicObject cloneData(DynamicObjectType dataEntityType,
                                           DynamicObject sourceEntity, CloneUtils cloneUtils) throws CloneNotSupportedException {
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        List<ICollectionProperty> collectionProperties = properties.getCollectionProperties(true);
        Map<String, List<DynamicObject>> entryEntityMap = Maps.newHashMapWithExpectedSize(collectionProperties.size());
        DataEntityPropertyCollection oldProperties = sourceEntity.getDynamicObjectType().getProperties();
        for (ICollectionProperty collectionProperty : collectionProperties) {
            if ((collectionProperty instanceof EntryProp)) {
                String name = collectionProperty.getName();
                // An entry missing from the loaded type, because getQueryType excluded it, is
                // added to the source type and copied as nothing. The clone then has an empty
                // collection ready to be rebuilt, and later bills of the same type find the
                // property present.
                if (!oldProperties.containsKey(name)) {
                    oldProperties.add((IDataEntityProperty) collectionProperty.clone());
                    continue;
                }
                DynamicObjectCollection oldCollection = sourceEntity.getDynamicObjectCollection(name);
                // Empty collections are not put in the map, so the clone keeps whatever empty
                // collection the type creates for it.
                if (oldCollection.isEmpty()) {
                    continue;
                }
                List<DynamicObject> detachedRows = Lists.newArrayListWithExpectedSize(oldCollection.size());
                Iterator<DynamicObject> iterator = oldCollection.iterator();
                // Rows are removed through the iterator while being copied to detachedRows, which
                // avoids a concurrent modification and leaves the source collection empty.
                while (iterator.hasNext()) {
                    detachedRows.add(iterator.next());
                    // 先从原单据移出分录，后面单独克隆
                    iterator.remove();
                }
                EntryProp entryProp = (EntryProp) collectionProperty;
                DynamicObjectType entryEntityType = entryProp.getDynamicCollectionItemPropertyType();
                List<DynamicObject> newCollection = Lists.newArrayListWithExpectedSize(oldCollection.size());
                for (DynamicObject dynamicObject : detachedRows) {
                    // The recursion uses the entry's item type from the full metadata, so nested
                    // entries missing from the loaded row type are handled by the same rule.
                    newCollection.add(cloneData(entryEntityType, dynamicObject, cloneUtils));
                }
                entryEntityMap.put(name, newCollection);
            }
        }
        DynamicObject dataEntity = (DynamicObject) cloneUtils.clone(dataEntityType, sourceEntity);
        for (Map.Entry<String, List<DynamicObject>> entry : entryEntityMap.entrySet()) {
            String key = entry.getKey();
            EntryProp entryProp = (EntryProp) properties.get(key);
            // Each cloned list is wrapped in a collection owned by the new header, so the rows
            // belong to the clone rather than to the source bill.
            entryProp.setValueFast(dataEntity, new DynamicObjectCollection(entryProp.getDynamicCollectionItemPropertyType(), dataEntity, entry.getValue()));
        }
        return dataEntity;
    }

    /**
     * Clones every loaded bill into a new draft with its own id and number, recomputes its hours
     * from the current templates, and saves all clones in one call. Skipped bills consume an id
     * and a number but produce no clone.
     */
    public static void regenerateEstimatedBill(boolean isEstimatedWorkHourTemplate, Object[] estimatedBillIdArray,
                                               Table<Long, Long, EstimatedBillChangeInfo> templateId2EstimatedBill) throws CloneNotSupportedException {
        MainEntityType estimatedBillEntityType = MetadataServiceHelper.getDataEntityType("pmpd_hour_estimate");
        // Bills are loaded with the reduced type from getQueryType, so the entries it leaves out
        // arrive empty and are recreated below.
        DynamicObject[] estimatedBillDataArray = BusinessDataServiceHelper.load(estimatedBillIdArray, getQueryType(estimatedBillEntityType));
        Set<Long> resoucePlanIdSet = Arrays.stream(estimatedBillDataArray)
                .map(dataEntity -> dataEntity.getLong("resourceplanid")).collect(Collectors.toSet());
        Map<Long, Tuple<Date, BigDecimal>> resourcePlanInfoMap = getResourcePlanInfo(resoucePlanIdSet);
        String templateIdProperty = getWorkHourTemplateField(isEstimatedWorkHourTemplate) + "_id";
        int dataLength = estimatedBillDataArray.length;
        List<DynamicObject> cloneDatas = Lists.newArrayListWithExpectedSize(dataLength);
        // Keyed by stage template pk, so bills that share a stage template parse its stage rows
        // only once per call.
        Map<Long, Map<Long, List<List<Object>>>> stageValuesCache = new HashMap<>(16);
        long[] newIds = ID.genLongIds(dataLength);
        String[] codeNumbers = CodeRuleServiceHelper.getBatchNumber("pmpd_hour_estimate",
                estimatedBillDataArray[0], null, dataLength);
        EstimateContext estimateContext = EstimateContext.get();
        CloneUtils cloneUtils = new CloneUtils(true, true);
        for (int i = 0; i < dataLength; i++) {
            DynamicObject estimatedBill = estimatedBillDataArray[i];
            Tuple<Date, BigDecimal> resourcePlanInfo = resourcePlanInfoMap.get(estimatedBill.getLong("resourceplanid"));
            // A bill whose resource plan was not found is skipped and keeps no entry in
            // cloneDatas.
            if (resourcePlanInfo == null) {
                LOG.info("{}The query result of the overhaul primary resource plan is empty. " +
                        "estimatedBillId: {}", getTaskName(), estimatedBill.getPkValue());
                continue;
            }
            // item1 is the plan's preapproachtime, which becomes the first estimation day after
            // initStartTime.
            Date startTime = resourcePlanInfo.item1;
            if (startTime == null) {
                LOG.info("{}startTime is null. estimatedBillId: {}", getTaskName(), estimatedBill.getPkValue());
                continue;
            }
            // item2 is the plan's workrepaircycle, used as trt, the number of daily rows per
            // industry. A zero cycle would leave no days to spread hours over.
            BigDecimal trt = resourcePlanInfo.item2;
            if (trt.compareTo(BigDecimal.ZERO) == 0) {
                LOG.info("{}trt = 0. estimatedBillId: {}", getTaskName(), estimatedBill.getPkValue());
                continue;
            }
            // cloneData empties the source bill's entries, but the template references read below
            // are plain properties and stay readable.
            DynamicObject cloneData = cloneData(estimatedBillEntityType, estimatedBill, cloneUtils);
            long newId = newIds[i];
            String newBillno = codeNumbers[i];
            initCloneData(cloneData, newId, newBillno);
            // Recording the new id and number here lets the report pair each old bill with its
            // clone.
            addChangeInfo(templateId2EstimatedBill, templateIdProperty, estimatedBill, newId, newBillno);
            DynamicObject stageWorkHourTemplate = estimatedBill.getDynamicObject("stage_workhour");
            // The context must be reset per bill before the stage info and estimates are built,
            // because it holds the start date, trt, shift system and stage days they use.
            resetContext(estimateContext, startTime, trt, stageWorkHourTemplate, estimatedBill);
            Map<Long, List<List<Object>>> industry2StageInfo = getStageInfo(stageWorkHourTemplate, stageValuesCache);
            // The estimate side runs before the standard side. Each clears the per-date summary
            // map before starting, so their totals never mix.
            reEstimate4EstimateWorkHour(cloneData, estimatedBill, industry2StageInfo);
            reEstimate4StandardWorkHour(cloneData, industry2StageInfo);
            cloneDatas.add(cloneData);
        }
        // Only clones built in this loop are saved. The source bills are not saved here, even
        // though their entries were emptied in memory.
        SaveServiceHelper.save(cloneDatas.toArray(new DynamicObject[0]));
    }

    /**
     * Rebuilds stage and daily rows for each standard industry row already cloned from the bill.
     * Both nested collections start empty because getQueryType left them out, and only industries
     * that have stage info get rows.
     */
    private static void reEstimate4StandardWorkHour(DynamicObject cloneData, Map<Long, List<List<Object>>> industry2StageInfo) {
        DynamicObjectCollection industryEntryEntity = cloneData.getDynamicObjectCollection("s_entryentity");
        if (industryEntryEntity.isEmpty()) {
            return;
        }
        EstimateContext estimateContext = EstimateContext.get();
        // Clearing the map keeps dates filled by the estimate side out of the standard summary.
        estimateContext.getStartDate2DailySummaryResult().clear();
        for (DynamicObject cloneEntry : industryEntryEntity) {
            long industryOneId = cloneEntry.getLong("s_industryone_id");
            long industryId = cloneEntry.getLong("s_industry_id");
            BigDecimal totalHours = cloneEntry.getBigDecimal("s_totalhours");
            List<List<Object>> values = industry2StageInfo.get(industryId);
            if (values == null) {
                continue;
            }
            // Each industry restarts at the bill's start date with a zero remainder and a zero
            // running sum, so its daily rows begin on the same days as the other industries.
            resetContext4Industry(estimateContext, industryOneId, industryId, totalHours);
            DynamicObjectCollection dailySubEntryEntity = cloneEntry.getDynamicObjectCollection("s_subentryentity_daily");
            DynamicObjectCollection newStageCollection = cloneEntry.getDynamicObjectCollection("s_subentryentity_stage");
            int maxIndex = values.size() - 1;
            for (int index = 0; index <= maxIndex; index++) {
                List<Object> value = values.get(index);
                DynamicObject newStageSubEntry = newStageCollection.addNew();
                BigDecimal percentage = (BigDecimal) value.get(2);
                newStageSubEntry.set("seq", newStageCollection.size());
                newStageSubEntry.set("s_stage_stage", value.get(1));
                newStageSubEntry.set("s_stage_percentage", percentage);
                // Stage hours are the industry total times the stage percentage; for example 100 ×
                // 0.3 gives 30 hours for that stage.
                BigDecimal currentTotalHours = totalHours.multiply(percentage);
                estimate(index, maxIndex, currentTotalHours, dailySubEntryEntity, false);
            }
        }
        addDailySummaryEntryData(cloneData, false);
    }

    /**
     * Pads an industry's daily rows up to trt once its total is used up. Each added row carries
     * the next date and the industry ids but no hours; a date without a summary gets an empty one.
     * Example: trt 10 and count 4 add rows for counts 4 to 9, so the collection reaches 10 rows.
     */
    private static void supplementDailyWorkHourData(DynamicObjectCollection dailySubEntryEntity, boolean isEstimate, int count) {
        EstimateContext estimateContext = EstimateContext.get();
        int trt = estimateContext.getTrt();
        Map<Date, DailySummaryResult> startDate2DailySummaryResult = estimateContext.getStartDate2DailySummaryResult();
        for (int currentCount = count; currentCount < trt; currentCount++) {
            estimateContext.getCalendar().add(Calendar.DATE, 1);
            Date startTime = estimateContext.getCalendar().getTime();
            // keeps the hours other industries already summed for that date
            startDate2DailySummaryResult.putIfAbsent(startTime, new DailySummaryResult());
            DynamicObject dailiSubEntry = dailySubEntryEntity.addNew();
            dailiSubEntry.set("seq", dailySubEntryEntity.size());
            if (isEstimate) {
                dailiSubEntry.set("daily_date", startTime);
                dailiSubEntry.set("daily_industryone_id", estimateContext.getIndustryOneId());
                dailiSubEntry.set("daily_industry_id", estimateContext.getIndustryId());
            } else {
                dailiSubEntry.set("s_daily_date", startTime);
                dailiSubEntry.set("s_daily_industryone_id", estimateContext.getIndustryOneId());
                dailiSubEntry.set("s_daily_industry_id", estimateContext.getIndustryId());
            }
        }
    }

    /**
     * Rebuilds the estimate entries from the current estimate template, not from the bill's stored
     * rows. Industries are sorted first. Every industry gets an entry row, but only those with
     * stage info get stage and daily rows. When workhourtype is "estimate", the header totals are
     * summed again from the template.
     */
    private static void reEstimate4EstimateWorkHour(DynamicObject cloneData, DynamicObject estimatedBill,
                                                    Map<Long, List<List<Object>>> industry2StageInfo) {
        DynamicObject estimatedWorkHourTemplate = estimatedBill.getDynamicObject("estimate_workhour");
        DynamicObjectCollection industryEntryEntity = estimatedWorkHourTemplate.getDynamicObjectCollection("entryentity");
        if (industryEntryEntity.isEmpty()) {
            return;
        }
        sortByIndustry(industryEntryEntity);
        EstimateContext estimateContext = EstimateContext.get();
        estimateContext.getStartDate2DailySummaryResult().clear();
        String workHourType = estimatedBill.getString("workhourtype");
        boolean isReSummaryEstimateWorkHour = "estimate".equals(workHourType);
        BigDecimal totalRoutineWorkHour = BigDecimal.ZERO;
        BigDecimal totalNonRoutineWorkHour = BigDecimal.ZERO;
        // entryentity was left out of the load, so the clone's collection starts empty and
        // receives only rows from the template.
        DynamicObjectCollection cloneEntryEntity = cloneData.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : industryEntryEntity) {
            DynamicObject cloneEntry = cloneEntryEntity.addNew();
            long industryOneId = entry.getLong("industryone_id");
            long industryId = entry.getLong("industry_id");
            BigDecimal routineWorkHour = entry.getBigDecimal("routineworkhour");
            BigDecimal nonRoutineWorkHour = entry.getBigDecimal("nonroutineworkhour");
            if (isReSummaryEstimateWorkHour) {
                totalRoutineWorkHour = totalRoutineWorkHour.add(routineWorkHour);
                totalNonRoutineWorkHour = totalNonRoutineWorkHour.add(nonRoutineWorkHour);
            }
            BigDecimal totalHours = entry.getBigDecimal("totalhours");
            cloneEntry.set("seq", cloneEntryEntity.size());
            cloneEntry.set("industryone_id", industryOneId);
            cloneEntry.set("industry_id", industryId);
            // The statistical hours are copied unchanged from the template entry; only the work
            // hours are spread over stages and days.
            cloneEntry.set("routinestatisticalhour", entry.get("routinestatisticalhour"));
            cloneEntry.set("nonroutinestatisticalhour", entry.get("nonroutinestatisticalhour"));
            cloneEntry.set("routineworkhour", routineWorkHour);
            cloneEntry.set("nonroutineworkhour", nonRoutineWorkHour);
            cloneEntry.set("totalhours", totalHours);
            List<List<Object>> values = industry2StageInfo.get(industryId);
            // Without stage info the industry keeps its summary row but gets no stage or daily
            // rows, and it adds nothing to the per-date summaries.
            if (values == null) {
                continue;
            }
            resetContext4Industry(estimateContext, industryOneId, industryId, totalHours);
            DynamicObjectCollection dailySubEntryEntity = cloneEntry.getDynamicObjectCollection("subentryentity_daily");
            DynamicObjectCollection newStageCollection = cloneEntry.getDynamicObjectCollection("subentryentity_stage");
            int maxIndex = values.size() - 1;
            for (int index = 0; index <= maxIndex; index++) {
                List<Object> value = values.get(index);
                DynamicObject newStageSubEntry = newStageCollection.addNew();
                BigDecimal percentage = (BigDecimal) value.get(2);
                newStageSubEntry.set("seq", newStageCollection.size());
                newStageSubEntry.set("stage_industry", value.get(0));
                newStageSubEntry.set("stage_stage", value.get(1));
                newStageSubEntry.set("stage_percentage", percentage);
                // Each stage row scales the routine, non-routine and total hours by the same
                // percentage; for example routine 40 × 0.25 gives 10.
                newStageSubEntry.set("stage_routineworkhour", routineWorkHour.multiply(percentage));
                newStageSubEntry.set("stage_nonroutineworkhour", nonRoutineWorkHour.multiply(percentage));
                newStageSubEntry.set("stage_totalhours", totalHours.multiply(percentage));
                BigDecimal currentTotalHours = totalHours.multiply(percentage);
                estimate(index, maxIndex, currentTotalHours, dailySubEntryEntity, true);
            }
        }
        // Only workhourtype "estimate" resets the header totals. Other types keep the totals
        // copied from the source bill.
        if (isReSummaryEstimateWorkHour) {
            cloneData.set("totalroutworkhour", totalRoutineWorkHour);
            cloneData.set("totalnoroutworkhour", totalNonRoutineWorkHour);
            cloneData.set("totalestimateworkhour", totalRoutineWorkHour.add(totalNonRoutineWorkHour));
        }
        addDailySummaryEntryData(cloneData, true);
    }

    /**
     * Spreads one stage's hours over its share of days and writes daily rows. The first day
     * combines the hours carried from the previous stage with this stage's share of the rest of
     * that day. Whole days follow, and the leftover fraction is carried forward. The last stage
     * instead writes total minus the running sum, so the daily rows add up to the industry total.
     */
    public static void estimate(int index, int maxIndex, BigDecimal currentTotalHours,
                                DynamicObjectCollection dailySubEntryEntity, boolean isEstimate) {
        EstimateContext estimateContext = EstimateContext.get();
        BigDecimal totalWorkHours = estimateContext.getTotalWorkHours();
        BigDecimal stageDays = estimateContext.getStageDays();
        // Example with trt 10 and stage field 2: stageDays is 5, and a 60-hour stage gives 12
        // hours per day.
        BigDecimal unitHoursPerDay = currentTotalHours.divide(stageDays, 10, RoundingMode.HALF_UP);
        BigDecimal currentDayRemianingDays = BigDecimal.ONE.subtract(estimateContext.getRemainingDays());
        // The first stage starts with remainder 0, so it writes 12 × 1 = 12. A stage that follows
        // a carried fraction of 1 gets 1 − 1 = 0 of its own hours on that day, so that day holds
        // only the previous stage's 12.
        BigDecimal currentWorkHour = estimateContext.getRemainingWorkHour().add(unitHoursPerDay.multiply(currentDayRemianingDays));
        addDailyEntryData(dailySubEntryEntity, currentWorkHour, isEstimate);
        BigDecimal currentRemainingDays = stageDays.subtract(currentDayRemianingDays);
        // Continuing the example, 5 − 1 = 4 days remain. Three more rows of 12 are written, and a
        // fraction of 1 is returned to carry forward.
        BigDecimal leftoverDays = recursiveCalculate(currentRemainingDays, unitHoursPerDay,
                dailySubEntryEntity, isEstimate);
        // In the example, a 40-hour second stage writes 12 and then 8, 8, 8, 8. The final call
        // adds 100 − 92 = 8, giving 10 rows in total.
        if (index == maxIndex) {
            addDailyEntryData(dailySubEntryEntity, totalWorkHours.subtract(estimateContext.getSummaryWorkHours()), isEstimate);
        } else {
            estimateContext.setRemainingDays(leftoverDays);
            // The leftover fraction of a day and its hours at this stage's rate become the start
            // of the next stage's first day.
            estimateContext.setRemainingWorkHour(unitHoursPerDay.multiply(leftoverDays));
        }
    }

    /**
     * Per-industry reset: the remainder and the running sum go to zero, the target becomes this
     * industry's total, and the calendar goes back to the stored start time, which is the day
     * before the first date.
     */
    public static void resetContext4Industry(EstimateContext estimateContext, long industryOneId, long industryId, BigDecimal totalHours) {
        estimateContext.setRemainingDays(BigDecimal.ZERO);
        estimateContext.setRemainingWorkHour(BigDecimal.ZERO);
        estimateContext.setIndustryOneId(industryOneId);
        estimateContext.setIndustryId(industryId);
        estimateContext.setTotalWorkHours(totalHours);
        estimateContext.getCalendar().setTime(estimateContext.getStartTime());
        estimateContext.setSummaryWorkHours(BigDecimal.ZERO);
    }

    /**
     * Per-bill setup. The stage value and shift system come from the stage template when there is
     * one, otherwise from the bill. The start date is normalized, trt is stored, and the days per
     * stage are derived.
     */
    public static void resetContext(EstimateContext estimateContext, Date startTime, BigDecimal trt,
                                    DynamicObject stageWorkHourTemplate, DynamicObject workHourEstimateBill) {
        BigDecimal stage;
        ShiftSystemEnum shiftSystemEnum;
        if (stageWorkHourTemplate == null) {
            // 使用单据上的字段
            stage = workHourEstimateBill.getBigDecimal("stage");
            shiftSystemEnum = ShiftSystemEnum.forValue(workHourEstimateBill.getString("shiftsystem"));
        } else {
            stage = stageWorkHourTemplate.getBigDecimal("stage");
            shiftSystemEnum = ShiftSystemEnum.forValue(stageWorkHourTemplate.getString("shiftsystem"));
        }
        estimateContext.setShiftSystem(shiftSystemEnum);
        // A null start time leaves the previous start time in the context; regenerateEstimatedBill
        // skips such bills before calling this.
        if (startTime != null) {
            initStartTime(startTime);
        }
        // intValue truncates, so a cycle of 10.7 gives 10 daily rows while stageDays below still
        // uses 10.7.
        estimateContext.setTrt(trt.intValue());
        // 阶段天数
        estimateContext.setStageDays(trt.divide(stage, 10, EstimateContext.getRoundingMode()));
    }

    /**
     * Writes the new id and number into the table cell for this bill's template and pk. A bill
     * with no cell, for example one whose template field changed, is left unrecorded.
     */
    private static void addChangeInfo(Table<Long, Long, EstimatedBillChangeInfo> templateId2EstimatedBill, String templateIdProperty,
                                      DynamicObject estimatedBill, long newId, String newBillno) {
        Long templateId = estimatedBill.getLong(templateIdProperty);
        Long estimatedBillId = (Long) estimatedBill.getPkValue();
        EstimatedBillChangeInfo estimatedBillChangeInfo = templateId2EstimatedBill.get(templateId, estimatedBillId);
        if (estimatedBillChangeInfo != null) {
            estimatedBillChangeInfo.setNewId(newId);
            estimatedBillChangeInfo.setNewBillno(newBillno);
        }
    }

    /**
     * Sets the clone's identity and marks it as not yet effective. effectivestatus "0" differs
     * from the "2" that getEstimatedBillIds skips, so a clone is not excluded by that check.
     */
    private static void initCloneData(DynamicObject cloneData, long newId, String newBillno) {
        cloneData.set("id", newId);
        cloneData.set("billno", newBillno);
        cloneData.set("effectivestatus", "0");
        // 暂存
        cloneData.set("billstatus", "A");
        // 1代表从工时模板变更
        cloneData.set("isfromtemplate", "1");
    }

    /**
     * Truncates the start to midnight so the daily dates fall on day boundaries, and stores it one
     * day early.
     */
    private static void initStartTime(Date startTime) {
        EstimateContext estimateContext = EstimateContext.get();
        Calendar calendar = estimateContext.getCalendar();
        calendar.setTime(startTime);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // 减1天，循环中会加1天，这样才能从开始时间循环添加
        calendar.add(Calendar.DATE, -1);
        estimateContext.setStartTime(calendar.getTime());
    }

    /**
     * Writes one report row per modified industry with before and after values. Stage lines are
     * added only when a stage list exists, which holds for stage templates whose stage counts
     * matched, and for new or deleted stage industries.
     */
    private static void addReportEntry(DynamicObject report, List<IndustryWorkHourModifiedData> modifiedDatas) {
        DynamicObjectCollection estimatedEntryEntity = report.getDynamicObjectCollection("estimate_entryentity");
        for (IndustryWorkHourModifiedData modifiedData : modifiedDatas) {
            DynamicObject industryEntry = estimatedEntryEntity.addNew();
            industryEntry.set("seq", estimatedEntryEntity.size());
            industryEntry.set("industryone_id", modifiedData.getIndustryOneId());
            industryEntry.set("industry_id", modifiedData.getIndustryId());
            industryEntry.set("pre_routineworkhour", modifiedData.getOldRoutineWorkHour());
            industryEntry.set("cur_routineworkhour", modifiedData.getRoutineWorkHour());
            industryEntry.set("pre_nonroutineworkhour", modifiedData.getOldNonRoutineWorkHour());
            industryEntry.set("cur_nonroutineworkhour", modifiedData.getNonRoutineWorkHour());
            industryEntry.set("pre_totalhours", modifiedData.getOldTotalHours());
            industryEntry.set("cur_totalhours", modifiedData.getTotalHours());
            List<StageTemplateModifiedData> stageTemplateModifiedDataList = modifiedData.getStageTemplateModifiedDataList();
            if (CollectionUtils.isEmpty(stageTemplateModifiedDataList)) {
                continue;
            }
            DynamicObjectCollection stageEntryCollection = industryEntry.getDynamicObjectCollection("subentryentity");
            for (StageTemplateModifiedData stageTemplateModifiedData : stageTemplateModifiedDataList) {
                DynamicObject stageEntry = stageEntryCollection.addNew();
                stageEntry.set("seq", stageEntryCollection.size());
                stageEntry.set("stage", stageTemplateModifiedData.getStage());
                stageEntry.set("pre_percentage", stageTemplateModifiedData.getOldPercentage());
                stageEntry.set("cur_percentage", stageTemplateModifiedData.getPercentage());
            }
        }
    }

    /**
     * Writes one full-day row per iteration while more than one day remains, and returns the
     * leftover, which lies in (0, 1] for positive input. Example: 4 writes three rows and returns
     * 1, and 2.5 writes two rows and returns 0.5. An input of 1 or less writes nothing.
     */
    private static BigDecimal recursiveCalculate(BigDecimal currentRemainingDays, BigDecimal unitHoursPerDay,
                                                 DynamicObjectCollection dailySubEntryEntity, boolean isEstimate) {
        BigDecimal nextRemainingDays = currentRemainingDays.subtract(BigDecimal.ONE);
        if (nextRemainingDays.compareTo(BigDecimal.ZERO) <= 0) {
            return currentRemainingDays;
        }
        addDailyEntryData(dailySubEntryEntity, unitHoursPerDay, isEstimate);
        return recursiveCalculate(nextRemainingDays, unitHoursPerDay, dailySubEntryEntity, isEstimate);
    }

    /**
     * Writes one daily row and adds it to the running sum and to that date's summary. Once the sum
     * reaches the industry total, later calls write nothing and leave the date where it is. The
     * day's hours are then split into early, middle and late shifts.
     */
    private static void addDailyEntryData(DynamicObjectCollection dailySubEntryEntity, BigDecimal currentWorkHour, boolean isEstimate) {
        EstimateContext estimateContext = EstimateContext.get();
        BigDecimal summaryWorkHours = estimateContext.getSummaryWorkHours();
        BigDecimal totalWorkHours = estimateContext.getTotalWorkHours();
        if (summaryWorkHours.compareTo(totalWorkHours) >= 0) {
            // 汇总工时已经大于等于总工时，则不再添加
            return;
        }
        BigDecimal remainingWorkHours = totalWorkHours.subtract(summaryWorkHours);
        int targetRowCount = dailySubEntryEntity.size() + 1;
        // The row takes exactly the remaining total when it would reach or pass the total, or when
        // it is the trt-th row. Example: total 100, sum 95 and a proposed 12 give a row of 5. With
        // trt 10 and 9 rows present, the 10th row takes whatever is left.
        boolean needSupplementDailyWorkHourData = currentWorkHour.compareTo(remainingWorkHours) >= 0 || targetRowCount == estimateContext.getTrt();
        // Uncapped values are rounded to the context scale, while the capped value stays exact so
        // the rows sum to the total.
        currentWorkHour = needSupplementDailyWorkHourData ? remainingWorkHours :
                currentWorkHour.setScale(EstimateContext.getScale(), EstimateContext.getRoundingMode());
        // 增加一天，生成新的时间
        estimateContext.getCalendar().add(Calendar.DATE, 1);
        Date startTime = estimateContext.getCalendar().getTime();
        // Summaries are keyed by date, so industries that share a day add into the same
        // DailySummaryResult.
        DailySummaryResult dailySummaryResult = estimateContext.getStartDate2DailySummaryResult().computeIfAbsent(startTime, k -> new DailySummaryResult());
        ShiftSystemEnum shiftSystem = estimateContext.getShiftSystem();
        BigDecimal earlyWorkHour;
        BigDecimal midWorkHour;
        BigDecimal lateWorkHour;
        // One shift puts the whole day on the early shift.
        if (shiftSystem == ShiftSystemEnum.ONE) {
            earlyWorkHour = currentWorkHour;
            midWorkHour = BigDecimal.ZERO;
            lateWorkHour = BigDecimal.ZERO;
        } else if (shiftSystem == ShiftSystemEnum.TOW) {
            BigDecimal shareResult = currentWorkHour.divide(shiftSystem.getNumberValue(),
                    EstimateContext.getScale(), EstimateContext.getRoundingMode());
            earlyWorkHour = shareResult;
            // Two shifts give the early shift the rounded share and the middle shift the rest, so
            // the two always sum to the day's value.
            midWorkHour = currentWorkHour.subtract(shareResult);
            lateWorkHour = BigDecimal.ZERO;
        } else {
            BigDecimal shareResult = currentWorkHour.divide(shiftSystem.getNumberValue(),
                    EstimateContext.getScale(), EstimateContext.getRoundingMode());
            earlyWorkHour = shareResult;
            midWorkHour = shareResult;
            // Otherwise early and middle get the rounded share and late gets the rest, so rounding
            // never changes the day's total.
            lateWorkHour = currentWorkHour.subtract(earlyWorkHour.add(midWorkHour));
        }
        DynamicObject dailiSubEntry = dailySubEntryEntity.addNew();
        dailiSubEntry.set("seq", dailySubEntryEntity.size());
        if (isEstimate) {
            dailiSubEntry.set("daily_date", startTime);
            dailiSubEntry.set("daily_industryone_id", estimateContext.getIndustryOneId());
            dailiSubEntry.set("daily_industry_id", estimateContext.getIndustryId());
            dailiSubEntry.set("daily_workhour", currentWorkHour);
            dailiSubEntry.set("daily_earlyworkhour", earlyWorkHour);
            dailiSubEntry.set("daily_midworkhour", midWorkHour);
            dailiSubEntry.set("daily_lateworkhour", lateWorkHour);
        } else {
            dailiSubEntry.set("s_daily_date", startTime);
            dailiSubEntry.set("s_daily_industryone_id", estimateContext.getIndustryOneId());
            dailiSubEntry.set("s_daily_industry_id", estimateContext.getIndustryId());
            dailiSubEntry.set("s_daily_workhour", currentWorkHour);
            dailiSubEntry.set("s_daily_earlyworkhour", earlyWorkHour);
            dailiSubEntry.set("s_daily_midworkhour", midWorkHour);
            dailiSubEntry.set("s_daily_lateworkhour", lateWorkHour);
        }
        dailySummaryResult.addWorkHour(currentWorkHour);
        dailySummaryResult.addEarlyWorkHour(earlyWorkHour);
        dailySummaryResult.addMidWorkHour(midWorkHour);
        dailySummaryResult.addLateWorkHour(lateWorkHour);
        estimateContext.setSummaryWorkHours(summaryWorkHours.add(currentWorkHour));
        // Padding runs after this row is counted, using its position, so the industry ends with
        // exactly trt rows when trt is larger.
        if (needSupplementDailyWorkHourData) {
            supplementDailyWorkHourData(dailySubEntryEntity, isEstimate, targetRowCount);
        }
    }

    /**
     * Turns the per-date summaries collected for one side of a bill into summary rows, then clears
     * the map so the next side or bill starts empty.
     */
    private static void addDailySummaryEntryData(DynamicObject cloneData, boolean isEstimate) {
        Map<Date, DailySummaryResult> startDate2DailySummaryResult = EstimateContext.get().getStartDate2DailySummaryResult();
        if (isEstimate) {
            DynamicObjectCollection cloneSummaryEntryEntity = cloneData.getDynamicObjectCollection("entryentity_summary");
            for (Map.Entry<Date, DailySummaryResult> entry : startDate2DailySummaryResult.entrySet()) {
                Date date = entry.getKey();
                DailySummaryResult dailySummaryResult = entry.getValue();
                addEstimateSummaryWorkHourEntryData(cloneSummaryEntryEntity, date, dailySummaryResult);
            }
        } else {
            DynamicObjectCollection cloneSummaryEntryEntity = cloneData.getDynamicObjectCollection("s_entryentity_summary");
            for (Map.Entry<Date, DailySummaryResult> entry : startDate2DailySummaryResult.entrySet()) {
                Date date = entry.getKey();
                DailySummaryResult dailySummaryResult = entry.getValue();
                addStandardSummaryWorkHourEntryData(cloneSummaryEntryEntity, date, dailySummaryResult);
            }
        }
        startDate2DailySummaryResult.clear();
    }

    /**
     * One standard summary row for a date, holding the day's total and shift hours.
     */
    public static void addStandardSummaryWorkHourEntryData(DynamicObjectCollection summaryEntryEntity, Date date, DailySummaryResult dailySummaryResult) {
        DynamicObject dynamicObject = summaryEntryEntity.addNew();
        dynamicObject.set("seq", summaryEntryEntity.size());
        dynamicObject.set("s_summary_date", date);
        dynamicObject.set("s_summary_workhour", dailySummaryResult.getWorkHour());
        dynamicObject.set("s_summary_earlyworkhour", dailySummaryResult.getEarlyWorkHour());
        dynamicObject.set("s_summary_midworkhour", dailySummaryResult.getMidWorkHour());
        dynamicObject.set("s_summary_lateworkhour", dailySummaryResult.getLateWorkHour());
    }

    /**
     * One estimate summary row for a date, matching the standard row with the unprefixed field
     * names.
     */
    public static void addEstimateSummaryWorkHourEntryData(DynamicObjectCollection summaryEntryEntity, Date date, DailySummaryResult dailySummaryResult) {
        DynamicObject dynamicObject = summaryEntryEntity.addNew();
        dynamicObject.set("seq", summaryEntryEntity.size());
        dynamicObject.set("summary_date", date);
        dynamicObject.set("summary_workhour", dailySummaryResult.getWorkHour());
        dynamicObject.set("summary_earlyworkhour", dailySummaryResult.getEarlyWorkHour());
        dynamicObject.set("summary_midworkhour", dailySummaryResult.getMidWorkHour());
        dynamicObject.set("summary_lateworkhour", dailySummaryResult.getLateWorkHour());
    }

    /**
     * Maps each resource plan id to its preapproachtime and workrepaircycle, which
     * regenerateEstimatedBill uses as start date and trt. An empty id set or no matching row gives
     * an empty map.
     */
    public static Map<Long, Tuple<Date, BigDecimal>> getResourcePlanInfo(Set<Long> resoucePlanIdSet) {
        if (resoucePlanIdSet.isEmpty()) {
            return Collections.emptyMap();
        }
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", resoucePlanIdSet)};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getResourcePlanInfo",
                "pmpd_resourceplan", "id, preapproachtime, workrepaircycle", filters, null)) {
            if (dataSet.isEmpty()) {
                return Collections.emptyMap();
            }
            Map<Long, Tuple<Date, BigDecimal>> result = Maps.newHashMapWithExpectedSize(resoucePlanIdSet.size());
            for (Row row : dataSet) {
                result.put(row.getLong(0), new Tuple<>(row.getDate(1), row.getBigDecimal(2)));
            }
            return result;
        }
    }

    public static Tuple<Date, BigDecimal> getResourcePlanInfo(long resoucePlanId) {
        Map<Long, Tuple<Date, BigDecimal>> resourcePlanInfoMap = getResourcePlanInfo(Sets.newHashSet(resoucePlanId));
        // A missing plan yields a null date and a zero cycle, which fail the same start-time and
        // zero-cycle checks that regenerateEstimatedBill applies.
        return resourcePlanInfoMap.getOrDefault(resoucePlanId, new Tuple<>(null, BigDecimal.ZERO));
    }

    /**
     * 获取行业分段信息
     *
     * @param stageWorkHourTemplate 分段模板
     * @param stageValuesCache      分段模板ID -> 行业分段信息的缓存
     * @return 行业ID -> List[行业ID, 分段Id， 分段百分比], 顺序排列
     */
    private static Map<Long, List<List<Object>>> getStageInfo(DynamicObject stageWorkHourTemplate, Map<Long, Map<Long, List<List<Object>>>> stageValuesCache) {
        // No stage template means an empty map, so no industry gets stage or daily rows.
        if (stageWorkHourTemplate == null) {
            return new HashMap<>(0);
        }
        // The cache is filled only here, so a template parsed once is reused for every later bill
        // in the same regenerateEstimatedBill call.
        long pkValue = (long) stageWorkHourTemplate.getPkValue();
        Map<Long, List<List<Object>>> industry2Values = stageValuesCache.get(pkValue);
        if (industry2Values != null) {
            return industry2Values;
        }
        DynamicObjectCollection collection = stageWorkHourTemplate.getDynamicObjectCollection("entryentity");
        industry2Values = Maps.newHashMapWithExpectedSize(collection.size());
        for (DynamicObject dynamicObject : collection) {
            DynamicObjectCollection subCollection = dynamicObject.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subEntryEntity : subCollection) {
                // The key is each stage row's stage_industry_id rather than the parent entry's
                // industry, and rows keep entry-then-subentry order. estimate relies on that order
                // to know which stage is last.
                long industryId = subEntryEntity.getLong("stage_industry_id");
                List<Object> value = new ArrayList<>(10);
                // 行业ID
                value.add(subEntryEntity.get("stage_industry_id"));
                // 分段ID
                value.add(subEntryEntity.get("stage_stage"));
                // 百分比值
                value.add(subEntryEntity.get("stage_percentage"));
                List<List<Object>> values = industry2Values.computeIfAbsent(industryId, k -> new ArrayList<>(10));
                values.add(value);
            }
        }
        stageValuesCache.put(pkValue, industry2Values);
        return industry2Values;
    }

    /**
     * Collects the distinct industry ids, loads them through WorkHourEstimateHelper, and passes a
     * lookup from each row to its loaded industry to WorkHourEstimateHelper.sortByIndustry.
     */
    public static void sortByIndustry(DynamicObjectCollection collection) {
        Set<Long> industryIds = collection.stream().map(dynamicObject -> dynamicObject.getLong("industry_id"))
                .collect(Collectors.toSet());
        Map<Object, DynamicObject> industryCache = WorkHourEstimateHelper.getIndustryFromCache(industryIds);
        WorkHourEstimateHelper.sortByIndustry(collection,
                dynamicObject -> industryCache.get(dynamicObject.get("industry_id")));
    }

    /**
     * Localized tag used as the prefix of every log line here and as the background job's name.
     */
    private static String getTaskName() {
        return ResManager.loadKDString("[工时模板变更]", "WorkHourTemplateHelper_1",
                "mmc-pmpd-formplugin");
    }

}
