/* Stand-in for the Cosmic platform class kd.bos.form.events.ClosedCallBackEvent (not the real platform): a child
 * form shown with a CloseCallBack closed, with what it returned. */
package kd.bos.form.events;

public class ClosedCallBackEvent {
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(String actionId, Object returnData) {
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
