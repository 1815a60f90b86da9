// Stand-in for the platform's list view.
package kd.bos.mvc.list;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {
    private final ListModel listModel = new ListModel();

    // The list shows the records of its bill form's entity.
    public ListView(String pageId, ListShowParameter formShowParameter) {
        super(pageId, formShowParameter);
        listModel.setEntityId(formShowParameter.getBillFormId());
    }

    public ListModel getListModel() {
        return listModel;
    }
}
