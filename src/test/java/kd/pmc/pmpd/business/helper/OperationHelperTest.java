/*
 * Tests OperationHelper's display and result helpers against a view whose shown messages are
 * logged. Each log entry reads as an action name and its value, so the expected lists spell out
 * what the user would see and in which order.
 */
package kd.pmc.pmpd.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.StandInTest;

class OperationHelperTest extends StandInTest {

    private final FormView view = new FormView("bill1", new FormShowParameter());

    /**
     * Turns the view's log into "action value" strings, e.g. "showLoading 正在执行...".
     */
    private static List<Object> shown() {
        return FormView.getShownLog().stream().map(m -> m.get("action") + " " + m.get("value")).collect(Collectors.toList());
    }

    private static OperationResult result(boolean success, String message) {
        OperationResult r = new OperationResult();
        r.setSuccess(success);
        r.setMessage(message);
        return r;
    }

    @Test
    void busyTipAroundTheRunnableThenSuccessNotificationFromTheOperation() {
        // The runnable runs between showLoading and hideLoading, so the success notification lands
        // in the middle.
        OperationHelper.executeOperateWithBusyTip(view, () -> OperationHelper.showOperationResult(view, result(true, null),
                "pmpd_smlarprojrecs", "save"));
        assertEquals(List.of("showLoading 正在执行...", "showSuccessNotification 保存成功。", "hideLoading null"), shown());

        FormView.clearShownLog();
        // An exception from the runnable still reaches the caller, and hideLoading is still logged
        // right after showLoading.
        assertThrows(IllegalStateException.class, () -> OperationHelper.executeOperateWithBusyTip(view, () -> {
            throw new IllegalStateException();
        }));
        assertEquals("hideLoading null", shown().get(1));
    }

    @Test
    void configuredSuccessMessageOrTheFullResult() {
        // Successful results with an empty or null message get a short success notification for
        // the operation, while the one with a message gets the full result dialog titled by the
        // operation.
        OperationHelper.showOperationResult(view, result(true, ""), "pmpd_smlarprojrecs", "submit");
        OperationHelper.showOperationResult(view, result(true, "2 条已跳过"), "pmpd_smlarprojrecs", "audit");
        OperationResult failed = result(false, null);
        // A failed result, and a successful one carrying a validation error, both get the full
        // dialog rather than a notification.
        OperationHelper.showOperationResult(view, failed, "pmpd_smlarprojrecs", "save");
        OperationResult warned = result(true, null);
        ValidateResult validate = new ValidateResult();
        validate.getAllErrorInfo().add(new ValidationErrorInfo());
        warned.getValidateResult().addValidateError("v1", validate);
        OperationHelper.showOperationResult(view, warned, "pmpd_smlarprojrecs", "save");

        assertEquals(List.of("showSuccessNotification 提交成功",
                "showOperationResult {title=审核, success=true, message=2 条已跳过}",
                "showOperationResult {title=保存, success=false, message=null}",
                "showOperationResult {title=保存, success=true, message=null}"), shown());
    }

    @Test
    void mergeClearsSuccessPksAndTakesTheSourceErrors() {
        OperationResult target = result(true, null);
        target.getSuccessPkIds().add(1L);
        OperateErrorInfo own = new OperateErrorInfo();
        target.getAllErrorInfo().add(own);
        OperationResult source = result(false, null);
        OperateErrorInfo other = new OperateErrorInfo();
        source.getAllErrorInfo().add(other);
        ValidateResult validate = new ValidateResult();
        source.getValidateResult().addValidateError("mustinput", validate);

        // Merging empties the target's success pk ids, appends the source errors after the
        // target's own, and copies the validate errors with their validator key.
        OperationHelper.mergeOperationResultError(target, source);

        assertTrue(target.getSuccessPkIds().isEmpty());
        assertEquals(List.of(own, other), target.getAllErrorInfo());
        assertEquals(List.of(validate), target.getValidateResult().getValidateErrors());
        assertEquals("mustinput", target.getValidateResult().getValidateErrors().get(0).getValidatorKey());
    }

    @Test
    void errorInfosOfABillAndOfItsRows() {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("pmpd_resourceplan");
        plan.set("id", 5L);
        plan.set("billno", "X001");
        // The entity index 1 and row index 2 come back as getDataEntityIndex and getRowIndex on
        // the built error.
        ExtendedDataEntity data = new ExtendedDataEntity(plan, 1, 2);

        ValidationErrorInfo multi = (ValidationErrorInfo) OperationHelper.buildMultiErrorInfo(data, "检查", "缺少字段");
        // The bill number prefixes the message with a full-width colon and two spaces. The pk, the
        // entity name as error code, the Error level and the title are filled from the data and
        // arguments.
        assertEquals("X001：  缺少字段", multi.getMessage());
        assertEquals(List.of(5L, 2, 1, "pmpd_resourceplan", ErrorLevel.Error, "检查"), List.of(multi.getPkValue(),
                multi.getRowIndex(), multi.getDataEntityIndex(), multi.getErrorCode(), multi.getLevel(), multi.getTitle()));

        // The single variant keeps just the message and sets no title.
        OperateErrorInfo single = OperationHelper.buildSingleErrorInfo(data, "缺少字段");
        assertEquals("缺少字段", single.getMessage());
        assertNull(single.getTitle());
    }
}
