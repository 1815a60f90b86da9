/*
 * Drives the save, view and delete version actions of the resource plan workbench.
 * versionItemClick first checks the user's permission. It then opens a modal version-create
 * dialog, a version-select dialog, or a list of gantt versions for deletion. The create and select
 * dialogs close back to the supplied plugin under CLOSE_SAVEVERSION or CLOSE_SELECTVERSION. That
 * plugin must pass the closed event to verionClosedCallBack, which creates the version or opens
 * the chosen version page and then writes an operation log. Both entry points cast the view's show
 * parameter to ListShowParameter, so the view must be opened as a list.
 */
package kd.pmc.pmpd.resourceplan;

import java.util.Map;
import java.util.Objects;

import kd.bd.mpdm.common.gantt.enums.GanttVersionServiceEnum;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.service.GanttVersionCreateService;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttDataUtils;
import kd.bd.mpdm.common.gantt.util.GanttLogUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @Description 编制计划界面的保存版本、查看版本和删除版本
 */
public class ResourcePlanVersionHelper {

    /**
     * Action ids that verionClosedCallBack compares against to tell which dialog closed; they must
     * stay equal to the ids registered in versionItemClick.
     */
    public static String CLOSE_SAVEVERSION="saveVersionColse";
    public static String CLOSE_SELECTVERSION="selectVersionColse";
    /**
     * Form ids of the version-create and version-select dialogs opened by versionItemClick.
     */
    public static String MPDM_VERSIONCREATE= "mpdm_versioncreate";
    public static String MPDM_VERSIONSELECT= "mpdm_versionselect";
    /**
     * 甘特图版本实体标识
     */
    public static final String MPDM_GANTT_VERSION = "mpdm_gantt_version";
    /**
     * 保存版本
     */
    public static String SAVEVERSION="saveversion";
    /**
     * 查看版本
     */
    public static String VIEWVERSION="viewversion";

    /**
     * 删除版本
     */
    public static String DELETEVERSION="deleteversion";



    /**
     * Dispatches on the toolbar item key. For a key that is none of the three actions,
     * validationPermission returns false and no branch matches, so nothing is shown.
     */
    public static void versionItemClick(IFormView formView,IFormPlugin plugin, String itemKey){
        // 先进行权限验证，如果没有该项操作权限，则不执行操作
        if (validationPermission(formView, itemKey)) {
            // A true result means permission is missing; the tip has already been shown, so the
            // action simply stops.
            return;
        }

        // One modal parameter is shared by the save and view branches; the delete branch builds
        // its own list parameter instead.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        ListShowParameter formShowParameter = (ListShowParameter) formView.getFormShowParameter();
        String billFormId = formShowParameter.getBillFormId();
        // Tells the dialog which bill form the versions belong to.
        showParameter.setCustomParam("entity", billFormId);

        if(SAVEVERSION.equals(itemKey)){
            // 保存版本
            GanttLogModel ganttLogModel = new GanttLogModel("pmpd_resourceplan", null, null, null);
            // The log model is built before validation so that a blocked save can still be logged
            // as a failure inside saveVersionValidation; on success this model is not saved.
            ganttLogModel.setBillFormId(billFormId);
            ganttLogModel.setNumber(SAVEVERSION);
            ganttLogModel.setName(ResManager.loadKDString("保存版本", "ResourcePlanWorkBenchPlugin_7",
                    "mmc-pmpd-formplugin", new Object[0]));
            //如果未设置版本存储字段或者没有数据，则不弹出窗口
            if (saveVersionValidation(formView, ganttLogModel)) {
                // saveVersionValidation returns true when the save is blocked, after it has
                // already notified the user and logged the failure.
                return;
            }
            showParameter.setCustomParam("type",GanttVersionServiceEnum.RESOURCEPLAN.getType());

            // Only the "pmpd_resourceplan_pre" form gets the onlyonetype flag; the view branch
            // applies the same rule.
            if(StringUtils.equals(billFormId, "pmpd_resourceplan_pre")){
                showParameter.setCustomParam("onlyonetype",Boolean.TRUE);
            }

            showParameter.setFormId(MPDM_VERSIONCREATE);
            // The dialog's return data reaches verionClosedCallBack under CLOSE_SAVEVERSION
            // through this callback.
            showParameter.setCloseCallBack(new CloseCallBack(plugin, CLOSE_SAVEVERSION));
            formView.showForm(showParameter);
        }else if(VIEWVERSION.equals(itemKey)){

            if(StringUtils.equals(billFormId, "pmpd_resourceplan_pre")){
                showParameter.setCustomParam("onlyonetype",Boolean.TRUE);
            }

            showParameter.setFormId(MPDM_VERSIONSELECT);

            showParameter.setCloseCallBack(new CloseCallBack(plugin, CLOSE_SELECTVERSION));
            formView.showForm(showParameter);
        }else if(DELETEVERSION.equals(itemKey)){
            // Lists only the gantt versions whose version type's org page number equals the
            // current bill form id. The custom params put the list into delete mode. No close
            // callback is set, so deletions are not logged here.
            ListShowParameter versionShow = ShowFormHelper.createShowListForm(MPDM_GANTT_VERSION, false, 0, false);
            versionShow.getListFilterParameter().setFilter(new QFilter("versiontype.orgpage.number", "=", billFormId));
            versionShow.setCustomParam("deleteVesion", "true");
            versionShow.setCustomParam("billFormTag", billFormId);
            formView.showForm(versionShow);
        }

    }

