/*
 * Compares unpublished plan records of pmpd_resourceplan with published records that share their
 * bill number, and returns the differences per plan. generateDifResult first builds the set of
 * field keys to compare. It takes them from the list view columns of pmpd_resourcerelease and
 * adjusts them by the field-setting record, which it also extends with newly found plan fields and
 * saves. It then loads both sides with those fields and drops unpublished plans that have no
 * published counterpart. compareData pairs the rest by bill number, and compareDif writes head and
 * entry-row differences into a ResourcePlanDifDataCollect keyed by plan id.
 */
package kd.pmc.pmps.business.standplan;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.model.ResourcePlanDifData;
import kd.pmc.pmpd.common.model.ResourcePlanDifDataCollect;

/**
 * 资料库发布经营计划比较及发布服务类
 */
public class ResourcePlanReleaseHelper{
	/**
	 * Both loads read only rows whose version is 0; pulishstatus '0' marks the unpublished side
	 * and '1' the published side.
	 */
	private static final String VERSION = "version";
	private static final String BILLNO = "billno";
	private static final String PULISHSTATUS = "pulishstatus";
    
    /**
     * The caller's filter list gains two more filters in produceAdData, so it must be a mutable
     * list. The result holds only plans that have a published counterpart and at least one
     * difference.
     */
    public static List generateDifResult(List<QFilter> qFilterList) {
		Set<String> compareFields = (Set<String>) produceCompareFields();
        Map<Object, DynamicObject> adColls = ResourcePlanReleaseHelper.produceAdData(compareFields, qFilterList);
        Set<String> adbillnos = adColls.entrySet().stream().collect(HashSet::new, (s, ad) -> s.add(ad.getValue().getString(BILLNO)), (s1, s2) -> s2.addAll(s1));
        // Published rows are looked up only by the bill numbers found on the unpublished side, so
        // unrelated published plans are never loaded.
        Map<Object, DynamicObject> exColls = ResourcePlanReleaseHelper.produceExData(compareFields, adbillnos);
        Set<String> exbillnos = exColls.entrySet().stream().collect(HashSet::new, (s, ex) -> s.add(ex.getValue().getString(BILLNO)), (s1, s2) -> s2.addAll(s1));
        // An unpublished plan counts as new when no published row carries its bill number; such
        // plans are gathered here and then removed from adColls by id.
        List<DynamicObject> addObjs = adColls.entrySet().stream().collect(ArrayList::new, (s, ad) -> {
			//筛选出新增的数据
			String billno = ad.getValue().getString(BILLNO);
			if (!exbillnos.contains(billno)) {
				s.add(ad.getValue());
        	}
        }, (s1, s2) -> s2.addAll(s1));
       //剔除掉新增的数据
		addObjs.forEach(dy -> {
        	Object id = dy.get("id");
        	adColls.remove(id);
        });
		// adColls now holds only plans whose bill number also exists among the published rows.
		return compareData(adColls, exColls, compareFields);
    }
    
    private static List compareData(Map<Object, DynamicObject> adColls, Map<Object, DynamicObject> exColls, Set<String> compareFields) {
    	ResourcePlanDifDataCollect rspColl = new ResourcePlanDifDataCollect();
    	adColls.forEach((ado, addy) -> {
    		String adbillno = addy.getString("billno");
    		// Pairing is by bill number, not id. If several published rows share a number, only
    		// the first one in map iteration order is compared.
    		List<Map.Entry<Object, DynamicObject>> sameBillnoPlans = exColls.entrySet().stream().filter(me -> {
    			String exbillno = me.getValue().getString("billno");
    			return adbillno.equals(exbillno);
    		}).collect(Collectors.toList());
    		if (!sameBillnoPlans.isEmpty()) {
				DynamicObject exdy = sameBillnoPlans.get(0).getValue();
				if (Objects.nonNull(exdy)) {
					compareDif(addy, exdy, rspColl, compareFields);
				}
			} else {
				compareDif(addy, null, rspColl, compareFields);
			}

    	});
    	// compareDif registers a map for every plan, even one with no differences, so plans whose
    	// every list is empty are filtered out here.
    	return rspColl.getRspCollect().entrySet().stream()
				.filter(e -> e.getValue().entrySet().stream().anyMatch(m ->!m.getValue().isEmpty())).collect(Collectors.toList());
    }
    
