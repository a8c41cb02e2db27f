/* Replaces the OCC base module's class kd.occ.ocbase.business.b2b.ChannelHelper (a stand-in, not the real module).
 * Shows the channel picker (enabled, audited ocdbd_channel) whose selection goes to the owner's closedCallBack. */
package kd.occ.ocbase.business.b2b;

import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ChannelHelper {

    public static void showChannelF7View(IFormView view, boolean multi, List<QFilter> filters, IFormPlugin owner, String actionId) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("ocdbd_channel", multi, 2);
        List<QFilter> listFilters = parameter.getListFilterParameter().getQFilters();
        if (filters != null) {
            listFilters.addAll(filters);
        }
        listFilters.add(new QFilter("enable", "=", "1"));
        listFilters.add(new QFilter("status", "=", "C"));
        parameter.setCloseCallBack(new CloseCallBack(owner, actionId));
        view.showForm(parameter);
    }
}
