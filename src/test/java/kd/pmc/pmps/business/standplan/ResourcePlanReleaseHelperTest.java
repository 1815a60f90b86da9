/*
 * Checks generateDifResult. It pairs each unpublished resource plan with the published plan of the
 * same billno and reports differences only on fields flagged isrelease in the FieldSetting_0000001
 * setting. The differences are grouped by entity under the unpublished plan's id. The run also
 * completes that setting, so each releasable field appears once with its display and entity names,
 * while existing flags are kept.
 */
package kd.pmc.pmps.business.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmc.StandInTest;
import kd.pmc.pmpd.common.model.ResourcePlanDifData;

class ResourcePlanReleaseHelperTest extends StandInTest {

    @Test
    @SuppressWarnings("unchecked")
    void comparesUnpublishedPlansWithThePublishedOnesOnTheReleasedFields() {
        load("""
            {"records": {
              "bd_customer": [{"id": 1, "number": "C1"}, {"id": 2, "number": "C2"}],
              "mpdm_workcenter": [{"id": 31}, {"id": 32}, {"id": 33}],
              "mpdm_workscope": [{"id": 41}, {"id": 42}],
              "pmpd_releasefieldsetting": [{"id": 1, "number": "FieldSetting_0000001", "entryentity": [
                {"field": "customer", "isrelease": true}, {"field": "estiapproachtime", "isrelease": true},
                {"field": "entry_repair", "isrelease": true}, {"field": "estideparttime", "isrelease": false}]}],
              "pmpd_resourceplan": [
                {"id": 11, "billno": "P1", "pulishstatus": "0", "customer": 1, "estiapproachtime": "2024-01-02",
                 "entry_repair": [{"sectionresource": 31, "workscopedetail": [41]}, {"sectionresource": 32}]},
                {"id": 21, "billno": "P1", "pulishstatus": "1", "customer": 2, "estiapproachtime": "2024-01-02",
                 "entry_repair": [{"sectionresource": 33, "workscopedetail": [41]}]},
                {"id": 12, "billno": "P2", "pulishstatus": "0", "customer": 1, "estideparttime": "2024-02-01",
                 "entry_repair": [{"sectionresource": 31, "workscopedetail": [41, 42]}]},
                {"id": 22, "billno": "P2", "pulishstatus": "1", "customer": 1, "estideparttime": "2024-03-01",
                 "entry_repair": [{"sectionresource": 31, "workscopedetail": [42, 41]}]},
                {"id": 13, "billno": "P3", "pulishstatus": "0", "customer": 2}]}}""");

        List<Map.Entry<Long, Map<String, List<ResourcePlanDifData>>>> difs =
                ResourcePlanReleaseHelper.generateDifResult(new ArrayList<>());

        // Only P1 differs on a released field. P2's departure time differs but is not released,
        // and its work-scope sets [41, 42] and [42, 41] count as equal. P3 has no published
        // counterpart and yields nothing.
        assertEquals(List.of(11L), difs.stream().map(Map.Entry::getKey).collect(Collectors.toList()));
        List<ResourcePlanDifData> all = difs.get(0).getValue().values().stream().flatMap(List::stream)
                .collect(Collectors.toList());
        // P1's head differs on customer. Repair row 1 differs on sectionresource (31 new, 33 old).
        // Row 2 exists only in the unpublished plan and shows up as an added entry with no field
        // name. The equal approach times produce nothing.
        assertEquals(Set.of("change customer ", "change sectionresource 1", "addentry null 2"), all.stream()
                .map(d -> d.getChangeType() + " " + d.getFieldName() + " " + d.getSeq()).collect(Collectors.toSet()));
        ResourcePlanDifData customer = difs.get(0).getValue().get("pmpd_resourceplan").get(0);
        // The new value is the unpublished plan's customer (1) and the old value the published
        // plan's (2), both as base-data objects.
        assertEquals(List.of("客户", 1L, 2L), List.of(customer.getDisplayName(),
                ((DynamicObject) customer.getNewValue()).getPkValue(), ((DynamicObject) customer.getOldValue()).getPkValue()));

        List<DynamicObject> rows = record("pmpd_releasefieldsetting", 1).getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> byField = rows.stream().collect(Collectors.toMap(r -> r.getString("field"), r -> r));
        // No field appears twice in the completed setting.
        assertEquals(rows.size(), byField.size());
        assertTrue(byField.get("customer").getBoolean("isrelease"));
        DynamicObject fixmodel = byField.get("fixmodel");
        // fixmodel was not in the setting before the run; it is added with its titles and
        // isrelease false.
        assertEquals(List.of("检修型号", "pmpd_resourceplan", "编制计划", false), List.of(fixmodel.getString("fieldname"),
                fixmodel.getString("entity"), fixmodel.getString("entityname"), fixmodel.getBoolean("isrelease")));
        assertTrue(byField.containsKey("entry_workhour"));
    }
}
