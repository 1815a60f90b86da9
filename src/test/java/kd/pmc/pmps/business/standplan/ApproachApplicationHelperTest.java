/*
 * Checks how ApproachApplicationHelper finds approach-application entries that duplicate a given
 * one. The config record pmpd_appdistinctconf supplies a date window and, for each org group, the
 * columns that must match. getSameDataPks returns the ids of the matching entries, leaving out the
 * excluded ones, and queryDistinctData reads those entries back as rows for billno and entryid.
 * Clearing the config's end date then widens the window.
 */
package kd.pmc.pmps.business.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.StandInTest;

class ApproachApplicationHelperTest extends StandInTest {

    @Test
    void findsOtherEntriesMatchingEveryConfiguredFieldInRangeAndOrgs() {
        load("""
            {"records": {
              "bos_org": [{"id": 1}, {"id": 2}, {"id": 3}],
              "bd_customer": [{"id": 1}, {"id": 2}],
              "mpdm_equipment": [{"id": 1}, {"id": 2}],
              "pmpd_appdistinctconf": [{"id": 9, "startdate": "2024-03-01", "enddate": "2024-03-31", "entryentity": [
                {"orgs": [1, 2], "selectfields": "fcustomerid,fequipmentid,fmodelid"},
                {"orgs": [3], "selectfields": "ffixlevel"}]}],
              "pmpd_approachapplication": [
                {"id": 50, "billno": "A50", "org": 1, "customer": 1, "entryentity": [
                  {"id": 501, "equipment": 1, "fixlevel": "C1", "starttime": "2024-03-10"}]},
                {"id": 51, "billno": "A51", "org": 2, "customer": 1, "entryentity": [
                  {"id": 511, "equipment": 1, "fixlevel": "C2", "starttime": "2024-03-12"},
                  {"id": 512, "equipment": 2, "fixlevel": "C2", "starttime": "2024-03-12"}]},
                {"id": 52, "billno": "A52", "org": 3, "customer": 1, "entryentity": [
                  {"id": 521, "equipment": 2, "fixlevel": "C1", "starttime": "2024-03-06"},
                  {"id": 522, "equipment": 1, "fixlevel": "C2", "starttime": "2024-03-06"}]},
                {"id": 53, "billno": "A53", "org": 1, "customer": 1, "entryentity": [
                  {"id": 531, "equipment": 1, "starttime": "2024-02-20"},
                  {"id": 532, "equipment": 1, "starttime": "2024-04-02"}]},
                {"id": 54, "billno": "A54", "org": 1, "customer": 2, "entryentity": [
                  {"id": 541, "equipment": 1, "starttime": "2024-03-07"}]}
              ]}}""");
        DynamicObject conf = ApproachApplicationHelper.getDistinctConf();
        // The aliases equal the selectfields names (fcustomerid, fequipmentid, ffixlevel), so the
        // item's values line up with the configured columns; fmodelid is not selected, yet entry
        // 511 still matches the row that lists it.
        DynamicObject item = QueryServiceHelper.queryOne("pmpd_approachapplication",
                "customer fcustomerid,entryentity.equipment fequipmentid,entryentity.fixlevel ffixlevel",
                new QFilter("entryentity.id", "=", 501L).toArray());

        Set<Object> same = ApproachApplicationHelper.getSameDataPks(conf, item, Set.of(501L));

        // 511 (org 2, same customer and equipment) meets the first config row; 521 (org 3) needs
        // only fix level C1 and meets the second although its equipment differs. 512 and 522
        // differ on a compared column, 531 (20 Feb) and 532 (2 Apr) lie outside March, 541 has
        // customer 2, and 501 is excluded by the caller.
        assertEquals(Set.of(511L, 521L), same);
        List<Object> rows = new ArrayList<>();
        try (DataSet ds = ApproachApplicationHelper.queryDistinctData(same)) {
            for (Row row : ds) {
                rows.add(row.getString("billno") + row.getLong("entryid"));
            }
        }
        // The expected order puts 521 (start 6 March) ahead of 511 (start 12 March).
        assertEquals(List.of("A52521", "A51511"), rows);
        conf.set("enddate", null);
        // With no end date, 532 (2 April) now qualifies, while 531 (20 February) still falls
        // before the start date.
        assertEquals(Set.of(511L, 521L, 532L), ApproachApplicationHelper.getSameDataPks(conf, item, Set.of(501L)));
    }
}