    /**
     * Fills one plan's difference map. Keys are the head entity name for head differences and
     * "entryName~rowPk" for each entry row, and the values are lists of ResourcePlanDifData. A
     * null exdy records a single "add" marker.
     */
    private static void compareDif(DynamicObject addy, DynamicObject exdy, ResourcePlanDifDataCollect rspColl, Set<String> compareFields) {
    	Map difcollects = new HashMap<>();
    	DataEntityPropertyCollection properties = addy.getDynamicObjectType().getProperties();
    	ArrayList<ResourcePlanDifData> headdifs = new ArrayList<>(2);
    	String dpt = addy.getDynamicObjectType().getName();
		// The map is registered before it is filled, so later puts into difcollects show up in
		// rspColl through the same reference.
		rspColl.getRspCollect().put(addy.getLong("id"), difcollects);

		if (Objects.isNull(exdy)) {
			headdifs.add(new ResourcePlanDifData("add", dpt, ""));
		} else {
			for (int i =0; i< properties.size(); i++) {
				IDataEntityProperty p = properties.get(i);
				String fieldName = p.getName();
				//判断需要比对的字段中是否包含该字段
				if (compareFields.contains(fieldName)) {
					if (StringUtils.isBlank(p.getDisplayName())) {
						continue;
					}
					//发布状态不做比对
					if (StringUtils.equals(fieldName, "pulishstatus")) {
						continue;
					}
					String dspname = p.getDisplayName().getLocaleValue();
					// Entry collections are compared row by row; multi-select basedata collections
					// are compared as a whole in the next branch.
					if (addy.get(fieldName) instanceof DynamicObjectCollection && !(addy.get(fieldName) instanceof MulBasedataDynamicObjectCollection)) {
						DynamicObjectCollection ades = addy.getDynamicObjectCollection(fieldName);
						DynamicObjectCollection exes = exdy.getDynamicObjectCollection(fieldName);
						if(null == ades || ades.isEmpty()){
							continue;
						}
						ades.forEach(ade -> {
							// A row with no seq is treated as seq 0 and matched against the
							// published row with the same seq.
							int seq = Objects.isNull(ade.get("seq"))?0:ade.getInt("seq");
							ArrayList<ResourcePlanDifData> entrydifs = new ArrayList<>(2);
							// Every unpublished row gets its own list, even when nothing differs;
							// empty lists are dropped later in compareData.
							String parenttype = ades.getDynamicObjectType().getName() + "~" + ade.getPkValue();
							difcollects.put(parenttype, entrydifs);
							//获取到相同序号的原始分录数据
							List<DynamicObject> ls = exes.stream().filter(ex -> ex.getInt("seq") == seq).collect(Collectors.toList());
							// No published row with the same seq means the row exists only on the
							// unpublished side, so it is reported as "addentry" with its seq.
							if (ls.isEmpty()) {
								//如果列表为空证明，需要在原始数据中新增分录
								entrydifs.add(new ResourcePlanDifData("addentry", ades.getDynamicObjectType().getName(), seq+""));
							} else {
								DynamicObject exe = ls.get(0);
								DataEntityPropertyCollection adeprops = ades.getDynamicObjectType().getProperties();
								for (int j =0; j< adeprops.size(); j++) {
									IDataEntityProperty adep = adeprops.get(j);
									String adefieldName = adep.getName();
									if (adefieldName.equals("id")) {
										continue;
									}
									if(adep.getDisplayName()==null){
										continue;
									}
									String adedspname =  adep.getDisplayName().getLocaleValue();
									//如果存在某个分录字段的值，不相同
									if(StringUtils.equals(adefieldName,"workscopedetail")) {
										MulBasedataDynamicObjectCollection adecoll = (MulBasedataDynamicObjectCollection) ade.get(adefieldName);
										MulBasedataDynamicObjectCollection execoll = (MulBasedataDynamicObjectCollection) exe.get(adefieldName);
										Set<Object> adee = adecoll.stream().map(o -> o.get("Fbasedataid")).collect(Collectors.toSet());
										Set<Object> exee = execoll.stream().map(o -> o.get("Fbasedataid")).collect(Collectors.toSet());
										if (!Objects.equals(adee, exee)) {
											entrydifs.add(new ResourcePlanDifData(adefieldName, parenttype, "change", adedspname, ade.get(adefieldName), exe.get(adefieldName),seq+""));
										}
									}else{
										// Every other entry field, including any BigDecimal
										// values, uses Objects.equals, which for BigDecimal also
										// compares scale.
										if (!Objects.equals(ade.get(adefieldName), exe.get(adefieldName))) {
											entrydifs.add(new ResourcePlanDifData(adefieldName, parenttype, "change", adedspname, ade.get(adefieldName), exe.get(adefieldName),seq+""));
										}
									}
								}
							}
						});
					} else if (addy.get(fieldName) instanceof MulBasedataDynamicObjectCollection) {
						MulBasedataDynamicObjectCollection adecoll = (MulBasedataDynamicObjectCollection) addy.get(fieldName);
						MulBasedataDynamicObjectCollection execoll = (MulBasedataDynamicObjectCollection) exdy.get(fieldName);
						// Head multi-select fields are compared the same way, as sets of
						// Fbasedataid.
						Set<Object> adee = adecoll.stream().map(o -> o.get("Fbasedataid")).collect(Collectors.toSet());
						Set<Object> exee = execoll.stream().map(o -> o.get("Fbasedataid")).collect(Collectors.toSet());
						if (!Objects.equals(adee, exee)) {
							headdifs.add(new ResourcePlanDifData(fieldName, dpt, "change", dspname, addy.get(fieldName), exdy.get(fieldName),""));
						}
					} else {
						//判断主表数据的值是否相同
						if (!Objects.equals(addy.get(fieldName), exdy.get(fieldName))) {
							// Objects.equals treats 1.0 and 1.00 as different BigDecimals, so
							// compareTo decides. Here compareTo returns 0 and no change is
							// recorded.
							if (addy.get(fieldName) instanceof BigDecimal && exdy.get(fieldName) instanceof BigDecimal) {
								if (addy.getBigDecimal(fieldName).compareTo(exdy.getBigDecimal(fieldName)) != 0 ) {
									headdifs.add(new ResourcePlanDifData(fieldName, dpt, "change", dspname, addy.get(fieldName), exdy.get(fieldName),""));
								}
							} else {
								headdifs.add(new ResourcePlanDifData(fieldName, dpt, "change", dspname, addy.get(fieldName), exdy.get(fieldName),""));
							}
						}
					}
				}
			}
		}
		// Head differences are stored under the head entity name only when there are any.
		if (!headdifs.isEmpty()) {
			difcollects.put(dpt, headdifs);
		}
    }

