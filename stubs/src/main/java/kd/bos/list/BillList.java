/* Stand-in for the Cosmic platform class kd.bos.list.BillList (not the real platform): the list control of a list
 * view (key "billlistap") or of a form. refresh() fires setFilter on the list plug-ins (in a list view), lets
 * listeners replace the data provider, then fetches the rows; the host selects rows and focuses a row. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.FormView;

public class BillList extends Control {
    private final String entityName;
    private final List<QFilter> baseFilters;
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private DynamicObjectCollection data = new DynamicObjectCollection();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;

    public BillList(String key, FormView view, String entityName, List<QFilter> baseFilters) {
        super(key, view);
        this.entityName = entityName;
        this.baseFilters = baseFilters;
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    public void refresh() {
        SetFilterEvent e = new SetFilterEvent(new ArrayList<>(baseFilters));
        if (view instanceof ListView) {
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                ((AbstractListPlugin) plugin).setFilter(e);
            }
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(new ListDataProvider());
        for (CreateListDataProviderListener listener : providerListeners) {
            listener.createListDataProvider(args);
        }
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        args.getListDataProvider().setQuery(entityName, filters, e.getOrderBy());
        data = args.getListDataProvider().getData(0, Integer.MAX_VALUE);
        selectedRows = new ListSelectedRowCollection();
    }

    /** The rows of the last fetch. */
    public DynamicObjectCollection getData() {
        return data;
    }

    /** The host's selection: the rows at these indexes. */
    public void selectRows(int... rowIndexes) {
        selectedRows = new ListSelectedRowCollection();
        for (int i : rowIndexes) {
            selectedRows.add(new ListSelectedRow(data.get(i).getPkValue()));
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }
}
