/* Stand-in for the Cosmic platform class kd.bos.form.field.BasedataEdit (not the real platform): a basedata field's
 * picker (F7). Its own filters go into the picker list's filters; click() opens the picker at the field's current
 * row (kd.bos.stub.FormHost.f7). */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private boolean f7MultipleSelect;

    public BasedataEdit(String key, FormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public List<BeforeF7SelectListener> getF7Listeners() {
        return f7Listeners;
    }

    public void setQFilter(QFilter filter) {
        qFilters = new ArrayList<>();
        qFilters.add(filter);
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters = new ArrayList<>(filters);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setF7MultipleSelect(boolean multi) {
        this.f7MultipleSelect = multi;
    }

    public void click() {
        FormHost.f7(view, key, view.getModel().currentRowOf(key));
    }
}
