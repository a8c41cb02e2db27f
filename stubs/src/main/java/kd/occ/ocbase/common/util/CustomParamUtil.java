/* Replaces the OCC base module's class kd.occ.ocbase.common.util.CustomParamUtil (a stand-in, not the real module).
 * Custom parameters of the form's show parameter read as ids. */
package kd.occ.ocbase.common.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class CustomParamUtil {

    /** A Number or numeric String as long, 0 when absent. */
    public static long getLongCustomParam(IFormView view, String key) {
        return DynamicObject.toLong(view.getFormShowParameter().getCustomParam(key));
    }

    /** A collection, array, JSON array or comma list of ids, empty when absent. */
    public static Set<Long> getLongSetCustomParam(IFormView view, String key) {
        Object value = view.getFormShowParameter().getCustomParam(key);
        Collection<?> items;
        if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            items = Arrays.asList((Object[]) value);
        } else if (value != null && value.toString().trim().startsWith("[")) {
            items = JSON.parseArray(value.toString());
        } else {
            items = value == null ? Arrays.asList() : Arrays.asList(value.toString().split(","));
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (Object item : items) {
            if (item != null && !item.toString().trim().isEmpty()) {
                ids.add(DynamicObject.toLong(item));
            }
        }
        return ids;
    }
}