    /**
     * A null return data, for example from a cancelled dialog, does nothing. Any other action id
     * is ignored. The return data is cast unchecked to a Map.
     */
    public static void verionClosedCallBack(IFormView formView,ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData != null) {
            String type = GanttVersionServiceEnum.RESOURCEPLAN.getType();
            ListShowParameter formShowParameter = (ListShowParameter) formView.getFormShowParameter();
            String billFormId = formShowParameter.getBillFormId();
            if (StringUtils.equals(closedCallBackEvent.getActionId(), CLOSE_SAVEVERSION)) {
                // The new version must be created first because its number is written into the log
                // below.
                DynamicObject version = saveVersionData(formView, (Map<String, Object>) returnData, type);

                formView.showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "ResourcePlanWorkBenchPlugin_3", "mmc-pmpd-formplugin", new Object[0]));
                // 弹窗关闭保存版本，插入日志
                GanttLogModel ganttLogModel = new GanttLogModel(MPDM_GANTT_VERSION, version.getString("number"), null, null);
                ganttLogModel.setBillFormId(billFormId);
                ganttLogModel.setNumber(SAVEVERSION);
                ganttLogModel.setName(ResManager.loadKDString("保存版本", "ResourcePlanWorkBenchPlugin_7",
                        "mmc-pmpd-formplugin", new Object[0]));
                GanttLogUtils.saveLog(ganttLogModel);
            } else if (StringUtils.equals(closedCallBackEvent.getActionId(), CLOSE_SELECTVERSION)) {
                // Opens the selected version's page and returns its number for the log.
                String versionNumber = openVersionPage(formView, (Map<String, Object>) returnData);

                // 弹窗关闭查看版本，插入日志
                GanttLogModel ganttLogModel = new GanttLogModel(MPDM_GANTT_VERSION, versionNumber, null, null);
                ganttLogModel.setBillFormId(billFormId);
                ganttLogModel.setNumber(VIEWVERSION);
                ganttLogModel.setName(ResManager.loadKDString("查看版本", "ResourcePlanWorkBenchPlugin_8",
                        "mmc-pmpd-formplugin", new Object[0]));
                GanttLogUtils.saveLog(ganttLogModel);
            }

        }
    }

    /**
     * 校验当前用户是否有该版本操作的权限，无权限时提示并返回true
     */
    public static boolean validationPermission(IFormView formView, String itemKey) {
        // Returns true when the user lacks permission, which is the opposite of what the name
        // suggests. Each key is checked against its own permission item id on the gantt version
        // entity in the "pmpd" app for the current user. An unrecognised key is not checked and
        // returns false.
        if (SAVEVERSION.equals(itemKey)) {
            boolean hasPermiss = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "pmpd",
                    MPDM_GANTT_VERSION,"2EQZJ9O3M=KC");
            if(!hasPermiss){
                formView.showTipNotification(ResManager.loadKDString("无\"保存版本\"权限。",
                        "ResourcePlanWorkBenchPlugin_20", "mmc-pmpd-formplugin", new Object[0]));
                return true;
            }
        }else if(VIEWVERSION.equals(itemKey)){
            boolean hasPermiss = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "pmpd",
                    MPDM_GANTT_VERSION,"2EQZQNOXI6M0");
            if(!hasPermiss){
                formView.showTipNotification(ResManager.loadKDString("无\"查看版本\"权限。",
                        "ResourcePlanWorkBenchPlugin_21", "mmc-pmpd-formplugin", new Object[0]));
                return true;
            }
        }else if(DELETEVERSION.equals(itemKey)){
            boolean hasPermiss = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "pmpd",
                    MPDM_GANTT_VERSION,"2EQZXJXZNXTX");
            if(!hasPermiss){
                formView.showTipNotification(ResManager.loadKDString("无\"删除版本\"权限。",
                        "ResourcePlanWorkBenchPlugin_22", "mmc-pmpd-formplugin", new Object[0]));
                return true;
            }
        }

        return false;
    }

    /**
     * @Description 动态创建并显示版本列表页面
     */
    public static String openVersionPage(IFormView formView, Map<String, Object> returnData){
        // The dialog's map must carry "versionTypePage", "version" and "versionNumber". A missing
        // "version" or "versionNumber" fails on toString.
        String versionTypePage = (String) returnData.get("versionTypePage");
        // "versionTypePage" is the form id of the list to open; the chosen version id is passed to
        // it as "versionId".
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(versionTypePage, false, 0, false);
        String version = returnData.get("version").toString();
        String versionNumber = returnData.get("versionNumber").toString();
        showParameter.setCustomParam("versionId", version);
        formView.showForm(showParameter);
        return versionNumber;
    }


    /**
     * @Description 甘特图保存版本，插入版本数据
     */
    public static DynamicObject saveVersionData(IFormView formView,Map<String, Object> returnData,String type){
        // A new, empty gantt version record is filled from the dialog's map before the service
        // creates it, so setVersion must run before createVersion.
        DynamicObject version = BusinessDataServiceHelper.newDynamicObject(MPDM_GANTT_VERSION);
        GanttVersionCreateService.setVersion(returnData,version);
        // The service class comes from the enum for the given type, here always RESOURCEPLAN.
        // TypesContainer keeps one shared instance, created on first use.
        GanttVersionCreateService createService = (GanttVersionCreateService) TypesContainer.getOrRegisterSingletonInstance(GanttVersionServiceEnum.getService(type));
        createService.createVersion(version, formView);
        return version;
    }



    /**
     * 保存版本校验
     */
    public static boolean saveVersionValidation(IFormView formView, GanttLogModel ganttLogModel) {
        // Both checks read page-cache entries stored under the main data model type, so the gantt
        // data must have been loaded into the page cache first. Each failure shows a tip, sets
        // result "0" with the message as fail cause, saves the log, and returns true.
        String mainDataModelType = GanttDataUtils.getMainDataModelType(formView.getPageCache());
        String taskEntityVersionField = (String)GanttCacheUtils.getCacheBigObjectWithDataModel(formView.getPageCache(),
                mainDataModelType, "taskEntityVersionField");
        // 如果甘特图实体不存在版本字段，则不操作
        if(StringUtils.isEmpty(taskEntityVersionField)){
            String msg = ResManager.loadKDString("该数据源中未设置版本存储字段。","ResourcePlanWorkBenchPlugin_2", "mmc-pmpd-formplugin", new Object[0]);
            formView.showTipNotification(msg);
            ganttLogModel.setResult("0");
            ganttLogModel.setFailCause(msg);
            GanttLogUtils.saveLog(ganttLogModel);
            return true;
        }
        // 没有数据，不保存版本
        Object haveTaskEntity = GanttCacheUtils.getCacheBigObjectWithDataModel(formView.getPageCache(),
                mainDataModelType, "haveTaskEntity");
        // Only a null entry counts as no data; any cached value, even false, lets the save go
        // ahead.
        if(Objects.isNull(haveTaskEntity)){
            String msg = ResManager.loadKDString("当前查询无数据。","ResourcePlanWorkBenchPlugin_5", "mmc-pmpd-formplugin", new Object[0]);
            formView.showTipNotification(msg);
            ganttLogModel.setResult("0");
            ganttLogModel.setFailCause(msg);
            GanttLogUtils.saveLog(ganttLogModel);
            return true;
        }
        return false;
    }
}
