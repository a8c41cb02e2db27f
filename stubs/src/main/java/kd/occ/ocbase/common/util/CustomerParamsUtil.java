/* Replaces the OCC base module's class kd.occ.ocbase.common.util.CustomerParamsUtil (a stand-in, not the real module).
 * The OCC parameters of a sale org are the ocdbd_sys_params record of that org ("org"); the allot control type is
 * its "allotcontroltype" ("0" none, "1" strong, "2" warning, see ControlType). */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.ControlType;

public class CustomerParamsUtil {

    /** The org's allot control type, NO_CONTROL when it has no parameter. */
    public static ControlType getAllotControlType(long saleOrgId) {
        DynamicObject param = QueryServiceHelper.queryOne("ocdbd_sys_params", "allotcontroltype", new QFilter("org", "=", saleOrgId).toArray());
        return ControlType.parse(param == null ? null : param.getString("allotcontroltype"));
    }
}
