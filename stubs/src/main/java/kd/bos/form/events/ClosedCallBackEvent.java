// Stand-in for the platform's event raised when a shown form closes.
package kd.bos.form.events;

public class ClosedCallBackEvent {
    private final String actionId;
    private final Object returnData;

    // The source (the closed form's view) is not kept: no caller reads it.
    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
