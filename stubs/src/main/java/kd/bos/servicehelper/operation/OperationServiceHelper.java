// Stand-in for the platform's operation service: save (a bill without number gets one from its code rule), submit (status B) and audit (status C, auditor, date), as the metadata lists them.
package kd.bos.servicehelper.operation;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import standin.Meta;
import standin.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] records,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        if (!Meta.get(entity).getOperations().containsKey(operationKey)) {
            result.setSuccess(false);
            result.setMessage("No operation " + operationKey + " on " + entity);
            return result;
        }
        // The option is never read and no validator or operation plugin runs, unlike the platform,
        // where these can reject records and leave them unsaved.
        for (DynamicObject record : records) {
            if ("submit".equals(operationKey)) {
                record.set("billstatus", "B");
            } else if ("audit".equals(operationKey)) {
                record.set("billstatus", "C");
                record.set("auditor", RequestContext.get().getCurrUserId());
                record.set("auditdate", new Date());
            } else if ("save".equals(operationKey) && record.getDynamicObjectType().getProperties().containsKey("billno")
                    && StringUtils.isBlank(record.getString("billno"))) {
                record.set("billno", CodeRuleServiceHelper.getNumber(entity, record, null));
            }
        }
        Store.save(records);
        for (DynamicObject record : records) {
            result.getSuccessPkIds().add(record.getPkValue());
        }
        result.setSuccess(true);
        return result;
    }
}
