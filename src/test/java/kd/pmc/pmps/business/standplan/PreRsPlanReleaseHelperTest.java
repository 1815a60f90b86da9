/*
 * Checks the metadata bundle buildFieldMap assembles for comparing resource plans. For each entity
 * (the head plus the entry_repair, entry_workhour and entry_report_workhour entries) it lists
 * select expressions, each aliased as f plus the property name. Alongside these come the
 * alias-to-expression mapping, alias lists grouped by value kind, base-data target entities, entry
 * titles and alias titles. For pmpd_project the fieldMap is empty.
 */
package kd.pmc.pmps.business.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.pmc.StandInTest;

class PreRsPlanReleaseHelperTest extends StandInTest {

    @Test
    @SuppressWarnings("unchecked")
    void fieldMapOfTheResourcePlan() {
        Map<String, Object> map = PreRsPlanReleaseHelper.buildFieldMap("pmpd_resourceplan");

        Map<String, List<String>> fields = (Map<String, List<String>>) map.get("fieldMap");
        assertEquals(Set.of("pmpd_resourceplan", "entry_repair", "entry_workhour", "entry_report_workhour"), fields.keySet());
        List<String> head = fields.get("pmpd_resourceplan");
        // Base-data properties appear as customer.name or fixmodel.number, while plain fields such
        // as estiapproachtime are selected directly; entry fields keep their entry prefix.
        assertTrue(head.containsAll(List.of("customer.name as fcustomerid", "fixmodel.number as ffixmodel",
                "workcenter.number as fworkcenter", "estiapproachtime as festiapproachtime")));
        // None of billno, version, pulishstatus, estimatebill or nosetotail begins a head
        // expression; the \W makes the pattern match whole property names only.
        assertFalse(head.stream().anyMatch(s -> s.matches("(billno|version|pulishstatus|estimatebill|nosetotail)\\W.*")));
        assertTrue(fields.get("entry_repair").contains("entry_repair.sectionresource.name as fsectionresource"));

        Map<String, String> mapping = (Map<String, String>) map.get("fieldMapping");
        // fieldMapping inverts the aliases: each alias maps back to the expression that precedes
        // its "as", entry prefix included.
        assertEquals(List.of("fixmodel.number", "entry_repair.sectionresource.name", "entry_workhour.summary_date"),
                List.of(mapping.get("ffixmodel"), mapping.get("fsectionresource"), mapping.get("fsummary_date")));
        assertTrue(((List<String>) map.get("qtyFields")).containsAll(List.of("fworkrepaircycle", "fsummary_workhour")));
        assertTrue(((List<String>) map.get("dateFields")).containsAll(List.of("festiapproachtime", "freport_date")));
        assertTrue(((List<String>) map.get("boolFields")).containsAll(List.of("fisnosetotail", "fmianworkcenter")));
        assertTrue(((List<String>) map.get("basedataFields")).containsAll(List.of("fcustomerid", "fsectionresource")));
        assertEquals("bd_customer", ((Map<String, String>) map.get("basedataEntity")).get("fcustomerid"));
        assertEquals("检修工序", ((Map<String, String>) map.get("entryNameMap")).get("entry_repair"));
        assertTrue(((Map<String, List<Map<String, String>>>) map.get("selectMap")).get("pmpd_resourceplan")
                .contains(Map.of("fcustomerid", "客户")));

        assertTrue(((Map<?, ?>) PreRsPlanReleaseHelper.buildFieldMap("pmpd_project").get("fieldMap")).isEmpty());
    }
}
