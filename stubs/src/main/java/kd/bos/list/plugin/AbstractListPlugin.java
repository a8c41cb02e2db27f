/* Stand-in for the Cosmic platform class kd.bos.list.plugin.AbstractListPlugin (not the real platform): base of list
 * plug-ins. */
package kd.bos.list.plugin;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public IListView getListView() {
        return (IListView) getView();
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
