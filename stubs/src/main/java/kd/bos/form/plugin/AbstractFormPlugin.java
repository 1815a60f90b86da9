// Stand-in for the platform's base class of form plugins.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;

public class AbstractFormPlugin implements IFormPlugin {
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    // Called when a form this plugin opened closes; plugins override it.
    public void closedCallBack(ClosedCallBackEvent event) {
    }
}
