// Stand-in for the platform's save service, on the stand-in database.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] records) {
        Store.save(records);
        return records;
    }

    public static void update(DynamicObject... records) {
        Store.save(records);
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] records, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, records, option);
    }
}
