/* Replaces the OCC base module's class kd.occ.ocbase.common.util.CustomParamUtil (a stand-in, not the real module).
 * Custom parameters of the form's show parameter read as ids. */
package kd.occ.ocbase.common.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class CustomParamUtil {

    /** A Number or numeric String as long, 0 when absent. */
    public static long getLongCustomParam(IFormView view, String key) {
        return DynamicObject.toLong(view.getFormShowParameter().getCustomParam(key));
    }

    /** A collection of ids as a set, empty when absent. */
    public static Set<Long> getLongSetCustomParam(IFormView view, String key) {
        Object value = view.getFormShowParameter().getCustomParam(key);
        Set<Long> ids = new LinkedHashSet<>();
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(v -> ids.add(DynamicObject.toLong(v)));
        }
        return ids;
    }
}
