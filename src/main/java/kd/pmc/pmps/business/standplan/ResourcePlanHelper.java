/*
 * Gives sequence numbers to published resource plans for the coming month, and reads maintenance
 * type records. updateEnterTotalNumber sets today to midnight. It looks back one month for the
 * highest existing totalnum and the highest custtotalnum per customer, using direct SQL. It then
 * loads published version-0 plans dated from today to one month ahead, in approach-time order. It
 * keeps only plans with a repair entry that has a section resource, numbers them on from those
 * maxima, and saves them.
 */
package kd.pmc.pmps.business.standplan;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ResourcePlanHelper {

	/**
	 * Matches plans whose estiapproachtime falls in the half-open range [statTime, endTime).
	 * Sorting ascending lets callers number plans in array order and follow approach time.
	 */
	public static DynamicObject[] queryResourcePlan(Date statTime, Date endTime) {
		QFilter qFilterStatTime = new QFilter("estiapproachtime", ">=", statTime);
		QFilter qFilterEndTime = new QFilter("estiapproachtime", "<", endTime);
		QFilter qFilterVersion = new QFilter("version", "=", 0L);
		QFilter qFilterPublish = new QFilter("pulishstatus", "=", "1");

		return BusinessDataServiceHelper.load("pmpd_resourceplan",
				"id,customer,totalnum,custtotalnum,entry_repair.sectionresource",
				new QFilter[] { qFilterStatTime, qFilterEndTime, qFilterVersion, qFilterPublish },
				"estiapproachtime asc");
	}

	/**
	 * 获取当前指定日期内资源计划的最大的入厂批次总序号 .
	 * 
	 * @param statTime
	 *               开始时间 null 则不限制
	 * @param endTime
	 *               截至时间 null 则不限制
	 */
	public static int getMaxTotalNum(Date statTime, Date endTime) {
		// Table and column names come from metadata aliases, while the joined table holding
		// fpulishstatus is written literally.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType("pmpd_resourceplan");
		String estiapproachtime = entityType.getProperty("estiapproachtime").getAlias();
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select max(", new Object[0]).append("a." + entityType.getProperty("totalnum").getAlias(),
				new Object[0]);
		sqlBuilder.append(" ) from ", new Object[0]).append(entityType.getAlias(), new Object[0])
				.append(" a left join t_pmpd_resourceplan_a b on a.fid = b.fid ", new Object[0])
				.append(" where a.fversionid = 0 and b.fpulishstatus = '1' ", new Object[0]);
		// Each bound adds a parameterized condition only when it is non-null, so null for both
		// covers every published version-0 plan.
		if (statTime != null) {
			sqlBuilder.append(" and ", new Object[0]).append("a." + estiapproachtime, new Object[0])
					.append(" >= ?", new Object[] { statTime });
		}

		if (endTime != null) {
			sqlBuilder.append(" and ", new Object[0]).append("a." + estiapproachtime, new Object[0])
					.append(" < ?", new Object[] { endTime });
		}
		int num = 0;
		try (DataSet data = DB.queryDataSet(ResourcePlanHelper.class.getName(),
				DBRoute.of(entityType.getDBRouteKey()), sqlBuilder);) {
			// The aggregate query gives at most one row, so num ends as that row's value or stays
			// 0 when no row is read.
			for (Row row : data) {
				// max() yields null when no plan matches
				Integer value = row.getInteger(0);
				num = value == null ? 0 : value;
			}
		}
		return num;

	}

	/**
	 * 获取当前指定日期内某个实体内的最大的入厂批次总序号(根据客户进行分组)
	 * 
	 * @param statTime
	 *               开始时间 null 则不限制
	 * @param endTime
	 *               截至时间 null 则不限制
	 */
	public static Map<Object, Integer> getMaxTotalNumGroupByCustomer(Date statTime, Date endTime,
			List<Object> custemerIds) {
		// A null or empty customer list returns an empty map without running a query.
		if (CollectionUtils.isEmpty(custemerIds)) {
			return new HashMap<>(0);
		}
		MainEntityType entityType = EntityMetadataCache.getDataEntityType("pmpd_resourceplan");

		String estiapproachtime = entityType.getProperty("estiapproachtime").getAlias();
		SqlBuilder sqlBuilder = new SqlBuilder();
		String customerField = entityType.getProperty("customer").getAlias();
		sqlBuilder.append("select max(", new Object[0]).append("a." + entityType.getProperty("custtotalnum").getAlias(),
				new Object[0]);
		sqlBuilder.append(" )", new Object[0]).append(",", new Object[0]).append(customerField, new Object[0])
				.append(" from ", new Object[0]).append(entityType.getAlias(), new Object[0])
				.append(" a left join t_pmpd_resourceplan_a b on a.fid = b.fid ", new Object[0]).append(" where ",
						new Object[0])
				.appendIn(customerField, custemerIds);
		// These conditions follow the IN clause, so each one is joined with "and".
		sqlBuilder.append(" and a.fversionid = 0 and b.fpulishstatus = '1'", new Object[0]);
		if (statTime != null) {
			sqlBuilder.append(" and ", new Object[0]).append("a." + estiapproachtime, new Object[0])
					.append(" >= ?", new Object[] { statTime });
		}
		if (endTime != null) {
			sqlBuilder.append(" and ", new Object[0]).append("a." + estiapproachtime, new Object[0])
					.append(" < ?", new Object[] { endTime });
		}
		// Grouping yields one row per customer that has matching plans. Customers with none are
		// left out of the map, and callers read that as 0.
		sqlBuilder.append(" group by ", new Object[0]).append("a." + customerField, new Object[0]);
		Map<Object, Integer> custTotalNum = new HashMap<>(custemerIds.size());
		try (DataSet data = DB.queryDataSet(ResourcePlanHelper.class.getName(),
				DBRoute.of(entityType.getDBRouteKey()), sqlBuilder);) {

			// Column 1 is the grouped customer value and column 0 is its maximum.
			for (Row row : data) {
				Object custId = row.get(1);
				Integer num = row.getInteger(0);
				custTotalNum.put(custId, num == null ? 0 : num);
			}

		}
		return custTotalNum;
	}

	/**
	 * 更新入场批次总序号
	 */
	public static void updateEnterTotalNumber() {
		// Clearing the time fields puts both windows on midnight boundaries.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date now = calendar.getTime();
		// 获取排序的起始点: (1个月前的)
		calendar.add(Calendar.MONTH, -1);
		Date beforeTime = calendar.getTime();
		// One month after today, counted from today so that a clamped earlier date does not shorten it.
		calendar.setTime(now);
		calendar.add(Calendar.MONTH, 1);
		Date afterTime = calendar.getTime();
		// 获取最大的入厂批次总序号的起始点
		int maxTotalNum = ResourcePlanHelper.getMaxTotalNum(beforeTime, now);
		// 获取当前日期后的一个月的计划
		DynamicObject[] resourcePlans = ResourcePlanHelper.queryResourcePlan(now, afterTime);
		// With no loaded plans there is nothing to number or save.
		if (resourcePlans == null) {
			return;
		}
		// 对资源计划进行赋值
		// 筛选出包含有维修工区的单据进行序号的排序
		List<DynamicObject> resPlans = Stream.of(resourcePlans).filter(i -> {
			DynamicObjectCollection repairs = i.getDynamicObjectCollection("entry_repair");
			if (CollectionUtils.isEmpty(repairs)) {
				return false;
			}
			// 有维修工区才需要处理
			boolean flag = false;
			for (DynamicObject repair : repairs) {
				DynamicObject sectionresource = repair.getDynamicObject("sectionresource");
				if (sectionresource != null) {
					flag = true;
					break;
				}
			}
			return flag;
		}).collect(Collectors.toList());

		// 设置入场总序号
		for (DynamicObject resPlan : resPlans) {
			// Pre-increment continues from the maximum in approach-time order.
			maxTotalNum++;
			resPlan.set("totalnum", maxTotalNum);
		}
		// 设置客户的入厂总序号
		Map<Object, List<DynamicObject>> resPlasMap = resPlans.stream()
				.filter(i -> i.getDynamicObject("customer") != null).collect(Collectors.groupingBy(i->i.getDynamicObject("customer").get("id")));
		// Plans without a customer are not grouped, so they keep their custtotalnum but are still
		// saved with a new totalnum.
		List<Object> customerIds = new ArrayList<>(resPlasMap.size());
		customerIds.addAll(resPlasMap.keySet());
		Map<Object, Integer> maxTotalNumMap = ResourcePlanHelper.getMaxTotalNumGroupByCustomer(beforeTime, now,
				customerIds);
		// groupingBy keeps encounter order inside each list, so per-customer numbers also follow
		// approach time. Example: a customer maximum of 4 and two plans gives 5 and 6.
		resPlasMap.forEach((customerId, plans) -> {
			// A customer with no earlier plan in the window starts from 0, so its first plan gets
			// 1.
			int num = maxTotalNumMap.get(customerId) == null ? 0 : maxTotalNumMap.get(customerId);
			for (DynamicObject plan : plans) {
				num++;
				plan.set("custtotalnum", num);
			}
		});
		// Only the filtered plans are saved, with the numbers just set on them.
		SaveServiceHelper.save(resPlans.toArray(new DynamicObject[0]));
	}

	/**
	 * 查询物料维护类型
	 */
	public static DynamicObject queryMaterialMaintenanceType(Object pk) {
		// Loads one mpdm_mrtype record by id through the cache, with only the four model fields.
		QFilter qFilter = new QFilter("id", "=", pk);
		return BusinessDataServiceHelper.loadSingleFromCache("mpdm_mrtype",
				"modelonef7,modelmpdonef7,modeltwof7,modeltrdf7", qFilter.toArray());

	}

	/**
	 * 查询物料维护类型中与源型号匹配的目标型号
	 */
	public static Set<Object> queryMaterialMaintenanceTypeModel(String targetModel, String sourceModel,
			Object sourceModelPk) {
		// sourceModel and targetModel are field names on mpdm_mrtype. The result holds the
		// distinct targetModel values of records whose sourceModel equals sourceModelPk, and is
		// empty when none match.
		QFilter qFilter = new QFilter(sourceModel, "=", sourceModelPk);
		String props = targetModel + "," + sourceModel;
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("mpdm_mrtype", props, qFilter.toArray());
		return dynamicObjects.stream().map(i -> {
			return i.get(targetModel);
		}).collect(Collectors.toSet());

	}

}
