/*
 * Turns a drag-and-drop command on a resource-plan Gantt chart into changes on the stored plan
 * bills. getDragModel parses the command's JSON arguments and page cache into a
 * DragResourcePlanModel. It loads the dragged plan, the target group object and any linked plans,
 * and works out the move offset. The other methods only read or change that shared model:
 * judgeCanDrag, verifyFixModel and verifyBeforeToday throw KDBizException to reject the move.
 * updateTime, updateMileStone and updateWorkHour change the loaded bills. saveDate and
 * saveNoseToTail persist them. Each later method depends on fields getDragModel fills, so
 * getDragModel has to run first.
 */
package kd.pmc.pmps.business.gantt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.enums.ExecuteStatusEnum;
import kd.pmc.pmpd.common.helper.ResourcePlanHelper;
import kd.pmc.pmpd.common.model.DragResourcePlanModel;
import kd.pmc.pmpd.common.util.NoseToTailUtil;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Holds no state of its own: every method is static and shares data only through the
 * DragResourcePlanModel argument.
 */
public class DragResourcePlanHelper {

    /**
     * Keys inside the command's JSON event arguments: the dragged task, the target area type, the
     * raw target group id and the row the bar was dropped on.
     */
    private static String ITEM = "item";
    private static String TARGETGANTTTYPE = "targetGanttType";
    private static String TARGETGROUPID = "targetGroupId";
    private static String TARGETROW = "targetRow";

