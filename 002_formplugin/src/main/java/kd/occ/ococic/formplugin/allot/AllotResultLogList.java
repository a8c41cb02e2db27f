/*
 * Replaces the default hyperlink action on the allotresultid column of a log list: it reloads the
 * focused log record and opens the allotment result it points to as a read-only modal bill.
 */
package kd.occ.ococic.formplugin.allot;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.formplugin.base.OcbaseListPlugin;

public class AllotResultLogList extends OcbaseListPlugin {

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		
		if ("allotresultid".equals(args.getHyperLinkClickEvent().getFieldName())) {
			// Cancelling the default link handling stops the platform from opening its own form
			// alongside the custom one.
			args.setCancel(true);
			
		    Object pk = getListView().getFocusRowPkId();
		    // Only the focused row's primary key is taken from the list, so the log is loaded in
		    // full to read the allotresultid it stores.
		    DynamicObject log = BusinessDataServiceHelper.loadSingle(pk, "ococic_allotresultlog");
		    
		    BillShowParameter formshowParameter = new BillShowParameter();
		    // Both the bill status and the form status are set to view, so the opened result
		    // cannot be edited from this link.
		    formshowParameter.setBillStatus(BillOperationStatus.VIEW);
		    formshowParameter.setStatus(OperationStatus.VIEW);
		    formshowParameter.setFormId("ococic_allotresult");
		    formshowParameter.setPkId(log.getLong("allotresultid"));
		    	
		    formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
		    getView().showForm(formshowParameter);
		}
	}
}
