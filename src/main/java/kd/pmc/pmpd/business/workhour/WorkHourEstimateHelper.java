/*
 * Work-hour estimation helpers built around the EstimateContext of the current thread, which
 * supplies the entry and field keys and gathers daily results. For each industry row,
 * estimateWorkHour clears the daily entries and resets the context for that industry. It then
 * splits the total hours across the stage rows by percentage and hands each share to
 * WorkHourTemplateHelper. Afterwards it rebuilds the summary entry from the context's
 * date-to-result map, calls an optional callback for each date and empties the map. Other helpers
 * load industry data from cache and sort rows by industry sequence and number.
 */
package kd.pmc.pmpd.business.workhour;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.pmc.pmpd.common.model.DailySummaryResult;
import kd.pmc.pmpd.common.model.EstimateContext;

/**
 * @description: 工时预估工具类
 *  <br>
 */
public class WorkHourEstimateHelper {

  private static final Log LOG = LogFactory.getLog(WorkHourEstimateHelper.class);

  /**
   * 根据预估工时更新资源计划（已废弃，不执行任何操作）
   */
  @Deprecated()
  public static void reestimateByResourcePlan(List<String> resourcePlanNos) {

  }

  /**
   * @description <br>
   * 根据传入【行业工时预估】单据，逐行业(行业，人员配置)计算预估工时
   * @param isEstimate 是否为预估计算
   * @param workHourEstimateBill 行业工时预估单据
   * @param biConsumer 逐日工时计算回调
   */
  public static void estimateWorkHour(boolean isEstimate, DynamicObject workHourEstimateBill, BiConsumer<Date,DailySummaryResult> biConsumer) {
    EstimateContext estimateContext = EstimateContext.get();
    DynamicObjectCollection industryEntryEntity = workHourEstimateBill.getDynamicObjectCollection(estimateContext.getIndustryEntryKey());
    // With no industry rows, the method returns before the summary entry is cleared, so an
    // existing summary stays unchanged.
    if (industryEntryEntity.isEmpty()) {
      return;
    }

    // A missing start time or a trt of 0 turns the call into a reset: daily and summary rows are
    // cleared and nothing is estimated.
    boolean clearData = estimateContext.getStartTime() == null || estimateContext.getTrt() == 0;
    for (DynamicObject industryEntry : industryEntryEntity) {
      DynamicObjectCollection dailyWorkHourCollection = industryEntry.getDynamicObjectCollection(estimateContext.getDailyWorkHourEntryKey());
      // Daily rows are cleared before they are recalculated, so running the estimate again does
      // not stack rows on top of old ones.
      dailyWorkHourCollection.clear();
      if (clearData) {continue;}
      
      long industryId = industryEntry.getLong(estimateContext.getIndustryIdKey());
      long industryOneId = industryEntry.getLong(estimateContext.getIndustryOneIdKey());
      // 总估算工时
      BigDecimal totalHours = industryEntry.getBigDecimal(estimateContext.getTotalHoursKey());
      //行业规模模型上下文赋值
      WorkHourTemplateHelper.resetContext4Industry(estimateContext,industryOneId,industryId,totalHours);
      DynamicObjectCollection stageCollection = industryEntry.getDynamicObjectCollection(estimateContext.getStageWorkHourEntryKey());
      // maxIndex is passed with each index so the template helper can tell the last stage. With
      // three stages, the indexes run 0, 1 and 2 and maxIndex is 2.
      int maxIndex = stageCollection.size() - 1;
      // 进行逐阶段工时预估
      for (int index = 0; index <= maxIndex; index++) {
        DynamicObject stageEntry = stageCollection.get(index);
        BigDecimal percentage = stageEntry.getBigDecimal(estimateContext.getPercentageKey());
        // Each stage gets totalHours times its percentage field. For example, 200 × 0.25 = 50
        // hours for that stage.
        BigDecimal currentTotalHours = totalHours.multiply(percentage);
        WorkHourTemplateHelper.estimate(index,maxIndex,currentTotalHours,dailyWorkHourCollection, isEstimate);
      }
    }

    // 清空结构工时汇总分录
    DynamicObjectCollection summaryEntryEntity = workHourEstimateBill.getDynamicObjectCollection(estimateContext.getSummaryWorkHourEntryKey());
    summaryEntryEntity.clear();
    if(clearData){return;}
    // 构造结构工时汇总分录数据
    addDailySummaryWorkHourEntryData(isEstimate, summaryEntryEntity,biConsumer);
  }



