// Stand-in for the platform's form view: keeps page cache, model and controls, and logs what it shows.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;

public class FormView implements IFormView {
    /**
     * Every view appends to this one static list instead of acting on a client as the platform's
     * view does, so entries from earlier views stay until clearShownLog is called.
     */
    private static final List<Map<String, Object>> SHOWN = new ArrayList<>();
    private final String pageId;
    private final FormShowParameter formShowParameter;
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Object> controls = new HashMap<>();
    private IDataModel model;

    public FormView(String pageId, FormShowParameter formShowParameter) {
        this.pageId = pageId;
        this.formShowParameter = formShowParameter;
        formShowParameter.setPageId(pageId);
        SessionManager.getCurrent().addView(this);
    }

    public static List<Map<String, Object>> getShownLog() {
        return SHOWN;
    }

    public static void clearShownLog() {
        SHOWN.clear();
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void addControl(String key, Object control) {
        controls.put(key, control);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void updateView(String key) {
        log("updateView", key);
    }

    /**
     * Opens nothing, unlike the platform's view; it only records the form id, show type, a copy of
     * the custom params and the close action id, and for a list also the bill form id and
     * serialized filter.
     */
    @Override
    public void showForm(FormShowParameter p) {
        Map<String, Object> shown = map("formId", p.getFormId(), "showType", p.getOpenStyle().getShowType(),
                "customParams", new LinkedHashMap<>(p.getCustomParams()),
                "closeAction", p.getCloseCallBack() == null ? null : p.getCloseCallBack().getActionId());
        if (p instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) p;
            shown.put("billFormId", lp.getBillFormId());
            shown.put("filter", lp.getListFilterParameter().getFilter() == null ? null
                    : lp.getListFilterParameter().getFilter().toSerializedString());
        }
        log("showForm", shown);
    }

    @Override
    public void showSuccessNotification(String text) {
        log("showSuccessNotification", text);
    }

    @Override
    public void showTipNotification(String text) {
        log("showTipNotification", text);
    }

    @Override
    public void showLoading(LocaleString text) {
        log("showLoading", text == null ? null : text.getLocaleValue());
    }

    @Override
    public void hideLoading() {
        log("hideLoading", null);
    }

    @Override
    public void showOperationResult(OperationResult result, String title) {
        log("showOperationResult", map("title", title, "success", result.isSuccess(), "message", result.getMessage()));
    }

    @Override
    public void invokeOperation(String operationKey) {
        log("invokeOperation", operationKey);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        log("setVisible", map("visible", visible, "keys", Arrays.asList(keys)));
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) {
        log("updateControlMetadata", map("key", key, "meta", meta));
    }

    private void log(String action, Object value) {
        SHOWN.add(map("page", pageId, "action", action, "value", value));
    }

    // A map of key/value pairs that allows null values.
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
