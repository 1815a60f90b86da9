// Stand-in for the platform's code rules: numbers <ENTITY>-000001, ... from a per-entity counter (entity standin_coderule).
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {
    public static String getNumber(String entity, DynamicObject bill, String orgId) {
        return getBatchNumber(entity, bill, orgId, 1)[0];
    }

    public static String[] getBatchNumber(String entity, DynamicObject sample, String orgId, int count) {
        // The format is fixed, and sample and orgId are ignored; the platform numbers bills by the
        // code rule configured for the entity.
        DynamicObject[] counters = BusinessDataServiceHelper.load("standin_coderule", "entity,lastnumber",
                new QFilter("entity", "=", entity).toArray());
        DynamicObject counter = counters.length > 0 ? counters[0] : BusinessDataServiceHelper.newDynamicObject("standin_coderule");
        int last = counter.getInt("lastnumber");
        counter.set("entity", entity);
        counter.set("lastnumber", last + count);
        SaveServiceHelper.save(new DynamicObject[]{counter});
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = String.format("%s-%06d", entity.toUpperCase(), last + i + 1);
        }
        return numbers;
    }
}
