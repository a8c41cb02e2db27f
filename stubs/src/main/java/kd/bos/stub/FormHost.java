/* Part of the stand-in for the Cosmic platform (the host's side of forms and lists, no platform class of this
 * name). A form's metadata is metadata/<form id>.json: {"form": [bill plug-in classes], "list": [list plug-in
 * classes]}, in the entity's own file or in a form file naming its entity ({"entity": "ococic_x", …}); a form may
 * also name list controls ("billlists": {key: entity}) and multi-basedata fields ("multibasedata": {key: entity});
 * plain entry fields can be listed in the entity's "entries" ("fields": […]), form operations as
 * "operations": {"newentry": {"type": "newentry", "entry": "billentry"}}. How a test uses it:
 * <pre>
 *   FormView bill = FormHost.openBill("ococic_channelinbill", null);        // new bill; or by pk
 *   bill.getModel().setValue("itemid", itemId, 0);                         // propertyChanged when changed
 *   BeforeF7SelectEvent e = FormHost.f7(bill, "warehouse", 0);             // filters a plug-in set
 *   bill.invokeOperation("save");                                          // before/afterDoOperation around it
 *   FormHost.answerConfirm(bill, MessageBoxResult.Yes);                    // confirmCallBack
 *   FormHost.click(bill, "lotnumber"); FormHost.rowClick(bill, "sentryentity", 1);
 *   FormHost.closeForm(bill.getShownForms().get(0), returnData);           // closedCallBack of the shower
 *   bill.getMessages(), getTips(), getConfirms(), getShownForms(), isEnabled(key, row)  // what plug-ins showed
 *   ListView list = FormHost.openList("ococic_allotresult", null);         // setFilter, rows fetched
 *   list.getBillList().selectRows(0); list.invokeOperation("showlog");     // toolbar operation
 *   FormHost.hyperLinkClick(list, "billno", 0);
 *   FormView child = FormHost.show(list.getShownForms().get(0));           // open what a plug-in showed
 *   FormHost.importData(FormHost.openBill(formId, null), sourceJson);      // before/afterImportData, cancel messages
 *   FormHost.importBills("ococic_allotbill", rows, logger);                 // the entity's import plug-in ("import")
 * </pre> */
