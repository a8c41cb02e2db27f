/* Stand-in for the Cosmic platform class kd.bos.mvc.list.ListView (not the real platform): a list of an entity with
 * the list plug-ins named in the form's metadata ("list"); its rows are in the BillList "billlistap", fetched
 * through the plug-ins' setFilter with the filters of the show parameter. A toolbar operation runs on the selected
 * rows, then the list is fetched again. Opened by kd.bos.stub.FormHost.openList. */
package kd.bos.mvc.list;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.FormView;

public class ListView extends FormView implements IListView {
    public static final String LIST_KEY = "billlistap";

    public ListView(JSONObject config, MainEntityType entityType, ListShowParameter showParameter) {
        super(config, entityType, showParameter);
    }

    @Override
    protected Control createControl(String key) {
        return LIST_KEY.equals(key) ? new BillList(key, this, model.getType().getName(),
                ((ListShowParameter) showParameter).getListFilterParameter().allFilters()) : super.createControl(key);
    }

    public BillList getBillList() {
        return getControl(LIST_KEY);
    }

    /** The rows of the last fetch. */
    public DynamicObjectCollection getListData() {
        return getBillList().getData();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    public Object getFocusRowPkId() {
        return getBillList().getFocusRowPkId();
    }

    @Override
    protected OperationResult runOnServer(String operateKey) {
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, model.getType().getName(),
                getSelectedRows().getPrimaryKeyValues(), null);
        getBillList().refresh();
        return result;
    }
}
