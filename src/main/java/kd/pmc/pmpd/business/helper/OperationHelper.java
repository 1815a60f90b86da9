/*
 * Helpers for form operations: showing a busy tip around work, reporting an operation's outcome,
 * merging results and building error entries. The outcome text comes from the operation's metadata
 * map, looked up by entity number and operation key. Localised values are read for the current
 * language. When the map or the value is missing, the lookup falls back to an empty string. The
 * error builders copy the bill's key, row index, entity index and entity type name into a
 * ValidationErrorInfo at Error level.
 */
package kd.pmc.pmpd.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;

import org.apache.commons.collections4.MapUtils;

/**
 * @description: 单据操作帮助类
 * <br>
 */
public final class OperationHelper {

    /**
     * @param formView 视图控制器
     * @param runnable 业务逻辑
     * @description <br>
     * 单据操作执行业务逻辑，并展示正在执行
     */
    public static void executeOperateWithBusyTip(IFormView formView, Runnable runnable){
        try {
            // The loading tip is shown before the work starts, so the user sees it for the whole
            // run.
            formView.showLoading(new LocaleString(ResManager.loadKDString("正在执行...", "OperationHelper_0", "mmc-pmpd-business", new Object[]{})));
            runnable.run();
        } finally {
            // Hiding in finally clears the tip even when the runnable throws, and the exception
            // still propagates to the caller.
            formView.hideLoading();
        }
    }

    /**
     * @param formView        视图控制器
     * @param operationResult 返回结果
     * @param entityNumber    单据标识
     * @param operationKey    操作key
     * @description <br>
     * 根据单据标识和操作key展示操作结果
     */
    public static void showOperationResult(IFormView formView, OperationResult operationResult, String entityNumber, String operationKey) {
        Map<String, Object> operationMap = getOperationMap(entityNumber, operationKey);
        // A toast is shown only when the result succeeded, carries no error or validation info and
        // has a blank message. Any other case opens the full result dialog.
        if (operationResult.isSuccess() && operationResult.getAllErrorOrValidateInfo().isEmpty() && StringUtils.isBlank(operationResult.getMessage())) {
            String operationSuccessMsg = getOperationSuccessMsg(operationMap);
            if (StringUtils.isBlank(operationSuccessMsg)) {
                // With no configured success text, the operation name is put into "%s成功。". If the
                // metadata has no name, the text starts with an empty string.
                formView.showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "OperationHelper_1", "mmc-pmpd-business", new Object[]{}), getOperationName(operationMap)));
            } else {
                formView.showSuccessNotification(operationSuccessMsg);
            }
        } else {
            formView.showOperationResult(operationResult, getOperationName(operationMap));
        }
    }

    private static Map<String, Object> getOperationMap(String entityNumber, String operationKey) {
        return EntityMetadataCache.getDataEntityOperate(entityNumber, operationKey);
    }

    private static String getOperationSuccessMsg(Map<String, Object> operationMap) {
       return getOperationLocaleValue("successMsg", operationMap);
    }

    public static String getOperationName(Map<String, Object> operationMap) {
        return getOperationLocaleValue("name", operationMap);
    }

    /**
     * Returns "" when the map is empty, when the key's value is not a map, or when there is no
     * entry for the current language.
     */
    private static String getOperationLocaleValue(String key, Map<String, Object> operationMap) {
        if (MapUtils.isEmpty(operationMap)) {
            return "";
        }
        Object value = operationMap.get(key);
        if (value instanceof Map) {
            Map<String,String> valueByLang = (Map<String,String>) value;
            // The current language's toString() is the key into the per-language map, so a value
            // stored under any other language key is not found.
            return valueByLang.getOrDefault(Lang.get().toString(),"");
        }
        return "";
    }

    /**
     * @param targetResult
     * @param sourceResult
     * @description <br>
     * 合并操作结果
     */
    public static void mergeOperationResultError(OperationResult targetResult, OperationResult sourceResult) {
        // 操作结果上的成功主键需要全部清空
        targetResult.getSuccessPkIds().clear();
        // Source errors are appended to the list returned by the target. Validation errors are
        // then re-added through the target's validate result under each error's own validator key.
        List<OperateErrorInfo> allErrorInfo = targetResult.getAllErrorInfo();
        allErrorInfo.addAll(sourceResult.getAllErrorInfo());
        List<ValidateResult> validateErrors = sourceResult.getValidateResult().getValidateErrors();
        for (ValidateResult validateError : validateErrors) {
            targetResult.getValidateResult().addValidateError(validateError.getValidatorKey(), validateError);
        }
    }

    /**
     * @param extendedDataEntity 数据包
     * @param errorMsg           错误消息
     * @return
     * @description <br>
     * 构建单据级错误信息
     */
    public static OperateErrorInfo buildSingleErrorInfo(ExtendedDataEntity extendedDataEntity, String errorMsg) {
        // A bill-level error passes a null title and keeps the message exactly as given.
        ValidationErrorInfo errorInfo = getValidationErrorInfo(extendedDataEntity, null);
        errorInfo.setMessage(errorMsg);
        return errorInfo;
    }

    /**
     * @param extendedDataEntity 数据包
     * @param errorMsg           错误消息
     * @return
     * @description <br>
     * 构建非单据级错误信息
     */
    public static OperateErrorInfo buildMultiErrorInfo(ExtendedDataEntity extendedDataEntity, String title, String errorMsg) {
        ValidationErrorInfo errorInfo = getValidationErrorInfo(extendedDataEntity, title);
        // The bill number is put before the message. For example, bill "B001" with "qty missing"
        // gives "B001：  qty missing".
        errorInfo.setMessage(String.format("%1$s：  %2$s", extendedDataEntity.getBillNo(), errorMsg));
        return errorInfo;
    }

    private static ValidationErrorInfo getValidationErrorInfo(ExtendedDataEntity extendedDataEntity, String title) {
        ValidationErrorInfo errorInfo = new ValidationErrorInfo();
        errorInfo.setPkValue(extendedDataEntity.getBillPkId());
        errorInfo.setRowIndex(extendedDataEntity.getRowIndex());
        errorInfo.setDataEntityIndex(extendedDataEntity.getDataEntityIndex());
        // The error code is set to the name of the data entity's type.
        errorInfo.setErrorCode(extendedDataEntity.getDataEntity().getDataEntityType().getName());
        errorInfo.setLevel(ErrorLevel.Error);
        errorInfo.setTitle(title);
        return errorInfo;
    }
}