    /**
     * Loads published version-0 plans with the given bill numbers, reading only the compare fields
     * joined with commas.
     */
    private static Map<Object, DynamicObject> produceExData(Set<String> compareFields, Set<String> billnos) {
    	QFilter curFilter = new QFilter(VERSION, "=", 0L);
    	QFilter stFilter = new QFilter(PULISHSTATUS, "=", '1');
    	QFilter billnoFilter = new QFilter(BILLNO, "in", billnos);
    	return BusinessDataServiceHelper.loadFromCache("pmpd_resourceplan", Joiner.on(",").join(compareFields), new QFilter[]{curFilter, stFilter, billnoFilter});
	}

    /**
     * 加载未发布的资料库数据对象
     */
    private static Map<Object, DynamicObject> produceAdData(Set compareFields, List<QFilter> qFilterList) {
    	QFilter curFilter = new QFilter(VERSION, "=", 0L);
    	QFilter stFilter = new QFilter(PULISHSTATUS, "=", '0');
    	// These filters are appended to the caller's list itself, so the same list gains two more
    	// entries on every call.
    	qFilterList.add(curFilter);
    	qFilterList.add(stFilter);
    	return BusinessDataServiceHelper.loadFromCache("pmpd_resourceplan", Joiner.on(",").join(compareFields), qFilterList.toArray(new QFilter[qFilterList.size()]));
	}

