/* Stand-in for the Cosmic platform interface kd.bos.form.plugin.IFormPlugin (not the real platform): the callbacks
 * the host calls on the plug-in named in a ConfirmCallBackListener or CloseCallBack. */
package kd.bos.form.plugin;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public interface IFormPlugin {
    void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent);

    void closedCallBack(ClosedCallBackEvent closedCallBackEvent);
}
