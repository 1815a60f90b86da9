/*
 * Keeps a form's business-project field "busiproj" and business-WBS field "busiwbs" consistent,
 * driven by a form plugin that forwards its events here. registerListener hooks the plugin into
 * the F7 pickers of both fields. beforeF7Select then limits the WBS picker to audited, enabled
 * business WBS rows, and to the chosen project's rows when one is set. propertyChanged works in
 * both directions: a new project clears the WBS, and a picked WBS fills in its project when that
 * project is a business project.
 */
package kd.pmc.pmps.business.common;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessProjectEditCommualLogicHelper {

	private final static String algokey = BusinessProjectEditCommualLogicHelper.class.getName();

	public final static String ENTITY_PMPS_CLUE = "pmps_clue";

	public static final String ENTITY_PMPS_BISMANAGE = "pmps_bismanage";

	/**
	 * The plugin is cast to BeforeF7SelectListener, so it must implement that interface or a
	 * ClassCastException is thrown. A field whose control is absent from the view is skipped.
	 */
	public static void registerListener(AbstractFormPlugin plugin, EventObject e) {
		BasedataEdit projectEdit = plugin.getView().getControl("busiproj");
		BasedataEdit wbsEdit = plugin.getView().getControl("busiwbs");
		
		if (null != projectEdit) {
			projectEdit.addBeforeF7SelectListener((BeforeF7SelectListener)plugin);
		}
		if (null != wbsEdit) {
			wbsEdit.addBeforeF7SelectListener((BeforeF7SelectListener)plugin);
		}
		
	}
	
	public static void beforeF7Select(AbstractFormPlugin plugin, BeforeF7SelectEvent beforeF7SelectEvent) {

		String propName = beforeF7SelectEvent.getProperty().getName();
		if ("busiwbs".equals(propName)) {
			
			//arrange filter
			DynamicObject busiProject = (DynamicObject)plugin.getView().getModel().getValue("busiproj");
			//only busi wbs
			QFilter isBusiFIlter = new QFilter("isbusiwbs", "=", Boolean.TRUE)
					.and("status", "=", "C")
					.and("enable", "=", Boolean.TRUE);
			// With no project chosen, the picker shows business WBS rows of every project.
			if (null != busiProject) {
				Long projectId = busiProject.getLong("id");
				isBusiFIlter.and(new QFilter("projectnum.id", "=", projectId));
			}

			beforeF7SelectEvent.getFormShowParameter().setCustomParam("formTask", true);
			beforeF7SelectEvent.addCustomQFilter(isBusiFIlter);
			// The same filter is added to the query and also passed, serialized, as the
			// "display_filter" custom parameter of the picker form.
			beforeF7SelectEvent.getFormShowParameter().setCustomParam("display_filter", isBusiFIlter.toSerializedString());
		}
		
	}
	
	public static void propertyChanged(AbstractFormPlugin plugin, PropertyChangedArgs e) {
		IDataModel model = plugin.getView().getModel();
		String propName = e.getProperty().getName();
		if ("busiproj".equals(propName)) {
			// The clear is wrapped in beginInit/endInit so the model applies it as initialization,
			// without a change event for busiwbs. updateView then pushes the new value to the
			// control.
			model.beginInit();
			model.setValue("busiwbs", null);
			model.endInit();
			plugin.getView().updateView("busiwbs");
		}
		else if ("busiwbs".equals(propName)){
			DynamicObject wbsObj = (DynamicObject)model.getValue("busiwbs");
			if (null != wbsObj) {
				model.beginInit();
				Long projectId = wbsObj.getLong("projectnum.id");
				// The project is reset to 0 first, so it stays empty when the WBS has no project
				// or its project is neither frombusiproj nor isbusiproj. For example, a WBS under
				// project 1001 with both flags false leaves busiproj at 0.
				model.setValue("busiproj", 0L);
				if (projectId != 0L) {
					DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "pmpd_project");
					boolean fromBusiProj = projectObj.getBoolean("frombusiproj");
					boolean isBusiProj = projectObj.getBoolean("isbusiproj");
					if (fromBusiProj || isBusiProj) {
						model.setValue("busiproj", projectId);
					}
				}
				model.endInit();
				plugin.getView().updateView("busiproj");
			}
		}
	}

}