    /**
     * 生产需要比对的字段的集合-返回的同时同步各个字段的 -单据字段设置
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	private static Collection<String> produceCompareFields() {
    	// The list metadata is JSON. Columns are taken from every ListGridView item inside
    	// BillList.Items.
    	Map<String, Object> listMeta = FormMetadataCache.getListMeta("pmpd_resourcerelease");
    	Map billList = SerializationUtils.fromJsonString(listMeta.get("BillList").toString(), Map.class);
    	ArrayList<Map> ls = (ArrayList)billList.get("Items");
    	//获取所有的listGridView
    	ArrayList<Map> lgcollect = ls.stream().collect(ArrayList::new, (l, m) -> {
        	if (m.get("_Type_").equals("ListGridView")) {
        		ArrayList<Map> lgs = (ArrayList)m.get("Items");
        		l.addAll(lgs);
        	}
        }, (l1, l2) -> l1.addAll(l2));
    	//获取所有的listGridView中的listfieldkey的值
		LinkedHashSet<String> fcollect = lgcollect.stream().collect(LinkedHashSet<String>::new, (l, m) -> {
			if (!m.get("_Type_").equals("DynamicTextListColumn")) {
				String listfieldkey = m.get("ListFieldKey").toString();
				//排除排序字段
				if (!listfieldkey.equals("fseq")) {
					l.add(listfieldkey);
				}
			}
		}, (l1, l2) -> l2.addAll(l1));
		//获取单据的字段设置的单据主键id
    	QFilter numberFilter = new QFilter("number","=","FieldSetting_0000001");
    	// The setting record with number FieldSetting_0000001 must exist, because its id is read
    	// directly from the query result.
    	DynamicObject dyo = QueryServiceHelper.queryOne("pmpd_releasefieldsetting", "id", new QFilter[] {numberFilter});
    	//获取单据字段设置的基础值
    	DynamicObject setObj = BusinessDataServiceHelper.loadSingle(dyo.get("id"), MetadataServiceHelper.getDataEntityType("pmpd_releasefieldsetting"));
    	DynamicObjectCollection entrys = setObj.getDynamicObjectCollection("entryentity");
    	//获取所有的单据分录中的field
    	Set<String> fields = entrys.stream().map(e -> e.getString("field")).collect(Collectors.toSet());
    	//获取资料库表中的所有字段
    	ArrayList<ArrayList<String>> lists = (ArrayList) loadMetaData();
    	// Each element from loadMetaData is [field key, field display name, entity key, entity
    	// display name]. Any field not yet in the setting entries is appended with isrelease
    	// false.
    	for (List list:lists) {
    		ArrayList<String> templs = (ArrayList<String>)list;
			if (!fields.contains(templs.get(0))) {
				DynamicObject dynamicObject = entrys.addNew();
				dynamicObject.set("field",templs.get(0));
				dynamicObject.set("fieldname",templs.get(1));
				dynamicObject.set("entity",templs.get(2));
				dynamicObject.set("entityname",templs.get(3));
				dynamicObject.set("isrelease",false);
			}
		}
    	//把新增的字段，放到单据设置的分录里面
    	SaveServiceHelper.update(setObj);
    	if (Objects.nonNull(setObj)) {
			//所有清单视图的字段，在去重之前需要做处理保证与分录的源字段能对应起来
			HashSet<String> newcoll =  fcollect.stream().collect(HashSet<String>::new, (l1, s) -> {
				if (s.contains("\\.")) {
					l1.add(s.split("\\.")[0]);
				} else {
					l1.add(s);
				}
			}, (l1, l2) -> l2.addAll(l1));
			//保存需要增加的健
			HashSet<String> addSet = new HashSet<>();
			// Released fields missing from the list columns are added to the compare set.
			// Non-released fields are removed from it.
			entrys.forEach(e ->{
				if (e.getBoolean("isrelease")) {
					String field = e.getString("field");
					//判断如果newcoll中没有分录的字段，证明就是新增字段，需要把新增字段添加到需要比对的字段当中
					if (!newcoll.contains(field)) {
						addSet.add(field);
					}
				} else {
					//不发布的字段从比对字段中移除（单据编号除外）
					String field = e.getString("field");
					// Removal uses a substring test, so a non-released field "qty" also removes a
					// key such as "qtyunit"; "billno" is always kept.
					fcollect.removeIf(s -> s.contains(field) && !s.equals("billno"));
				}
			});
			if (!addSet.isEmpty()) {
				fcollect.addAll(addSet);
			}
		}
		return fcollect;
	}

    /**
     * Returns head fields that pass isMatch followed by entry properties that pass isMatchEntry,
     * each as a four-element list. The result is empty if the entity type is not a BillEntityType.
     */
    private static List loadMetaData() {
		ArrayList ls = Lists.newArrayList();
    	MainEntityType mdt = MetadataServiceHelper.getDataEntityType("pmpd_resourceplan");
    	if (mdt instanceof BillEntityType) {
    		BillEntityType bet = (BillEntityType)mdt;
    		ArrayList<Object> result = bet.getProperties().stream().collect(ArrayList::new, (l, p) -> {
    			if (isMatch(p)) {
    				ArrayList<String> tempLs = new ArrayList<>(4);
    				tempLs.add(0, p.getName());
    				tempLs.add(1, p.getDisplayName().getLocaleValue());
    				tempLs.add(2, bet.getName());
    				tempLs.add(3, bet.getDisplayName().getLocaleValue());
    				l.add(tempLs);
    			}
    		}, (l1, l2) -> l2.add(l1));
    		ls.addAll(result);
    		// For entries only the entry property itself is listed, not the fields inside its
    		// rows.
    		ArrayList<Object> eresult = bet.getProperties().stream().collect(ArrayList::new, (l, p) -> {
    			if (isMatchEntry(p)) {
    				ArrayList<String> tempLs = new ArrayList<>(4);
    				tempLs.add(0, p.getName());
    				tempLs.add(1, p.getDisplayName().getLocaleValue());
    				tempLs.add(2, bet.getName());
    				tempLs.add(3, bet.getDisplayName().getLocaleValue());
    				l.add(tempLs);
    			}
    		}, (l1, l2) -> l2.add(l1));
    		ls.addAll(eresult);
    	}
    	return ls;
    }