    /**
     * 获取拖拽模型
     * @param ctx
     * @param dragModel
     */
    public static void getDragModel(GanttCommandContext ctx,DragResourcePlanModel dragModel){
        // Both the dragged item and the target row arrive as nested JSON strings, so each is
        // parsed a second time into its model class.
        JSONObject jsonObj = JSON.parseObject(ctx.geteArgs());
        GanttTaskModel taskModel = JSON.parseObject(jsonObj.getString(ITEM),GanttTaskModel.class);
        GanttRowDataModel rowDataModel = JSON.parseObject(jsonObj.getString(TARGETROW), GanttRowDataModel.class);
        //拖拽的任务来源标识
        String dataModelType = taskModel.getDataModelType();
        //需要拖拽至目标行，来源标识
        String targetDataModelType = rowDataModel.getDataModelType();
        String ganttType = taskModel.getGanttType();
        String targetGanttType = jsonObj.getString(TARGETGANTTTYPE);
        String targetGroupId = jsonObj.getString(TARGETGROUPID);
        Long startTime = taskModel.getStartDate();
        Long endTime = taskModel.getEndDate();
        //源目标数据模型
        GanttBuildContext context = (GanttBuildContext) GanttCacheUtils.getCacheBigObjectWithDataModel(ctx.getView().getPageCache(),targetDataModelType,"ganttBuildContext");
        //获取分组字段
        String groupToField =  GanttUtils.getTaskUpFlag(context);
        // The build context is taken from the page cache under the target row's data model type,
        // not the dragged task's, so the group field comes from the destination chart.
        dragModel.setTaskModel(taskModel);
        dragModel.setRowDataModel(rowDataModel);
        dragModel.setDataModelType(dataModelType);
        dragModel.setTargetDataModelType(targetDataModelType);
        dragModel.setGanttType(ganttType);
        dragModel.setTargetGanttType(targetGanttType);
        dragModel.setTargetGroupId(targetGroupId);
        dragModel.setStartTime(startTime);
        dragModel.setEndTime(endTime);
        dragModel.setContext(context);

        String taskId = taskModel.getTaskEntryId();
        String startTimeToField = taskModel.getStarttimeToField();
        String endTimeToField = taskModel.getEndtimeToField();

        ListView view = (ListView) ctx.getView();
        String metaKey = view.getListModel().getEntityId();

        // The task id is an entry id when the task is an entry row; it is parsed first and, if the
        // query below finds a header bill, replaced by that bill's id. A non-numeric id throws
        // NumberFormatException here.
        long mainId = Long.parseLong(taskId);
        String entryTag = GanttCacheUtils.getCacheWithDataModel(ctx.getPageCache(),dataModelType,"entryTag");


        boolean entryGroup = false;
        // Field names for entry rows carry the entry tag and a dot as a prefix, so
        // entryTag.length()+1 characters are cut off. For example, with tag "entry",
        // "entry.sectionstarttime" becomes "sectionstarttime". If no header matches, mainId stays
        // the entry id.
        if(StringUtils.isNotBlank(entryTag)){
            QFilter qFilter = new QFilter(entryTag.concat(".id"), "=", mainId);
            DynamicObject dynamicObject =  QueryServiceHelper.queryOne(metaKey,"id",qFilter.toArray());
            if(Objects.nonNull(dynamicObject)){
                mainId = dynamicObject.getLong("id");
            }

            int tagLength = entryTag.length()+1;
            startTimeToField =  startTimeToField.substring(tagLength);
            endTimeToField =  endTimeToField.substring(tagLength);


            // When the group field also lives on the entry, entryGroup records this so updateTime
            // reads and writes the group on the entry row instead of the header.
            if(groupToField.contains(entryTag)){
                entryGroup = true;
                groupToField = groupToField.substring(entryTag.length()+1);
            }
        }
        dragModel.setGroupToField(groupToField);
        // 是否允许移动工序。 sectionstarttime sectionendtime 均可以移动
        boolean isSectionTimeField = StringUtils.equals("sectionstarttime",startTimeToField) &&
                StringUtils.equals("sectionendtime",endTimeToField);

        // The whole bill is loaded because updateTime changes this same object and saveDate saves
        // it.
        DynamicObject resourcePlanDyn = BusinessDataServiceHelper.loadSingle(mainId,  metaKey);
        dragModel.setTaskId(taskId);
        dragModel.setStartTimeToField(startTimeToField);
        dragModel.setEndTimeToField(endTimeToField);
        dragModel.setMetaKey(metaKey);
        dragModel.setMainId(mainId);
        dragModel.setEntryTag(entryTag);
        dragModel.setEntryGroup(entryGroup);
        dragModel.setResourcePlanDyn(resourcePlanDyn);
        dragModel.setIsSectionTimeField(isSectionTimeField);
        // This list collects bill numbers of the dragged plan and, further down, of its linked
        // plans; updateWorkHour hands the full list to the work-hour service.
        dragModel.getResourcePlanList().add(resourcePlanDyn.getString("billno"));
        // 日志模型
        String number =  GanttCommandUtils.getBillNo(resourcePlanDyn);
        dragModel.getGanttLogModel().setBusinessObj(taskModel.getMetaKey());
        dragModel.getGanttLogModel().setBillNo(number);


        String requestId = GanttCacheUtils.getCacheWithDataModel(ctx.getPageCache(),taskModel.getDataModelType(),"requestId");
        String taskEntityIds = GanttCacheUtils.getCache(ctx.getPageCache(), "taskEntityIds");
        //获取真实的groupId
        // The raw target group id is prefixed with this data model's request id; stripping that
        // many leading characters leaves the real group id, so targetGroupId must start with
        // requestId or the id comes out wrong.
        String groupId = targetGroupId.substring(requestId.length());
        //目标资源

        dragModel.setGroupId(groupId);
        // The group's entity number is resolved from the cached data source so the target group
        // can be loaded with its own fields, such as profitworkcenter and modelentryentity.
        DynamicObject mGanttSourceObj =(DynamicObject) GanttCacheUtils.getCacheBigObject(ctx.getView().getPageId(), "datasource");
        String taskUpEntityNumber = GanttCommandUtils.getTaskUpEntityNumber(mGanttSourceObj,  taskEntityIds,  rowDataModel.getDataModelType());

        DynamicObject groupObj = null;
        // A blank or "0" group id means the bar was dropped on a row with no group; groupObj then
        // stays null, and updateTime treats that as clearing the group.
        if(StringUtils.isNotBlank(groupId) && !StringUtils.equals(groupId,"0")){
            groupObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(groupId), taskUpEntityNumber);
        }

