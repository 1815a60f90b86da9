package kd.pmc;

import org.junit.jupiter.api.BeforeEach;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Db;
import standin.Host;

/** Base of the tests that run the app's code on the stand-in: each test starts on an empty database. */
public abstract class StandInTest {

    @BeforeEach
    void resetStandIn() {
        Db.reset();
        FormView.clearShownLog();
    }

    /** Loads records as the runner does: {"user": id, "org": id, "records": {entity: [record, ...]}, "tables": {...}}. */
    protected static void load(String json) {
        Host.load(JSON.parseObject(json));
    }

    protected static DynamicObject record(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }
}
