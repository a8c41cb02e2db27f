/* Replaces the OCC base module's class kd.occ.ocbase.common.util.BillTypeParameterHelper (a stand-in, not the real
 * module). A bill's bill-type parameter form is the one its forms name (ococic_inbill_parm, ococic_outbill_parm,
 * ocbsoc_saleorder_btparam); the parameter record is read through SystemParamServiceHelper. */
package kd.occ.ocbase.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class BillTypeParameterHelper {
    private static final Map<String, String> PARAM_FORMS = new HashMap<>();

    static {
        PARAM_FORMS.put("ococic_channelinbill", "ococic_inbill_parm");
        PARAM_FORMS.put("ococic_channeloutbill", "ococic_outbill_parm");
        PARAM_FORMS.put("ocbsoc_saleorder", "ocbsoc_saleorder_btparam");
    }

    /** The parameter record of that bill type, null for bill type 0 or none set. */
    public static DynamicObject getBillTypeParameter(String entityNumber, long billTypeId) {
        String paramForm = PARAM_FORMS.get(entityNumber);
        return paramForm == null ? null : (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(entityNumber, paramForm, billTypeId);
    }
}
