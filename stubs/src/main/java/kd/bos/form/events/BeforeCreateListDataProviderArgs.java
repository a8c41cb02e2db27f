/* Stand-in for the Cosmic platform class kd.bos.form.events.BeforeCreateListDataProviderArgs (not the real
 * platform): a listener may replace the provider a list fetches its rows from. */
package kd.bos.form.events;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs {
    private ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }

    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
