/* Replaces the OCC base module's class kd.occ.ocbase.business.helper.OcocicHelper (a stand-in, not the real module).
 * Opens the physical-inventory query form ("ococic_entityinvquery", run by EntityInvQueryPlugin) modal; what it
 * returns (a List<EntityInvQueryResult>) comes to the owner's closedCallBack. */
package kd.occ.ocbase.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.occ.ocbase.common.pojo.ocic.EntityInvQueryResult;

public class OcocicHelper {

    public static void showEntityInvetoryQuery(IFormView view, IFormPlugin owner, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ococic_entityinvquery");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(owner, actionId));
        view.showForm(parameter);
    }

    @SuppressWarnings("unchecked")
    public static List<EntityInvQueryResult> closedCallBackEntityInvetoryQuery(ClosedCallBackEvent e) {
        return e.getReturnData() instanceof List ? (List<EntityInvQueryResult>) e.getReturnData() : new ArrayList<>();
    }
}