  /**
   * 构造结构工时汇总分录数据
   *
   * @param isEstimate           是否为预估
   * @param summaryEntryEntity   结构工时汇总分录
   * @param biConsumer
   */
  private static void addDailySummaryWorkHourEntryData(boolean isEstimate, DynamicObjectCollection summaryEntryEntity, BiConsumer<Date,DailySummaryResult> biConsumer) {
    // The map is read from the shared context, and each entry becomes one summary row in the map's
    // iteration order.
    Map<Date, DailySummaryResult> startDate2DailySummaryResult = EstimateContext.get().getStartDate2DailySummaryResult();

    // The flag chooses between estimate and standard summary rows. The optional callback is given
    // each date and its result in either branch.
    if (isEstimate) {
      for (Map.Entry<Date, DailySummaryResult> entry : startDate2DailySummaryResult.entrySet()) {
        Date date = entry.getKey();
        DailySummaryResult dailySummaryResult = entry.getValue();
        WorkHourTemplateHelper.addEstimateSummaryWorkHourEntryData(summaryEntryEntity, date, dailySummaryResult);
        if (biConsumer != null) {
          biConsumer.accept(date, dailySummaryResult);
        }
      }
    } else {
      for (Map.Entry<Date, DailySummaryResult> entry : startDate2DailySummaryResult.entrySet()) {
        Date date = entry.getKey();
        DailySummaryResult dailySummaryResult = entry.getValue();
        WorkHourTemplateHelper.addStandardSummaryWorkHourEntryData(summaryEntryEntity, date, dailySummaryResult);
        if (biConsumer != null) {
          biConsumer.accept(date, dailySummaryResult);
        }
      }
    }
    // The map is cleared after use, so the next estimate does not inherit this bill's daily
    // results.
    startDate2DailySummaryResult.clear();
  }

  /**
   * @description <br>
   * 从缓存中批量加载【行业】窄表数据
   * @param industryIds 行业
   * @return <K:[行业ID],V:[行业信息]>
   */
  public static Map<Object, DynamicObject> getIndustryFromCache(Set<Long> industryIds) {
    // Only the number and seqnumtwo fields are loaded, and loadFromCache returns the records keyed
    // by id.
    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("mpdm_professiona");
    EntityType entityType = dataEntityType.getSubEntityType(Sets.newHashSet("number", "seqnumtwo"));
    return BusinessDataServiceHelper.loadFromCache(industryIds.toArray(), entityType);
  }

  /**
   * 根据行业对集合进行排序
   *
   * @param collection 集合
   * @param function   获取行业的业务
   */
  public static void sortByIndustry(DynamicObjectCollection collection, Function<DynamicObject, DynamicObject> function) {
    collection.sort((o1, o2) -> {
      DynamicObject currentIndustry = function.apply(o1);
      DynamicObject nextIndustry = function.apply(o2);
      // Rows without an industry sort first, and two such rows count as equal.
      if (currentIndustry == null) {
        return nextIndustry == null ? 0 : -1;
      } else {
        if (nextIndustry == null) {
          return 1;
        }
        int currentIndustryTowSeq = currentIndustry.getInt("seqnumtwo");
        int nextIndustryTowSeq = nextIndustry.getInt("seqnumtwo");
        // Industries are ordered by seqnumtwo ascending, and ties are broken by number string. For
        // example, seqnumtwo 2 against 5 gives -3, so the first row stays ahead.
        int result = currentIndustryTowSeq - nextIndustryTowSeq;
        if (result == 0) {
          return currentIndustry.getString("number").compareTo(nextIndustry.getString("number"));
        }
        return result;
      }
    });

  }
}
