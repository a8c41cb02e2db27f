/* Replaces the OCC base module's class kd.occ.ocbase.formplugin.base.OcbaseBasePlugin (a stand-in, not the real
 * module). Base of the bill edit plug-ins: thin wrappers over the form's model and view. */
package kd.occ.ocbase.formplugin.base;

import java.math.BigDecimal;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public abstract class OcbaseBasePlugin extends AbstractBillPlugIn {
    protected static final BigDecimal ZERO = BigDecimal.ZERO;
    /** False while a setValue(…, false) runs, so the subclass's propertyChanged returns early. */
    protected boolean triggerChangeEvent = true;
    private boolean fromImport;

    public void addF7Listener(BeforeF7SelectListener listener, String... keys) {
        for (String key : keys) {
            BasedataEdit edit = getControl(key);
            if (edit != null) {
                edit.addBeforeF7SelectListener(listener);
            }
        }
    }

    public int getRowIndex(PropertyChangedArgs e) {
        return e.getChangeSet()[0].getRowIndex();
    }

    public int getCurrentRowIndex(String entryKey) {
        return getModel().getEntryCurrentRowIndex(entryKey);
    }

    public DynamicObject getCurrentRowInfo(String entryKey) {
        int row = getCurrentRowIndex(entryKey);
        return row < 0 ? null : getModel().getEntryRowEntity(entryKey, row);
    }

    public Object getValue(String key) {
        return getModel().getValue(key);
    }

    public Object getValue(String key, int row) {
        return getModel().getValue(key, row);
    }

    public String getStringValue(String key) {
        return asString(getValue(key));
    }

    public String getStringValue(String key, int row) {
        return asString(getValue(key, row));
    }

    private static String asString(Object value) {
        return value == null || value.toString().trim().isEmpty() ? null : value.toString();
    }

    public DynamicObject getF7Value(String key) {
        return (DynamicObject) getValue(key);
    }

    public DynamicObject getF7Value(String key, int row) {
        return (DynamicObject) getValue(key, row);
    }

    public Object getF7PKValue(String key) {
        return pk(getF7Value(key));
    }

    public Object getF7PKValue(String key, int row) {
        return pk(getF7Value(key, row));
    }

    public DynamicObject getEntryF7Value(String entryKey, String fieldKey, int row) {
        return DynamicObjectUtils.getDynamicObject(getModel().getEntryRowEntity(entryKey, row), fieldKey);
    }

    public Object getEntryF7PKValue(String entryKey, String fieldKey, int row) {
        return pk(getEntryF7Value(entryKey, fieldKey, row));
    }

    private static Object pk(DynamicObject obj) {
        return obj == null ? null : obj.getPkValue();
    }

    public void setValue(String key, Object value) {
        getModel().setValue(key, value);
    }

    public void setValue(String key, Object value, int row) {
        getModel().setValue(key, value, row);
    }

    public void setValue(String key, Object value, boolean fireChange) {
        setQuietly(fireChange, () -> getModel().setValue(key, value));
    }

    public void setValue(String key, Object value, int row, boolean fireChange) {
        setQuietly(fireChange, () -> getModel().setValue(key, value, row));
    }

    private void setQuietly(boolean fireChange, Runnable set) {
        boolean before = triggerChangeEvent;
        triggerChangeEvent = fireChange && before;
        try {
            set.run();
        } finally {
            triggerChangeEvent = before;
        }
    }

    public void setRowValue(String key, Object value, int row) {
        setValue(key, value, row);
    }

    public void setUnEnable(String... keys) {
        getView().setEnable(false, keys);
    }

    public void setUnEnable(int row, String... keys) {
        getView().setEnable(false, row, keys);
    }

    public void setMustInput(String key, boolean must) {
        ((FieldEdit) getControl(key)).setMustInput(must);
    }

    /** The bill is being created (not opened from the store). */
    public boolean isNewCreate() {
        return getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW;
    }

    /** True once the import service fills this bill. */
    public boolean isFromImport() {
        return fromImport;
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        fromImport = true;
    }
}
