// Stand-in for the platform's form view interface.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    <T> T getControl(String key);

    IDataModel getModel();

    void updateView(String key);

    IPageCache getPageCache();

    String getPageId();

    FormShowParameter getFormShowParameter();

    void showForm(FormShowParameter parameter);

    void showSuccessNotification(String text);

    void showTipNotification(String text);

    void showLoading(LocaleString text);

    void hideLoading();

    void showOperationResult(OperationResult result, String title);

    void invokeOperation(String operationKey);

    void setVisible(Boolean visible, String... keys);

    void updateControlMetadata(String key, Map<String, Object> meta);
}
