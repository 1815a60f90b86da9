// Stand-in for the platform's operation service: save, submit (status B) and audit (status C, auditor, date), as the metadata lists them.
package kd.bos.servicehelper.operation;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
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
        for (DynamicObject record : records) {
            if ("submit".equals(operationKey)) {
                record.set("billstatus", "B");
            } else if ("audit".equals(operationKey)) {
                record.set("billstatus", "C");
                record.set("auditor", RequestContext.get().getCurrUserId());
                record.set("auditdate", new Date());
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
