/*
 * Clears the status of operation records linked to approval bills named in a business event. The
 * event's string keys are parsed into approval ids. The approvals are queried for entry rows whose
 * source bill type is "pmps_bismanage", and the source bill numbers are collected. Matching
 * records whose selfstatus is not "0" are loaded, set to "0" and saved in one batch.
 */
package kd.pmc.pmpd.business.event;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class ApprovalDeleteSynchBusiManagEvent implements IEventServicePlugin {
    @Override
    public Object handleEvent(KDBizEvent evt) {
        EntityEvent entityEvent = (EntityEvent) evt;
        // Business keys arrive as strings and are parsed to longs, so a non-numeric key makes
        // parseLong throw before any query runs.
        List<Long> pkIds = entityEvent.getBusinesskeys().stream().map(Long::parseLong)
                .collect(Collectors.toList());
        QFilter qf = new QFilter("id", "in", pkIds).and("entryentity1.sourcebilltype", "=", "pmps_bismanage");
        DynamicObjectCollection approvals = QueryServiceHelper.query("pmpd_approval",
                "entryentity1.sourcebill as sourcebill", new QFilter[]{qf});

        // A set is used because several entry rows can point to the same source bill, and each
        // bill number should be loaded only once.
        Set<String> busiMangsBills = new HashSet<>(2);
        if (CollectionUtils.isNotEmpty(approvals)) {
            approvals.forEach(t -> busiMangsBills.add(t.getString("sourcebill")));
        }

        if (busiMangsBills.size() > 0) {
            //运营对象
            DynamicObject[] busiMangObjs = BusinessDataServiceHelper.load("pmps_bismanage",
                    "id,selfstatus", new QFilter[]{new QFilter("billno", "in", busiMangsBills).and("selfstatus", "!=", "0")});
            if (busiMangObjs != null && busiMangObjs.length > 0) {
                for (DynamicObject busiMangObj : busiMangObjs) {
                    busiMangObj.set("selfstatus", "0");
                }
                SaveServiceHelper.save(busiMangObjs);
            }
        }
        return null;
    }
}