    /**
     * 判断是否为需要同步的表头数据库字段（排除id、basedata_id等字段）
     */
    private static boolean isMatch(IDataEntityProperty p) {
    	// A property without an alias is treated as having no database column and is skipped.
    	boolean dbField = !StringUtils.isBlank(p.getAlias());
    	boolean notBaseId = !p.getName().contains("_id");
		boolean notId = !StringUtils.equals(p.getName(),"id");
		boolean notPublishStatus = !StringUtils.equals(p.getName(),"pulishstatus");
		boolean notShowEx =!StringUtils.equals(p.getName(),"isshowex");
		boolean notEntry = !(p instanceof EntryProp);
		// Names containing "_id" or "_dif" are excluded by substring, not exact match.
		boolean notDif = !p.getName().contains("_dif");
		boolean notChangeEntity = !StringUtils.equals(p.getName(), "changeentity");
		return dbField && notId & notPublishStatus && notBaseId && notEntry && notDif && notChangeEntity && notShowEx;
	}

	/**
	 * 判断是否属于分录字段（排除_lk分录）
	 */
    private static boolean isMatchEntry(IDataEntityProperty p) {
    	// Any entry whose name contains "_lk" is excluded.
    	boolean isenty = p instanceof EntryProp;
		boolean notLk = !p.getName().contains("_lk");
		return isenty &&notLk ;
	}
    

}
