// Stand-in for the gantt module's context of a command from the gantt page.
package kd.bd.mpdm.common.gantt.ganttmodel;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class GanttCommandContext {
    private final IFormView view;
    // The event arguments as JSON text.
    private final String eArgs;

    public GanttCommandContext(IFormView view, String eArgs) {
        this.view = view;
        this.eArgs = eArgs;
    }

    public IFormView getView() {
        return view;
    }

    public String geteArgs() {
        return eArgs;
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }
}
