/*
 * Drives ResourcePlanVersionHelper as the gantt workbench list does. versionItemClick handles the
 * save, view and delete version items, and verionClosedCallBack finishes an action once its modal
 * form closes. page() builds a ListView whose page cache holds the data model type, version field,
 * a have-data flag and the filter of plans shown. Tests read opened forms and notifications from
 * FormView's shown log and outcomes from mpdm_gantt_log rows. Saving needs both calls in order:
 * the click opens the create form, and only the callback with a number and name writes the version
 * and the plan copies.
 */
package kd.pmc.pmpd.resourceplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.StandInTest;

class ResourcePlanVersionHelperTest extends StandInTest {
    /**
     * User 7 holds three version permission items on mpdm_gantt_version. Of the three plans, the
     * page filter shows RP-1 and RP-2; RP-1 is published and has two repair entries.
     */
    private static final String DATA = """
        {"user": 7, "records": {
          "standin_permission": [
            {"user": 7, "appid": "pmpd", "entity": "mpdm_gantt_version", "permitem": "2EQZJ9O3M=KC"},
            {"user": 7, "appid": "pmpd", "entity": "mpdm_gantt_version", "permitem": "2EQZQNOXI6M0"},
            {"user": 7, "appid": "pmpd", "entity": "mpdm_gantt_version", "permitem": "2EQZXJXZNXTX"}],
          "pmpd_resourceplan": [
            {"billno": "RP-1", "pulishstatus": "1", "entry_repair": [{"sectionstarttime": "2030-01-02"}, {"sectionstarttime": "2030-01-05"}]},
            {"billno": "RP-2", "pulishstatus": "0"},
            {"billno": "RP-3", "pulishstatus": "0"}]}}""";

    /**
     * A bare plug-in, handed to every click.
     */
    private final AbstractFormPlugin plugin = new AbstractFormPlugin();