        dragModel.setGroupObj(groupObj);
        // The offset is taken from the matching entry only: moveTime is new start minus old start
        // in milliseconds. For example, moving 08:00 on one day to 08:00 two days later gives
        // 172,800,000. moveDay comes from NoseToTailUtil.getDiffDay. Without an entry tag neither
        // value is set here.
        if(StringUtils.isNotBlank(entryTag)){
            DynamicObjectCollection coll = resourcePlanDyn.getDynamicObjectCollection(entryTag);
            for(DynamicObject dynamicObject : coll){
                if(!taskId.equals(dynamicObject.getPkValue().toString())){
                    continue;
                }
                //原开始时间
                Date beforeStartTime = dynamicObject.getDate(startTimeToField);
                dragModel.setMoveTime(startTime-beforeStartTime.getTime());
                dragModel.setMoveDay(NoseToTailUtil.getDiffDay(beforeStartTime,new Date(startTime)));
                break;
            }
        }
        // Linked plans are gathered only when the plan is flagged as linked and points at a link
        // bill. They are the other plans in that bill, with a non-zero id and status equal to
        // ExecuteStatusEnum.NOENTRANCE. A set removes duplicates, and full objects are loaded so
        // they can be shifted and saved with the main plan.
        if(resourcePlanDyn.getBoolean("isnosetotail") && resourcePlanDyn.getLong("nosetotail.id")!=0){
            DynamicObject noseToTailDyn = BusinessDataServiceHelper.loadSingle(resourcePlanDyn.getLong("nosetotail.id"), "pmpd_nosetotail");
            dragModel.setNoseToTailDyn(noseToTailDyn);
            DynamicObjectCollection noseToTailEntries = noseToTailDyn.getDynamicObjectCollection("entryentity");
            Set<Long> relatedPlanIds = noseToTailEntries.stream()
                    .filter(x -> x.getLong("resourceplan.id") != resourcePlanDyn.getLong("id") &&
                            x.getLong("resourceplan.id")!=0L && ExecuteStatusEnum.NOENTRANCE.getValue().equals(x.getString("resourceplan.executestatus")))
                    .map(x -> x.getLong("resourceplan.id")).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(relatedPlanIds)) {
                //取出关联的工作计划
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("pmpd_resourceplan");
                DynamicObject[] relatedPlans = BusinessDataServiceHelper.load(relatedPlanIds.toArray(), dataEntityType);
                for(DynamicObject dynamicObject : relatedPlans){
                    dragModel.getResourcePlanList().add(dynamicObject.getString("billno"));
                    dragModel.getRelatedResourcePlanList().add(dynamicObject);
                }
            }
        }
    }

    /**
     * 判断是否可拖拽
     * @param ctx
     * @param dragModel
     */
    public static void judgeCanDrag(GanttCommandContext ctx, DragResourcePlanModel dragModel){
        // 命令名称 0
        String cammandName = ResManager.loadKDString("上下移动", "DragResourcePlanHelper_0", "mmc-pmpd-business", new Object[0]);
        // The log name is set before any check, so it is already filled if a check below throws.
        dragModel.getGanttLogModel().setName(cammandName);
        // Only a drag from the "pageData" area to a different area is rejected; every other pair
        // of area types passes this check.
        if("pageData".equals(dragModel.getGanttType()) && !"pageData".equals(dragModel.getTargetGanttType())){
            // 计划区横道不可拖拽至其他区。 3
            String verifyResult = ResManager.loadKDString("计划区横道不可拖拽至其他区。", "DragResourcePlanHelper_3", "mmc-pmpd-business", new Object[0]);
            throw new KDBizException(verifyResult);
        }
        // The filter window is cached as epoch-millisecond strings and checked only when both ends
        // exist. A bar is rejected when it ends before the window starts or starts at or after the
        // window ends. With window [1000, 2000], bar [2000, 2500] fails and bar [500, 1000]
        // passes.
        String filterStartTimeStr = GanttCacheUtils.getCache(ctx.getPageCache(),"filterStartTime");
        String filterEndTimeStr = GanttCacheUtils.getCache(ctx.getPageCache(),"filterEndTime");
        if(StringUtils.isNotBlank(filterStartTimeStr) && StringUtils.isNotBlank(filterEndTimeStr)) {
            long filterStartTime = Long.parseLong(filterStartTimeStr);
            long filterEndTime = Long.parseLong(filterEndTimeStr);
            if (filterStartTime > dragModel.getEndTime() || filterEndTime <= dragModel.getStartTime()) {
                // 横道不可拖拽至时间范围外。 11
                String verifyResult = ResManager.loadKDString("横道不可拖拽至时间范围外。", "DragResourcePlanHelper_11", "mmc-pmpd-business", new Object[0]);
                throw new KDBizException(verifyResult);
            }
        }
    }

    /**
     * 检修型号校验
     * @param dragModel
     */
    public static void verifyFixModel(DragResourcePlanModel dragModel){

        // Uses the plan and target group that getDragModel loaded; plans without a fix model skip
        // every check.
        DynamicObject dynObj = dragModel.getResourcePlanDyn();
        DynamicObject groupObj = dragModel.getGroupObj();
        DynamicObject fixModel = dynObj.getDynamicObject("fixmodel");
        // 空值跳过判定
        if(fixModel == null) return;
        // L2、L3
        long modelGroupId = fixModel.getLong("group.id");
        long optypeId = dynObj.getLong("optype.id");
        // The check applies only when a target group exists and the model's group id is one of the
        // two listed ids. For the second id, the model is first mapped to its parent through the
        // "bd"/"mpdm" service, read from the "modeltwo" key.
        if(groupObj != null && Arrays.asList(1539703538169428992L,1539703862640785408L).contains(modelGroupId)){
            // 用户手选型号
            long modelId = fixModel.getLong("id");
            // L3则需要反查得到L2型号
            if(modelGroupId == 1539703862640785408L){
                Map<String, Long> upModelMap = (Map<String, Long>) DispatchServiceHelper.invokeBizService("bd", "mpdm", "IMrTypeConfigModelService", "getParentTypeById", new Object[]{modelId});
                Long  modelTwo = null;
                if(upModelMap.size() != 0){
                    modelTwo = upModelMap.get("modeltwo");
                }
                // An empty map or a missing "modeltwo" value both end here, with the original
                // model id in the message.
                if (modelTwo == null) {
                    // 通过L3（%d) 未找到L2。 7
                    String infoMsg = String.format(ResManager.loadKDString("通过L3（%d) 未找到L2。", "DragResourcePlanHelper_7", "mmc-pmpd-business", new Object[0]), modelId);
                    throw new KDBizException(infoMsg);
                }
                // 得到L2
                modelId = modelTwo;
            }
            // 遍历工作中心配置的不要求修理型号
            DynamicObjectCollection modelColl = groupObj.getDynamicObjectCollection("modelentryentity");
            // The move is rejected when any row of the group's modelentryentity has the same
            // operation type and model id as the plan; an empty collection lets the move through.
            if(!CollectionUtils.isEmpty(modelColl)){
                for(DynamicObject model : modelColl){
                    long sourceOptypeId = model.getLong("optype.id");
                    long sourceModelId = model.getLong("model.id");
                    if(optypeId == sourceOptypeId && modelId == sourceModelId){
                        // 检修工作中心（%s）不支持当前检修型号，请重新分配。 8
                        String infoMsg = String.format(ResManager.loadKDString("检修工作中心（%s）不支持当前检修型号，请重新分配。", "DragResourcePlanHelper_8", "mmc-pmpd-business", new Object[0]), groupObj.getLocaleString("name"));
                        throw new KDBizException(infoMsg);
                    }
                }
            }
        }
    }

    /**
     * 验证今天之前
     * @param dragModel
     */
    public static void verifyBeforeToday(DragResourcePlanModel dragModel){
        // Offending bill numbers are collected first so a single exception can list every plan
        // that would start too early.
        List<String> errorBillNoList = new ArrayList<>();
        DynamicObject resourcePlanDyn = dragModel.getResourcePlanDyn();
        // The main plan moves by the exact millisecond offset, while linked plans below move by
        // whole days through DateUtils.addDays. A start strictly earlier than
        // NoseToTailUtil.getTodayEnd() counts as too early.
        Timestamp timestamp = new Timestamp(resourcePlanDyn.getDate("estiapproachtime").getTime() + dragModel.getMoveTime());
        if(timestamp.getTime()<NoseToTailUtil.getTodayEnd().getTime()){
            errorBillNoList.add(resourcePlanDyn.getString("billno"));
        }
        for(DynamicObject dynamicObject : dragModel.getRelatedResourcePlanList()){
            Timestamp startTimeStamp = new Timestamp(DateUtils.addDays(dynamicObject.getDate("estiapproachtime"),dragModel.getMoveDay()).getTime());
            if(startTimeStamp.getTime()<NoseToTailUtil.getTodayEnd().getTime()){
                errorBillNoList.add(dynamicObject.getString("billno"));
            }
        }
        // The message is the bill numbers joined by commas, followed directly by the localized
        // text.
        if(errorBillNoList.size()>0){
            // 移动的时间已至今天之前，不符合移动规则，移动操作中止。 9
            String msg = String.join(",", errorBillNoList)
                    .concat(ResManager.loadKDString("移动的时间已至今天之前，不符合移动规则，移动操作中止。", "DragResourcePlanHelper_9", "mmc-pmpd-business", new Object[0]));
            throw new KDBizException(msg);
        }
    }

    /**
     * 更新时间
     * @param dragModel
     */
    public static void updateTime(DragResourcePlanModel dragModel){
        // The log name starts as an up/down move and becomes a left/right move further down if the
        // group does not change.
        String cammandName = ResManager.loadKDString("上下移动", "DragResourcePlanHelper_0", "mmc-pmpd-business", new Object[0]);
        String entryTag = dragModel.getEntryTag();
        DynamicObject dynObj = dragModel.getResourcePlanDyn();
        String taskId = dragModel.getTaskId();
        boolean entryGroup = dragModel.getEntryGroup();
        String groupToField = dragModel.getGroupToField();
        DynamicObject groupObj = dragModel.getGroupObj();
        String startTimeToField = dragModel.getStartTimeToField();
        String endTimeToField = dragModel.getEndTimeToField();
        Long startTime = dragModel.getStartTime();
        Long endTime = dragModel.getEndTime();
        long moveTime = dragModel.getMoveTime();
        boolean isSectionTimeField = dragModel.getIsSectionTimeField();
        String groupId = dragModel.getGroupId();
        // 所属资源名称 1
        StringBuilder beforeContent = new StringBuilder(ResManager.loadKDString("所属资源名称：", "DragResourcePlanHelper_1", "mmc-pmpd-business", new Object[0]));
        StringBuilder afterContent = new StringBuilder(ResManager.loadKDString("所属资源名称：","DragResourcePlanHelper_1","mmc-pmpd-business",new Object[0]));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        // All changes and log text are produced only for plans with an entry tag; otherwise the
        // bills and the log content are left as they were.
        if(StringUtils.isNotBlank(entryTag)){
            DynamicObjectCollection coll = dynObj.getDynamicObjectCollection(entryTag);
            for(DynamicObject dynamicObject : coll){
                if(!taskId.equals(dynamicObject.getPkValue().toString())){
                    continue;
                }

                DynamicObject beforeGroupObj = null;

                // The old group is read from the same place the new one will be written to, so the
                // log compares like with like.
                if(entryGroup){
                    beforeGroupObj = dynamicObject.getDynamicObject(groupToField);
                } else {
                    beforeGroupObj = dynObj.getDynamicObject(groupToField);
                }

                // Same group id before and after means only the time moved. Both log strings are
                // then reset to start at the time label, and group names are logged only when the
                // group changes, with " " standing in for no group.
                if (GanttCommandUtils.getIdJundeNull(groupObj) == GanttCommandUtils.getIdJundeNull(beforeGroupObj)) {
                    // 开始时间： 2
                    beforeContent.setLength(0);
                    beforeContent.append(ResManager.loadKDString("开始时间：", "DragResourcePlanHelper_2", "mmc-pmpd-business", new Object[0]));
                    afterContent.setLength(0);
                    afterContent.append(ResManager.loadKDString("开始时间：","DragResourcePlanHelper_2","mmc-pmpd-business",new Object[0]));
                    // 左右移动 13
                    cammandName = ResManager.loadKDString("左右移动", "DragResourcePlanHelper_13", "mmc-pmpd-business", new Object[0]);
                } else {
                    beforeContent.append(beforeGroupObj == null ? " " : GanttCommandUtils.getBillName(beforeGroupObj));
                    // %s开始时间： 14
                    beforeContent.append(String.format(ResManager.loadKDString("%s开始时间：", "DragResourcePlanHelper_14", "mmc-pmpd-business", new Object[0]), ", "));
                    afterContent.append(groupObj == null ?  " " : GanttCommandUtils.getBillName(groupObj));
                    // %s开始时间： 14
                    afterContent.append(String.format(ResManager.loadKDString("%s开始时间：", "DragResourcePlanHelper_14", "mmc-pmpd-business", new Object[0]), ", "));
                }
                //原开始时间
                Date beforeStartTime = dynamicObject.getDate(startTimeToField);
                // "_" marks an old time that was empty.
                beforeContent.append(Objects.isNull(beforeStartTime) ? "_" : sdf.format(beforeStartTime));
                // %s结束时间： 15
                beforeContent.append(String.format(ResManager.loadKDString("%s结束时间：", "DragResourcePlanHelper_15", "mmc-pmpd-business", new Object[0]), ", "));
                //原结束时间
                Date beforeEndTime = dynamicObject.getDate(endTimeToField);
                beforeContent.append(Objects.isNull(beforeEndTime) ? "_" : sdf.format(beforeEndTime));

                // The new group is set from the raw group id string on the entry or on the header,
                // matching where the group field lives.
                if(entryGroup){
                    dynamicObject.set(groupToField,groupId);
                    // For the "sectionresource" field, the header's workcenter and the entry's
                    // profitworkcenter follow the drop. Clearing the group zeroes workcenter only
                    // when this entry is the main one. Setting it copies the group id to
                    // workcenter when this entry is main. When no entry is marked main, this entry
                    // is marked main and copies the group id to workcenter.
                    if(StringUtils.equals(groupToField,"sectionresource")){// x 检修资源
                        if(groupObj==null){
                            boolean mainWorkCenter = dynamicObject.getBoolean("mianworkcenter");// x 为主工作中心
                            if(mainWorkCenter){
                                dynObj.set("workcenter",0L);
                            }
                            dynamicObject.set("profitworkcenter",false);
                        } else {
                            boolean mainWorkCenter = dynamicObject.getBoolean("mianworkcenter");// x 为主工作中心
                            if(mainWorkCenter){
                                dynObj.set("workcenter",groupId);// 检修工作中心
                            } else {
                                // 有工序并未赋值主工作中心，则默认取当前工序为主工作中心
                                long count = coll.stream().filter(x -> x.getBoolean("mianworkcenter")).count();
                                if(count==0){
                                    dynamicObject.set("mianworkcenter",true);
                                    dynObj.set("workcenter",groupId);// 检修工作中心
                                }
                            }
                            dynamicObject.set("profitworkcenter",groupObj.getBoolean("profitworkcenter"));
                        }
                    }
                } else {
                    dynObj.set(groupToField,groupId);
                }

                // The dragged bar's own start and end, in epoch milliseconds, become the entry's
                // new times.
                dynamicObject.set(startTimeToField,new Timestamp(startTime));
                dynamicObject.set(endTimeToField,new Timestamp(endTime));

                afterContent.append(sdf.format(new Date(startTime)));
                afterContent.append(String.format(ResManager.loadKDString("%s结束时间：","DragResourcePlanHelper_15","mmc-pmpd-business",new Object[0]),", "));
                afterContent.append(sdf.format(new Date(endTime)));
                // Only the first entry whose primary key matches the task id is updated.
                break;
            }
            //计算所有，开始时间，结束时间
            if(isSectionTimeField){

                for(DynamicObject dynamicObject : coll){
                    if(!taskId.equals(dynamicObject.getPkValue().toString())){
                        //原开始时间，结束时间
                        Date beforeStartTime = dynamicObject.getDate(startTimeToField);
                        Date beforeEndTime = dynamicObject.getDate(endTimeToField);
                        dynamicObject.set(startTimeToField,new Timestamp(beforeStartTime.getTime() + moveTime));
                        dynamicObject.set(endTimeToField,new Timestamp(beforeEndTime.getTime() + moveTime));
                    }
                }

                //计算修理计划入厂时间，离厂时间
                dynObj.set("estiapproachtime",new Timestamp(dynObj.getDate("estiapproachtime").getTime() + moveTime));
                dynObj.set("estideparttime",new Timestamp(dynObj.getDate("estideparttime").getTime() + moveTime));
            }
            //拼装 日志的结果
            dragModel.getGanttLogModel().setBeforeContent(beforeContent.toString());
            dragModel.getGanttLogModel().setAfterContent(afterContent.toString());
            dragModel.getGanttLogModel().setName(cammandName);

            //取到移动的天数
            int moveDay = dragModel.getMoveDay();
            List<DynamicObject> relatedResourcePlanList = dragModel.getRelatedResourcePlanList();
            for(DynamicObject dynamicObject : relatedResourcePlanList){
                dynamicObject.set("estiapproachtime",new Timestamp(DateUtils.addDays(dynamicObject.getDate("estiapproachtime"),moveDay).getTime()));
                dynamicObject.set("estideparttime",new Timestamp(DateUtils.addDays(dynamicObject.getDate("estideparttime"),moveDay).getTime()));
                ResourcePlanHelper.recalWorkHour(dynamicObject);

                DynamicObjectCollection entryColl = dynamicObject.getDynamicObjectCollection(entryTag);
                for(DynamicObject object : entryColl){
                    //原开始时间，结束时间
                    Date beforeStartTime = object.getDate(startTimeToField);
                    Date beforeEndTime = object.getDate(endTimeToField);
                    object.set(startTimeToField,new Timestamp(DateUtils.addDays(beforeStartTime,moveDay).getTime()));
                    object.set(endTimeToField,new Timestamp(DateUtils.addDays(beforeEndTime,moveDay).getTime()));
                }
            }
        }

    }

    /**
     * 更新里程碑
     * @param dragModel
     */
    public static void updateMileStone(DragResourcePlanModel dragModel){
        // Milestones are recomputed on the same in-memory objects that updateTime changed, first
        // the main plan and then each linked plan; nothing is saved here.
        DynamicObject resourcePlanDyn = dragModel.getResourcePlanDyn();
        List<DynamicObject> relatedResourcePlanList = dragModel.getRelatedResourcePlanList();
        NoseToTailUtil.updateMileStone(resourcePlanDyn);
        for(DynamicObject dynamicObject : relatedResourcePlanList){
            NoseToTailUtil.updateMileStone(dynamicObject);
        }
    }

    /**
     * 更新工时
     * @param dragModel
     */
    public static void updateWorkHour(DragResourcePlanModel dragModel){
        // Sends the bill numbers gathered in getDragModel to the "mmc"/"pmpd" WorkingHourService
        // with flags to recompute estimated and standard hours and write them back to the plans.
        // 16 is only the map's initial capacity.
        List<String> resourcePlanList = dragModel.getResourcePlanList();
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("calculateEstimateWorkHour", Boolean.TRUE);
        customParams.put("calculateStandardWorkHour", Boolean.TRUE);
        customParams.put("writebackToResourcePlan", Boolean.TRUE);
        Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mmc", "pmpd", "WorkingHourService", "reestimate", new Object[]{resourcePlanList, customParams});

    }

    /**
     * 保存数据
     * @param dragModel
     */
    public static void saveDate(DragResourcePlanModel dragModel){
        // The array holds the main plan first and the linked plans after it, so all of them go to
        // storage in one save call.
        DynamicObject resourcePlanDyn = dragModel.getResourcePlanDyn();
        List<DynamicObject> relatedResourcePlanList = dragModel.getRelatedResourcePlanList();
        DynamicObject[] dynamicObjects = new DynamicObject[relatedResourcePlanList.size()+1];
        int index = 0;
        dynamicObjects[index++] = resourcePlanDyn;
        for(DynamicObject dynamicObject : relatedResourcePlanList){
            dynamicObjects[index++] = dynamicObject;
        }
        SaveServiceHelper.save(dynamicObjects);
    }

    /**
     * 保存头尾相连聚合
     * @param dragModel
     */
    public static void saveNoseToTail(DragResourcePlanModel dragModel){
        // Nothing is done when the plan is not linked. Otherwise the link bill is reloaded by
        // primary key, so its entries are sorted from the stored state rather than from the copy
        // read in getDragModel.
        DynamicObject noseToTailDyn = dragModel.getNoseToTailDyn();
        if (noseToTailDyn != null) {
            noseToTailDyn = BusinessDataServiceHelper.loadSingle(noseToTailDyn.getPkValue(), "pmpd_nosetotail");
            NoseToTailUtil.sortEntity(noseToTailDyn.getDynamicObjectCollection("entryentity"));
            SaveServiceHelper.save(new DynamicObject[]{noseToTailDyn});
        }

    }
}
