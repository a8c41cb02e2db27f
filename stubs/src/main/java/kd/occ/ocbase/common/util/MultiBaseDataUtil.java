/* Replaces the OCC base module's class kd.occ.ocbase.common.util.MultiBaseDataUtil (a stand-in, not the real module).
 * Ids held by a multi-basedata field (its rows' "fbasedataid"). */
package kd.occ.ocbase.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

public class MultiBaseDataUtil {

    public static Set<Long> getMultiF7PKValueSet(IDataModel model, String key) {
        Set<Long> ids = new LinkedHashSet<>();
        Object value = model.getValue(key);
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                long id = row.getLong("fbasedataid_id");
                if (id != 0L) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }
}
