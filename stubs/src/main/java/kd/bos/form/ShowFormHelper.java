// Stand-in for the platform's helper that builds show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    // Lookup, F7 style and multi-select do not matter to the stand-in.
    public static ListShowParameter createShowListForm(String formId, boolean isLookUp, int f7Style, boolean multi) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        return parameter;
    }
}
