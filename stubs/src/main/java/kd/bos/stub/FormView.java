/* Part of the stand-in for the Cosmic platform (its form view, no platform class of this name): an open form over a
 * DataModel with the plug-ins named in the form's metadata. What the plug-ins show is kept here for the caller:
 * messages, tips, confirms, forms shown, enable states ("key" or "key#row"); data returned to the parent goes to its
 * closed-callback when the form closes. Controls are made on first use: entries give an EntryGrid, basedata fields a
 * BasedataEdit, keys in "billlists" ({key: entity}) a BillList, anything else a FieldEdit. Opened by
 * kd.bos.stub.FormHost. */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    /** A confirm shown and not yet answered. */
    public static final class Confirm {
        public final String message;
        public final ConfirmCallBackListener callBack;
        public final String customValue;

        Confirm(String message, ConfirmCallBackListener callBack, String customValue) {
            this.message = message;
            this.callBack = callBack;
            this.customValue = customValue;
        }
    }

    private static final List<String> SERVER_OPS = Arrays.asList("save", "submit", "audit", "unaudit", "unsubmit", "delete");
    protected final JSONObject config;
    protected final FormShowParameter showParameter;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final DataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> tips = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private Object returnData;
    private boolean closed;

    public FormView(JSONObject config, MainEntityType entityType, FormShowParameter showParameter) {
        this.config = config;
        this.showParameter = showParameter;
        this.model = new DataModel(entityType, config, plugins);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public DataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    protected Control createControl(String key) {
        JSONObject lists = config.getJSONObject("billlists");
        if (lists != null && lists.containsKey(key)) {
            return new BillList(key, this, lists.getString(key), new ArrayList<>());
        }
        if (model.getType().findEntryType(key) != null) {
            return new EntryGrid(key, this);
        }
        return model.basedataEntity(key) != null ? new BasedataEdit(key, this) : new FieldEdit(key, this);
    }

    /** beforeDoOperation (may cancel: null returned) → the operation → afterDoOperation. Operations of type
     * "newentry" in the entity's metadata ({"type": "newentry", "entry": key}) add a row to that entry;
     * save/submit/audit/unaudit/unsubmit/delete and the other operations the metadata lists run on the server
     * (OperationServiceHelper.executeOperate); the rest are the form's own and only fire the events. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new AbstractOperate(operateKey));
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        JSONObject op = OperationServiceHelper.getOperationConfig(model.getType(), operateKey);
        String opType = op.getString("type");
        OperationResult result = new OperationResult();
        JSONObject listed = model.getType().getConfig().getJSONObject("operations");
        if ("newentry".equals(opType)) {
            model.createNewEntryRow(op.getString("entry"));
        } else if (SERVER_OPS.contains(opType) || listed != null && listed.containsKey(operateKey)) {
            result = runOnServer(operateKey);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operateKey, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    /** The server runs on a copy of the bill, as the platform's does: the form takes the bill back only when the
     * operation succeeded, and keeps its own when it failed (the store rolled back). */
    protected OperationResult runOnServer(String operateKey) {
        DynamicObject bill = model.getDataEntity().copy(false);
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, model.getType().getName(),
                new Object[]{bill}, null);
        if (result.isSuccess()) {
            model.setData(bill);
            if (showParameter.getStatus() == OperationStatus.ADDNEW) {
                showParameter.setStatus(OperationStatus.EDIT);
            }
        }
        return result;
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, value);
        }
    }

    /** Enabled unless set off for the key (header) or for the key at that row. */
    public boolean isEnabled(String key, int rowIndex) {
        return enabled.getOrDefault(key, true) && enabled.getOrDefault(key + "#" + rowIndex, true);
    }

    @Override
    public void showMessage(String msg) {
        messages.add(msg);
    }

    @Override
    public void showTipNotification(String msg) {
        tips.add(msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener callBack) {
        // Where the platform shows a message box, this stub only records the confirm, ignoring the
        // options and confirm type. FormHost.answerConfirm answers it later.
        confirms.add(new Confirm(msg, callBack, null));
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
                            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customVaule) {
        confirms.add(new Confirm(msg, callBack, customVaule));
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // Where the platform opens the form, this stub only records its parameter. FormHost.show
        // opens it when a test asks.
        shownForms.add(parameter);
    }

    /** The stand-in view renders nothing: its controls read the model when asked. */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    /** beforeClosed, then the closed-callback of whoever showed this form, with the data returned to it. */
    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(e));
        closed = true;
        FormHost.closeForm(showParameter, returnData);
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getTips() {
        return tips;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public boolean isClosed() {
        return closed;
    }
}
