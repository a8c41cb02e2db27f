/* Stand-in for the Cosmic platform class kd.bos.form.control.EntryGrid (not the real platform): an entry's grid;
 * selecting a row makes it the entry's current row. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.stub.FormView;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<Integer> selected = new ArrayList<>();

    public EntryGrid(String key, FormView view) {
        super(key, view);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public int[] getSelectRows() {
        return selected.stream().mapToInt(Integer::intValue).toArray();
    }

    public void selectRows(int rowIndex, boolean isClearSelection) {
        if (isClearSelection) {
            selected.clear();
        }
        selected.add(rowIndex);
        view.getModel().setEntryCurrentRowIndex(key, rowIndex);
    }
}
