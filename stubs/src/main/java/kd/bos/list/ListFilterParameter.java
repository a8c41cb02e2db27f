/* Stand-in for the Cosmic platform class kd.bos.list.ListFilterParameter (not the real platform): the filters a
 * list is opened with; setFilter sets the one extra filter. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** All filters in force: the list plus the extra filter. */
    public List<QFilter> allFilters() {
        List<QFilter> all = new ArrayList<>(qFilters == null ? new ArrayList<>() : qFilters);
        if (filter != null) {
            all.add(filter);
        }
        return all;
    }
}
