/* Stand-in for the Cosmic platform class kd.bos.servicehelper.parameter.SystemParamServiceHelper (not the real
 * platform). A bill type's parameters are the record of the parameter form (entity paramKey) whose billtypeid is
 * that bill type. */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamServiceHelper {

    public static Object getBillTypeParameter(String entityNumber, String paramKey, long billTypeId) {
        if (billTypeId == 0L) {
            return null;
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(paramKey, "id",
                new QFilter("billtypeid", "=", billTypeId).toArray());
        return found.length == 0 ? null : found[0];
    }
}
