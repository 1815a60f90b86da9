/*
 * Checks the shared clue-form logic that ties a business project field to a business WBS field. A
 * pmps_clue form is built with both basedata controls, and the helper's listener is registered on
 * the plugin. Tests then either fire the picker event through a control and run the WBS query with
 * the filters it received, or set model values directly and call the property-change handler. WBS
 * 12 to 16 each differ from WBS 11 in one field, so each id in a result shows which condition the
 * filter applies.
 */
package kd.pmc.pmps.business.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DynamicDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.StandInTest;

class BusinessProjectEditCommualLogicHelperTest extends StandInTest {

    /** The form plug-in of a bill with the two fields, as the caller writes it. */
    static class Plugin extends AbstractFormPlugin implements BeforeF7SelectListener {
        @Override
        public void beforeF7Select(BeforeF7SelectEvent e) {
            // Delegates with the plugin itself as the first argument, the way the form's own
            // plugin would.
            BusinessProjectEditCommualLogicHelper.beforeF7Select(this, e);
        }
    }

    private final Plugin plugin = new Plugin();
    /**
     * Set in openForm before each test; the view holds this same model.
     */
    private IDataModel model;

    @BeforeEach
    void openForm() {
        // WBS 11 is the only one that is business, audited (status C), enabled and under project
        // 1; 12 to 16 each break exactly one of those.
        load("""
            {"records": {
              "pmpd_project": [{"id": 1, "isbusiproj": true}, {"id": 2, "frombusiproj": true}, {"id": 3}],
              "pmpd_wbs": [
                {"id": 11, "isbusiwbs": true, "status": "C", "enable": true, "projectnum": 1},
                {"id": 12, "isbusiwbs": true, "status": "C", "enable": true, "projectnum": 2},
                {"id": 13, "isbusiwbs": false, "status": "C", "enable": true, "projectnum": 1},
                {"id": 14, "isbusiwbs": true, "status": "B", "enable": true, "projectnum": 1},
                {"id": 15, "isbusiwbs": true, "status": "C", "enable": false, "projectnum": 1},
                {"id": 16, "isbusiwbs": true, "status": "C", "enable": true, "projectnum": 3}]}}""");
        FormView view = new FormView("clue1", new FormShowParameter());
        // The model wraps a fresh, unsaved pmps_clue object, so both fields start empty.
        model = new DynamicDataModel(BusinessDataServiceHelper.newDynamicObject("pmps_clue"));
        view.setModel(model);
        view.addControl("busiproj", new BasedataEdit());
        view.addControl("busiwbs", new BasedataEdit());
        plugin.setView(view);
        // Comes after the controls and the view are in place; pick expects the controls' picker
        // event to reach the plugin.
        BusinessProjectEditCommualLogicHelper.registerListener(plugin, new EventObject(view));
    }

    /** Opens the picker of the field through its control and returns the ids the picker lists. */
    private List<Long> pick(String field, BeforeF7SelectEvent e) {
        ((BasedataEdit) plugin.getView().getControl(field)).fireBeforeF7Select(e);
        // Applies only the filters the listener added, ordered by id, so the list shows what the
        // picker would offer.
        return QueryServiceHelper.query("pmpd_wbs", "id", e.getCustomQFilters().toArray(new QFilter[0]), "id").stream()
                .map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    private static BeforeF7SelectEvent event(String field) {
        // A fresh FormShowParameter per event, so custom params written by one pick never show up
        // in the next.
        return new BeforeF7SelectEvent(MetadataServiceHelper.getDataEntityType("pmps_clue").getProperties().get(field),
                new FormShowParameter());
    }

    @Test
    void wbsPickerListsAuditedEnabledBusinessWbsOfTheChosenProject() {
        model.setValue("busiproj", 1L);
        BeforeF7SelectEvent e = event("busiwbs");
        // With project 1 chosen, only WBS 11 passes.
        assertEquals(List.of(11L), pick("busiwbs", e));
        // Besides the filter, the picker parameters get formTask and a display_filter holding the
        // serialized form of the first custom filter.
        assertEquals(true, e.getFormShowParameter().getCustomParams().get("formTask"));
        assertEquals(e.getCustomQFilters().get(0).toSerializedString(),
                e.getFormShowParameter().getCustomParams().get("display_filter"));

        model.setValue("busiproj", null);
        // With no project chosen the project condition is dropped: 11, 12 and 16 are business,
        // audited and enabled under projects 1, 2 and 3.
        assertEquals(List.of(11L, 12L, 16L), pick("busiwbs", event("busiwbs")));

        BeforeF7SelectEvent projectPick = event("busiproj");
        pick("busiproj", projectPick);
        // The project picker gets no custom filter; its query result is not used.
        assertTrue(projectPick.getCustomQFilters().isEmpty());
    }

    @Test
    void projectChangeClearsWbsAndPickedWbsFillsOnlyBusinessProjects() {
        model.setValue("busiproj", 1L);
        model.setValue("busiwbs", 11L);
        // The handler reads the values already in the model; the args carry only the changed
        // property.
        BusinessProjectEditCommualLogicHelper.propertyChanged(plugin, changed("busiproj"));
        assertNull(model.getValue("busiwbs"));
        // Changing the project clears the WBS, and the busiwbs control update is the first shown
        // log entry.
        assertEquals("busiwbs", FormView.getShownLog().get(0).get("value"));

        model.setValue("busiwbs", 12L);
        BusinessProjectEditCommualLogicHelper.propertyChanged(plugin, changed("busiwbs"));
        // WBS 12 belongs to project 2, which carries frombusiproj rather than isbusiproj, and that
        // is enough for the project to be filled in.
        assertEquals(2L, ((DynamicObject) model.getValue("busiproj")).getLong("id"));

        model.setValue("busiwbs", 16L);
        BusinessProjectEditCommualLogicHelper.propertyChanged(plugin, changed("busiwbs"));
        // Project 3 of WBS 16 has neither flag, so the project field is cleared and the busiproj
        // control update is the third shown entry.
        assertNull(model.getValue("busiproj"));
        assertEquals("busiproj", FormView.getShownLog().get(2).get("value"));
    }

    private static PropertyChangedArgs changed(String field) {
        // Takes the property from pmps_clue metadata, the entity the model was created from.
        return new PropertyChangedArgs(MetadataServiceHelper.getDataEntityType("pmps_clue").getProperties().get(field));
    }
}