    // The workbench list as the gantt module leaves it: its data model type, version field and the filter of the plans shown.
    private static ListView page(String billFormId, String versionField, boolean haveData) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        ListView view = new ListView("workbench", parameter);
        IPageCache cache = view.getPageCache();
        cache.put("mainDataModelType", "dm");
        cache.putBigObject("dmtaskEntityVersionField", versionField);
        // Without this flag the page counts as having no data, which makes the save stop with a
        // tip.
        if (haveData) {
            cache.putBigObject("dmhaveTaskEntity", Boolean.TRUE);
        }
        // The plan filter is stored under the entity number and limits the page to RP-1 and RP-2,
        // which keeps RP-3 out of any saved version.
        cache.putBigObject("dmentityVersionMap", Map.of("pmpd_resourceplan", "version"));
        cache.putBigObject("pmpd_resourceplan", new QFilter("billno", "in", List.of("RP-1", "RP-2")));
        return view;
    }

    /**
     * Returns the value of each shown-log entry for one action, in logging order.
     */
    private static List<Object> shown(String action) {
        return FormView.getShownLog().stream().filter(e -> action.equals(e.get("action"))).map(e -> e.get("value")).toList();
    }

    /**
     * Reads every gantt log row and joins its first n selected values with a vertical bar. n is
     * counted from the comma-separated field list, and a null value appears as the text null.
     */
    private static List<String> logs(String fields) {
        int n = fields.split(",").length;
        return QueryServiceHelper.query("mpdm_gantt_log", fields, null).stream().map(r -> IntStream.range(0, n)
                .mapToObj(i -> String.valueOf(r.get(i))).collect(Collectors.joining("|"))).toList();
    }

    @Test
    void savesAVersionThatClonesEveryPlanOfThePage() {
        load(DATA);
        ListView view = page("pmpd_resourceplan", "version", true);

        ResourcePlanVersionHelper.versionItemClick(view, plugin, "saveversion");
        // The click opens the create form as a modal whose close action is the one passed to the
        // callback below; the custom params name the entity and type.
        assertEquals(List.of(Map.of("formId", "mpdm_versioncreate", "showType", ShowType.Modal, "closeAction", "saveVersionColse",
                "customParams", Map.of("entity", "pmpd_resourceplan", "type", "resourceplan"))), shown("showForm"));

        // The callback data supplies the version number V1 and name first.
        ResourcePlanVersionHelper.verionClosedCallBack(view, new ClosedCallBackEvent(null, "saveVersionColse",
                new HashMap<>(Map.of("number", "V1", "name", "first"))));

        DynamicObject version = BusinessDataServiceHelper.loadSingle("mpdm_gantt_version", "id", new QFilter[0]);
        assertEquals("first", version.getString("name"));
        // Copies are found by the new version's id and sorted by billno.
        DynamicObject[] clones = BusinessDataServiceHelper.load("pmpd_resourceplan", "id",
                new QFilter("version", "=", version.getPkValue()).toArray(), "billno");
        assertEquals(2, clones.length);
        // Each copy's billno gets the version number in parentheses. RP-3, outside the page
        // filter, is not copied.
        assertEquals("RP-1(V1)", clones[0].getString("billno"));
        assertEquals("RP-2(V1)", clones[1].getString("billno"));
        // The copy gets pulishstatus 2 although RP-1 had 1, and keeps both repair entries.
        assertEquals("2", clones[0].getString("pulishstatus"));
        assertEquals(2, clones[0].getDynamicObjectCollection("entry_repair").size());
        // The plans themselves stay as they were.
        assertEquals(3, BusinessDataServiceHelper.load("pmpd_resourceplan", "id", new QFilter("version", "=", 0L).toArray()).length);
        assertEquals(List.of("保存成功。"), shown("showSuccessNotification"));
        // The single success log holds the business object, version number, item and result 1.
        assertEquals(List.of("mpdm_gantt_version|V1|saveversion|1"), logs("businessobj,billno,number,result"));
    }

    @Test
    void blocksTheSaveWithATipAndAFailureLogWhenThePageHasNoVersionFieldOrNoData() {
        load(DATA);
        // The first page has no version field and the second has no data flag; each click stops
        // before any form opens.
        ResourcePlanVersionHelper.versionItemClick(page("pmpd_resourceplan", null, true), plugin, "saveversion");
        ResourcePlanVersionHelper.versionItemClick(page("pmpd_resourceplan", "version", false), plugin, "saveversion");

        assertEquals(List.of("该数据源中未设置版本存储字段。", "当前查询无数据。"), shown("showTipNotification"));
        // Each refusal writes a log with result 0 and the tip's text as failure cause, in click
        // order.
        assertEquals(List.of("pmpd_resourceplan|saveversion|0|该数据源中未设置版本存储字段。",
                "pmpd_resourceplan|saveversion|0|当前查询无数据。"), logs("businessobj,number,result,failcause"));
        assertTrue(shown("showForm").isEmpty());
    }

    @Test
    void viewsAChosenVersionAndListsVersionsToDelete() {
        load(DATA);
        // The page's bill form is pmpd_resourceplan_pre, so the select form and the opened version
        // are keyed by it.
        ListView view = page("pmpd_resourceplan_pre", "version", true);

        ResourcePlanVersionHelper.versionItemClick(view, plugin, "viewversion");
        // Choosing version 99 in the select form opens the page's own form for that version.
        ResourcePlanVersionHelper.verionClosedCallBack(view, new ClosedCallBackEvent(null, "selectVersionColse",
                Map.of("versionTypePage", "pmpd_resourceplan_pre", "version", 99L, "versionNumber", "V9")));
        ResourcePlanVersionHelper.versionItemClick(view, plugin, "deleteversion");

        List<Object> forms = shown("showForm");
        assertEquals(Map.of("formId", "mpdm_versionselect", "showType", ShowType.Modal, "closeAction", "selectVersionColse",
                "customParams", Map.of("entity", "pmpd_resourceplan_pre", "onlyonetype", true)), forms.get(0));
        // The version id is passed on as the string 99.
        assertEquals(Map.of("pmpd_resourceplan_pre", Map.of("versionId", "99")), billFormAndParams(forms.get(1)));
        assertEquals(Map.of("mpdm_gantt_version", Map.of("deleteVesion", "true", "billFormTag", "pmpd_resourceplan_pre")),
                billFormAndParams(forms.get(2)));
        // The delete list is filtered through versiontype.orgpage.number.
        assertTrue(((Map<?, ?>) forms.get(2)).get("filter").toString().contains("versiontype.orgpage.number"));
        // Only the view writes a log row here; opening the delete list adds none.
        assertEquals(List.of("mpdm_gantt_version|V9|viewversion|1"), logs("businessobj,billno,number,result"));
    }

    /**
     * Reduces a shown form to its billFormId mapped to its custom params, for a compact
     * comparison.
     */
    private static Map<Object, Object> billFormAndParams(Object shownForm) {
        Map<?, ?> form = (Map<?, ?>) shownForm;
        return Map.of(form.get("billFormId"), form.get("customParams"));
    }

    @Test
    void aMissingPermissionShowsItsTipAndOpensNothing() {
        // The only permission row belongs to user 8, so the logged-in user 7 has none of the three
        // items.
        load("""
            {"user": 7, "records": {"standin_permission": [
              {"user": 8, "appid": "pmpd", "entity": "mpdm_gantt_version", "permitem": "2EQZJ9O3M=KC"}]}}""");
        ListView view = page("pmpd_resourceplan", "version", true);
        for (String item : List.of("saveversion", "viewversion", "deleteversion")) {
            ResourcePlanVersionHelper.versionItemClick(view, plugin, item);
        }

        // Each item shows its own missing-permission tip, in click order, and no click reaches a
        // form.
        assertEquals(List.of("无\"保存版本\"权限。", "无\"查看版本\"权限。", "无\"删除版本\"权限。"), shown("showTipNotification"));
        assertTrue(shown("showForm").isEmpty());
    }
}
