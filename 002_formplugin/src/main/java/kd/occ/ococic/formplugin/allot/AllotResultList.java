/*
 * Customizes a list so its rows are sorted by resultqtykey and, once the showlog operation has
 * run, opens the ococic_allotresultlog list limited to log rows whose allotresultid is among the
 * primary keys of the selected rows.
 */
package kd.occ.ococic.formplugin.allot;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.formplugin.base.OcbaseListPlugin;

public class AllotResultList extends OcbaseListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		
		// The sort key is applied after the base filter setup, so it takes effect whatever the
		// parent class sets.
		e.setOrderBy("resultqtykey");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		
		// The switch runs only after the operation itself has finished; any key other than showlog
		// is left to the base plugin.
		switch (e.getOperateKey()) {
		case "showlog":
			showAllotResultLog();
			break;
		default:
			break;
		}
	}
	
	private void showAllotResultLog() {
		ListSelectedRowCollection rows = ((ListView)this.getView()).getSelectedRows();
		Object[] selectAllotResultIdArray = rows.getPrimaryKeyValues(); 

		// Each selected primary key becomes one allowed allotresultid value, so choosing two
		// result rows shows the logs of both together.
		QFilter qFilter = new QFilter("allotresultid","in",selectAllotResultIdArray);
		
		ListShowParameter parameter = ShowFormHelper.createShowListForm("ococic_allotresultlog", false, 0, false);
		ListFilterParameter listFilterParameter = new ListFilterParameter();
		listFilterParameter.getQFilters().add(qFilter);
		
		parameter.setListFilterParameter(listFilterParameter);
		this.getView().showForm(parameter);
	}
}
