/* Stand-in for the Cosmic platform class kd.bos.list.ListShowParameter (not the real platform): a list's show
 * parameter; its filter parameter's filters are applied when the list fetches its rows. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean multiSelect = true;

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    /**
     * Stored only: nothing in this stub reads it, so BillList.selectRows still takes several rows
     * when it is false, unlike the platform's single-select list.
     */
    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }
}
