/*
 * Describes a bill's fields from its metadata so its data can be queried and shown. buildFieldMap
 * walks the bill header properties and each eligible entry's properties. For each field it builds
 * a select expression and a one-pair alias-to-display-name map, and records the alias-to-path
 * mapping. It also sorts the alias into quantity, date, boolean or basedata lists. Basedata fields
 * are selected by name, and header basedata by number when listed in
 * PreRsPlanConst.showNumberArrs. An entity that is not a BillEntityType yields the same nine keys
 * with empty collections.
 */
package kd.pmc.pmps.business.standplan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.pmc.pmpd.common.consts.PreRsPlanConst;

/**
 * @Description 预排计划下发
 */
public class PreRsPlanReleaseHelper {

    /**
     * 构建单据字段映射信息
     * @param entityKey 单据标识
     */
    public static Map buildFieldMap(String entityKey) {

        MainEntityType mdt = MetadataServiceHelper.getDataEntityType(entityKey);

        // Untyped map whose values differ in type; the nine keys are filled at the end.
        Map resultMap = new HashMap<>();

        // Property names in excludeArrs are skipped in both the header and entries.
        List<String> excludeLs = Arrays.asList(PreRsPlanConst.excludeArrs);

        List<String> showNumberLs = Arrays.asList(PreRsPlanConst.showNumberArrs);

        //字段名，列表字段
        Map<String, List> fieldMap = new HashMap<>();

        Map<String, List<Map<String, String>>> selectMap = new HashMap<>();
        //key:别名，value:对应字段
        Map<String,String> fieldMapping = new HashMap<>();

        //数量字段
        List<String> qtyFields = new ArrayList<>(8);

        //日期字段
        List<String> dateFields = new ArrayList<>(8);

        //布尔字段
        List<String> boolFields = new ArrayList<>(8);

        //基础资料字段
        List<String> basedataFields = new ArrayList<>(8);
        //key:basedatafield,value:basedataentity
        Map<String,String> basedataEntity = new HashMap<>();

        //key:entity,value:entityname
        Map<String,String> entryNameMap = new HashMap<>();


        if(mdt instanceof BillEntityType){
            BillEntityType bdt = (BillEntityType)mdt;
            List<String> headFields = new ArrayList<>(8);
            List<Map<String,String>> headSelectFields = new ArrayList<>(8);

            // The header's lists are registered under the bill name before the loop fills them.
            fieldMap.put(bdt.getName(),headFields);
            selectMap.put(bdt.getName(), headSelectFields);
            entryNameMap.put(bdt.getName(),bdt.getDisplayName().getLocaleValue());
            DataEntityPropertyCollection properties = bdt.getProperties();

            for(int i=0;i<properties.size();i++){
                IDataEntityProperty idep = properties.get(i);

                //排除字段
                if(excludeLs.contains(idep.getName())){
                    continue;
                }

                //处理页签
                if(idep instanceof EntryProp){
                    EntryProp entryProp = (EntryProp) idep;

                    //排除关联合同、项目分录
                    if(entryProp.getName().equals("entry_project")||entryProp.getName().equals("entry_contract") || entryProp.getName().contains("_lk")){
                        continue;
                    }

                    List<String> entryFields = new ArrayList<>(8);
                    List<Map<String,String>> entrySelectFields = new ArrayList<>(8);

                    DynamicObjectType entryTp = entryProp.getDynamicCollectionItemPropertyType();

                    // Entries with a blank alias are skipped before registration, so they appear
                    // in no result map.
                    if(StringUtils.isBlank(entryTp.getAlias())){
                        continue;
                    }
                    fieldMap.put(entryTp.getName(),entryFields);
                    selectMap.put(entryTp.getName(),entrySelectFields);
                    DataEntityPropertyCollection entryPts = entryTp.getProperties();
                    entryNameMap.put(entryTp.getName(),entryTp.getDisplayName().getLocaleValue());

                    for(int j=0;j<entryPts.size();j++){
                        IDataEntityProperty ientryPt = entryPts.get(j);
                        // Unaliased entry properties cannot be selected with "as alias", so they
                        // are skipped.
                        if(StringUtils.isBlank(ientryPt.getAlias())){
                            continue;
                        }
                        //排除字段
                        if(excludeLs.contains(ientryPt.getName())){
                            continue;
                        }

                        String selectField = "";
                        String fieldPath = "";
                        Map<String,String> map = new HashMap<>();

                        if(ientryPt instanceof BasedataProp){
                            BasedataProp bep = (BasedataProp) ientryPt;
                            // Entry basedata always selects the name and ignores showNumberArrs.
                            // Example: entry "entryentity", property "material", alias "fmaterial"
                            // gives "entryentity.material.name as fmaterial".
                            selectField = String.format("%s.%s.name as %s", entryTp.getName(), bep.getName(), bep.getAlias());
                            fieldPath = String.format("%s.%s.name" , entryTp.getName(), bep.getName());

                            fieldMapping.put(bep.getAlias(),fieldPath);
                            basedataFields.add(bep.getAlias());
                            basedataEntity.put(bep.getAlias(), bep.getBaseEntityId());
                            map.put(bep.getAlias(),bep.getDisplayName().getLocaleValue());
                        }else{
                            //排除id
                            if(ientryPt.getName().contains("_id")||ientryPt.getName().equals("id")){
                                continue;
                            }
                            selectField = String.format("%s.%s as %s", entryTp.getName(), ientryPt.getName(), ientryPt.getAlias());

                            // Falls back to the property name when there is no display name.
                            if(ientryPt.getDisplayName() == null){
                                map.put(ientryPt.getAlias(),ientryPt.getName());
                            }else{
                                map.put(ientryPt.getAlias(),ientryPt.getDisplayName().getLocaleValue());
                            }

                            // These type checks are independent, so a text field lands in none of
                            // the three lists.
                            if(ientryPt instanceof DecimalProp){
                                qtyFields.add(ientryPt.getAlias());
                            }

                            if(ientryPt instanceof DateTimeProp||ientryPt instanceof DateProp){
                                dateFields.add(ientryPt.getAlias());
                            }

                            if(ientryPt instanceof BooleanProp){
                                boolFields.add(ientryPt.getAlias());
                            }

                            fieldPath = String.format("%s.%s", entryTp.getName(), ientryPt.getName());
                            fieldMapping.put(ientryPt.getAlias(),fieldPath);
                        }


                        // Both lists get an element per kept field, keeping them index-aligned.
                        entryFields.add(selectField);
                        entrySelectFields.add(map);

                    }
                }else{
                    //处理表头
                    if(idep instanceof BasedataProp){
                        // Header basedata without an alias is skipped, like entry fields.
                        if(StringUtils.isBlank(idep.getAlias())){
                            continue;
                        }
                        BasedataProp bep = (BasedataProp) idep;

                        //基础资料
                        String selectField = String.format("%s.name as %s", bep.getName(), bep.getAlias());
                        String fieldPath = String.format("%s.name" , bep.getName());

                        //基础资料显示编号
                        if(showNumberLs.contains(bep.getAlias())){
                            selectField = String.format("%s.number as %s", bep.getName(), bep.getAlias());
                            fieldPath = String.format("%s.number" , bep.getName());
                        }

                        headFields.add(selectField);
                        Map<String,String> map = new HashMap<>();
                        map.put(bep.getAlias(),bep.getDisplayName().getLocaleValue());

                        headSelectFields.add(map);

                        fieldMapping.put(idep.getAlias(),fieldPath);
                        basedataFields.add(bep.getAlias());
                        basedataEntity.put(bep.getAlias(), bep.getBaseEntityId());
                    }else{
                        // Skips unaliased fields, names containing "_id", and pulishstatus.
                        if(StringUtils.isBlank(idep.getAlias())||idep.getName().contains("_id")||idep.getName().equals("pulishstatus")){
                            continue;
                        }

                        // Header fields are selected by bare name, e.g. "billno as fbillno", and
                        // fieldMapping stores the bare name as the path.
                        String selectField = String.format("%s as %s", idep.getName(), idep.getAlias());
                        headFields.add(selectField);

                        Map<String,String> map = new HashMap<>();

                        if(idep.getDisplayName() == null){
                            map.put(idep.getAlias(),idep.getName());
                        }else{
                            map.put(idep.getAlias(),idep.getDisplayName().getLocaleValue());
                        }

                        headSelectFields.add(map);

                        if(idep instanceof DecimalProp){
                            qtyFields.add(idep.getAlias());
                        }

                        if(idep instanceof DateTimeProp || idep instanceof DateProp){
                            dateFields.add(idep.getAlias());
                        }

                        if(idep instanceof BooleanProp){
                            boolFields.add(idep.getAlias());
                        }

                        fieldMapping.put(idep.getAlias(),idep.getName());
                    }
                }
            }
        }

        // Results are put under fixed string keys that callers look up by name.
        resultMap.put("fieldMap",fieldMap);
        resultMap.put("selectMap",selectMap);
        resultMap.put("qtyFields",qtyFields);
        resultMap.put("dateFields",dateFields);
        resultMap.put("boolFields",boolFields);
        resultMap.put("fieldMapping",fieldMapping);
        resultMap.put("entryNameMap",entryNameMap);
        resultMap.put("basedataFields",basedataFields);
        resultMap.put("basedataEntity",basedataEntity);

        return resultMap;
    }
}
