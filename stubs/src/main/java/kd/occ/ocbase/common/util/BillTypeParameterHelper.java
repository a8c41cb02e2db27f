/* Replaces the OCC base module's class kd.occ.ocbase.common.util.BillTypeParameterHelper (a stand-in, not the real
 * module). The only bill asked for here is ococic_channelinbill, whose bill-type parameter form is
 * ococic_inbill_parm (as its edit form names it); the parameter record is read through SystemParamServiceHelper. */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class BillTypeParameterHelper {

    /** The parameter record of that bill type, null for bill type 0 or none set (or another bill). */
    public static DynamicObject getBillTypeParameter(String entityNumber, long billTypeId) {
        return "ococic_channelinbill".equals(entityNumber)
                ? (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(entityNumber, "ococic_inbill_parm", billTypeId) : null;
    }
}
