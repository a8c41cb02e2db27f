/* Replaces the OCC base module's class kd.occ.ocbase.common.util.F7Utils (a stand-in, not the real module).
 * Filters added to a picker's list. */
package kd.occ.ocbase.common.util;

import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class F7Utils {

    public static void addF7Filter(BeforeF7SelectEvent e, QFilter filter) {
        if (filter != null) {
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
        }
    }

    public static void addF7Filter(BeforeF7SelectEvent e, List<QFilter> filters) {
        if (filters != null) {
            filters.forEach(f -> addF7Filter(e, f));
        }
    }

    public static QFilter getEnableFilter() {
        return new QFilter("enable", "=", "1");
    }
}