package kd.bos.stub;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class FormHost {
    private FormHost() {
    }

    /** A bill form, new (pk null) or loaded by pk. */
    public static FormView openBill(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return openBill(parameter);
    }

    /** initialize → registerListener → afterCreateNewData (new) or load → afterBindData. */
    public static FormView openBill(FormShowParameter parameter) {
        JSONObject config = MetadataServiceHelper.getDataEntityType(parameter.getFormId()).getConfig();
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (parameter.getStatus() == null) {
            parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        }
        FormView view = new FormView(config, entityOf(parameter.getFormId(), config), parameter);
        start(view, config.getJSONArray("form"));
        if (pk == null) {
            fire(view, p -> p.afterCreateNewData(new EventObject(view)));
        } else {
            view.getModel().setData(BusinessDataServiceHelper.loadSingle(pk, view.getModel().getType().getName()));
        }
        fire(view, p -> p.afterBindData(new EventObject(view)));
        return view;
    }

    /** A list: initialize → registerListener → setFilter → rows fetched. */
    public static ListView openList(String formId, ListShowParameter parameter) {
        ListShowParameter p = parameter == null ? new ListShowParameter() : parameter;
        p.setFormId(formId);
        JSONObject config = MetadataServiceHelper.getDataEntityType(formId).getConfig();
        ListView view = new ListView(config, entityOf(formId, config), p);
        start(view, config.getJSONArray("list"));
        view.getBillList().refresh();
        return view;
    }

    /** Opens a form a plug-in showed: a list parameter as a list, anything else as a bill form. */
    public static FormView show(FormShowParameter parameter) {
        return parameter instanceof ListShowParameter ? openList(parameter.getFormId(), (ListShowParameter) parameter)
                : openBill(parameter);
    }

    private static MainEntityType entityOf(String formId, JSONObject config) {
        return MetadataServiceHelper.getDataEntityType(config.getString("entity") == null ? formId : config.getString("entity"));
    }

    private static void start(FormView view, JSONArray names) {
        for (int i = 0; names != null && i < names.size(); i++) {
            AbstractFormPlugin plugin = newPlugin(names.getString(i));
            plugin.setView(view);
            view.getPlugins().add(plugin);
        }
        fire(view, AbstractFormPlugin::initialize);
        fire(view, p -> p.registerListener(new EventObject(view)));
    }

    private static void fire(FormView view, java.util.function.Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            event.accept(plugin);
        }
    }

    /** Opens the picker of a basedata field at a row: its listeners' beforeF7Select; the picker list (with the
     * field's own filters and those the listeners added) is shown unless cancelled. The event is returned. */
    public static BeforeF7SelectEvent f7(FormView view, String key, int row) {
        BasedataEdit edit = view.getControl(key);
        ListShowParameter picker = new ListShowParameter();
        picker.setFormId(view.getModel().basedataEntity(key));
        picker.getListFilterParameter().getQFilters().addAll(edit.getQFilters());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(() -> key, row, picker);
        for (BeforeF7SelectListener listener : edit.getF7Listeners()) {
            listener.beforeF7Select(e);
        }
        if (!e.isCancel()) {
            view.showForm(picker);
        }
        return e;
    }

    /** A click on a control: click of the plug-ins listening to it. */
    public static void click(FormView view, String key) {
        Control control = view.getControl(key);
        for (AbstractFormPlugin plugin : control.getClickListeners()) {
            plugin.click(new EventObject(control));
        }
    }

    /** A click on an entry grid's row: the row is selected and current, then entryRowClick. */
    public static void rowClick(FormView view, String entryKey, int row) {
        EntryGrid grid = view.getControl(entryKey);
        grid.selectRows(row, true);
        for (RowClickEventListener listener : grid.getRowClickListeners()) {
            listener.entryRowClick(new RowClickEvent(grid, row));
        }
    }

    /** Answers the oldest open confirm: confirmCallBack of its plug-in. */
    public static void answerConfirm(FormView view, MessageBoxResult result) {
        FormView.Confirm confirm = view.getConfirms().remove(0);
        confirm.callBack.getPlugin().confirmCallBack(new MessageBoxClosedEvent(confirm.callBack.getCallBackId(), result,
                confirm.customValue));
    }

    /** A form shown with a CloseCallBack closes returning data: closedCallBack of that plug-in. */
    public static void closeForm(FormShowParameter shown, Object returnData) {
        CloseCallBack callBack = shown.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(callBack.getActionId(), returnData));
        }
    }

    /** A link clicked in a list row: the row gets the focus, billListHyperLinkClick; unless cancelled the row's
     * bill is shown read-only. */
    public static void hyperLinkClick(ListView list, String fieldName, int row) {
        Object pk = list.getListData().get(row).getPkValue();
        list.getBillList().setFocusRowPkId(pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(fieldName));
        fire(list, p -> ((AbstractListPlugin) p).billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(list.getModel().getType().getName());
            bill.setPkId(pk);
            bill.setStatus(OperationStatus.VIEW);
            list.showForm(bill);
        }
    }

    /** Imports one bill into a new form: beforeImportData (a plug-in may cancel it, with messages: the event is
     * returned), the source data filled in without change events, then afterImportData. */
    public static BeforeImportDataEventArgs importData(FormView view, JSONObject sourceData) {
        BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(sourceData);
        view.getModel().fireBill(p -> p.beforeImportData(before));
        if (!before.isCancel()) {
            fill(view.getModel().getDataEntity(), sourceData);
            if (before.isFireAfterImportData()) {
                view.getModel().fireBill(p -> p.afterImportData(new ImportDataEventArgs()));
            }
        }
        return before;
    }

    /** Starts an entity's import: the import plug-in its metadata names ("import") gets the form id, then the rows. */
    public static ApiResult importBills(String formId, List<ImportBillData> rows, ImportLogger logger) {
        BatchImportPlugin plugin = newPlugin(MetadataServiceHelper.getDataEntityType(formId).getConfig().getString("import"));
        plugin.setBillFormId(formId);
        return plugin.save(rows, logger);
    }

    @SuppressWarnings("unchecked")
    private static <T> T newPlugin(String name) {
        try {
            return (T) Class.forName(name, true, Thread.currentThread().getContextClassLoader()).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plug-in " + name + " not loadable", e);
        }
    }

    /** Fills a bill from imported data: entries as arrays of rows, basedata as {"number": …} or {"id": …}. */
    public static void fill(DynamicObject target, Map<String, Object> source) {
        DynamicObjectType type = target.getDataEntityType();
        for (Map.Entry<String, Object> e : source.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray && type.isEntry(e.getKey())) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(e.getKey());
                for (Object row : (JSONArray) v) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else if (v instanceof JSONObject && type.isBasedata(e.getKey())) {
                String field = ((JSONObject) v).containsKey("number") ? "number" : "id";
                target.set(e.getKey(), BusinessDataServiceHelper.loadSingle(type.getBasedataEntity(e.getKey()), "id",
                        new QFilter(field, "=", ((JSONObject) v).get(field)).toArray()));
            } else {
                target.set(e.getKey(), v);
            }
        }
    }
}
