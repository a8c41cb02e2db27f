/* Part of the stand-in for the Cosmic platform (its data model, no platform class of this name): the bill of an open
 * form, typed by its entity's metadata. Entry rows are the bill's own rows; a sub-entry means the rows under its
 * parent entry's current row. setValue fires propertyChanged only on a real change and makes the row current;
 * adding and deleting rows fire the row events. Plain entry fields are found by their rows' values, or listed in
 * the entity's metadata: "entries": {"billentry": {"fields": ["qty", …]}}. A field in "multibasedata"
 * ({key: entity}) of the form's metadata holds a collection of rows with "fbasedataid". The field defaults of the
 * header and of each entry ("defaults": {"billstatus": "A"}, {"qty": 0.0}) fill a new bill and new rows; a number
 * set on a field holding a BigDecimal is stored as a BigDecimal. */
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DataModel implements IDataModel {
    private final MainEntityType type;
    private final JSONObject multiBasedata;
    private final List<AbstractFormPlugin> plugins;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, String> entryFields = new HashMap<>();
    private final Map<String, JSONObject> defaults = new HashMap<>();
    private DynamicObject data;

    public DataModel(MainEntityType type, JSONObject formConfig, List<AbstractFormPlugin> plugins) {
        this.type = type;
        JSONObject multi = formConfig.getJSONObject("multibasedata");
        this.multiBasedata = multi == null ? new JSONObject() : multi;
        this.plugins = plugins;
        this.data = new DynamicObject(type);
        defaults.put("", type.getConfig().getJSONObject("defaults"));
        readFields(type.getConfig());
        applyDefaults("", data);
    }

    private void applyDefaults(String entry, DynamicObject target) {
        JSONObject values = defaults.get(entry);
        if (values != null) {
            values.forEach(target::set);
        }
    }

    public MainEntityType getType() {
        return type;
    }

    void setData(DynamicObject data) {
        this.data = data;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /** The entry holding the field, or null for a header field: an entry listing it in "fields" of the entity's
     * metadata, declaring it as basedata, or with a row that holds it. */
    private String entryOf(String key) {
        if (entryFields.containsKey(key)) {
            return entryFields.get(key);
        }
        if (type.isBasedata(key) || type.isEntry(key) || data.getValues().containsKey(key) || multiBasedata.containsKey(key)) {
            return null;
        }
        return find(type, Collections.singletonList(data), key);
    }

    private String find(DynamicObjectType owner, List<DynamicObject> ownerRows, String key) {
        for (Map.Entry<String, DynamicObjectType> e : owner.getEntries().entrySet()) {
            DynamicObjectType t = e.getValue();
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject ownerRow : ownerRows) {
                if (ownerRow.getRaw(e.getKey()) instanceof DynamicObjectCollection) {
                    rows.addAll((DynamicObjectCollection) ownerRow.getRaw(e.getKey()));
                }
            }
            if (t.isBasedata(key) || t.isEntry(key) || t.isBasedata(key.replaceFirst("_id$", ""))
                    || rows.stream().anyMatch(r -> r.getValues().containsKey(key))) {
                return e.getKey();
            }
            String deeper = find(t, rows, key);
            if (deeper != null) {
                return deeper;
            }
        }
        return null;
    }

    private void readFields(JSONObject config) {
        JSONObject entries = config.getJSONObject("entries");
        for (String entry : entries == null ? Collections.<String>emptySet() : entries.keySet()) {
            JSONArray fields = entries.getJSONObject(entry).getJSONArray("fields");
            for (int i = 0; fields != null && i < fields.size(); i++) {
                entryFields.put(fields.getString(i), entry);
            }
            JSONObject values = entries.getJSONObject(entry).getJSONObject("defaults");
            defaults.put(entry, values);
            (values == null ? Collections.<String>emptySet() : values.keySet()).forEach(k -> entryFields.put(k, entry));
            readFields(entries.getJSONObject(entry));
        }
    }

    /** The basedata entity a field refers to, wherever it is. */
    public String basedataEntity(String key) {
        if (multiBasedata.containsKey(key)) {
            return multiBasedata.getString(key);
        }
        String entry = entryOf(key);
        return (entry == null ? type : type.findEntryType(entry)).getBasedataEntity(key);
    }

    /** The entry's current row for an entry field, 0 for a header field. */
    public int currentRowOf(String key) {
        String entry = entryOf(key);
        return entry == null ? 0 : getEntryCurrentRowIndex(entry);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObjectType entryType = type.findEntryType(entryKey);
        if (entryType.getParent() == type) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = getEntryRowEntity(entryType.getParent().getName(),
                getEntryCurrentRowIndex(entryType.getParent().getName()));
        return parentRow == null ? new DynamicObjectCollection(entryType, null) : parentRow.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        Integer row = currentRows.get(entryKey);
        return row != null && row < size ? row : size > 0 ? 0 : -1;
    }

    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    private DynamicObject owner(String key, int rowIndex) {
        String entry = entryOf(key);
        return entry == null ? data : getEntryRowEntity(entry, rowIndex);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, currentRowOf(key));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject owner = owner(key, rowIndex);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, currentRowOf(key));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject owner = owner(key, rowIndex);
        if (owner == null) {
            return;
        }
        Object oldValue = owner.get(key);
        if (oldValue instanceof BigDecimal && value instanceof Number && !(value instanceof BigDecimal)) {
            value = new BigDecimal(value.toString());
        }
        owner.set(key, multiBasedata.containsKey(key) ? multi(key, value) : value);
        Object newValue = owner.get(key);
        if (same(oldValue, newValue)) {
            return;
        }
        String entry = entryOf(key);
        if (entry != null) {
            currentRows.put(entry, rowIndex);
        }
        PropertyChangedArgs args = new PropertyChangedArgs(() -> key,
                new ChangeData[]{new ChangeData(rowIndex, oldValue, newValue)});
        plugins.forEach(p -> p.propertyChanged(args));
    }

    private DynamicObjectCollection multi(String key, Object value) {
        DynamicObjectType rowType = new DynamicObjectType(key);
        rowType.addBasedata("fbasedataid", multiBasedata.getString(key));
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, data);
        Object[] ids = value instanceof Object[] ? (Object[]) value : value == null ? new Object[0] : new Object[]{value};
        for (Object id : ids) {
            rows.addNew().set("fbasedataid", id);
        }
        return rows;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return Objects.equals(DynamicObject.normalizePk(a), DynamicObject.normalizePk(b));
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            return ids((DynamicObjectCollection) a).equals(ids((DynamicObjectCollection) b));
        }
        return Objects.equals(a, b);
    }

    private static List<Object> ids(DynamicObjectCollection rows) {
        List<Object> ids = new ArrayList<>();
        rows.forEach(r -> ids.add(r.get("fbasedataid_id")));
        return ids;
    }

    @Override
    public void setItemValueByID(String key, Object pkValue, int rowIndex) {
        setValue(key, pkValue, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        applyDefaults(entryKey, rows.addNew());
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(new EntryProp(entryKey), new RowDataEntity[]{new RowDataEntity(index)});
        fireBill(p -> p.afterAddRow(args));
        return index;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(new EntryProp(entryKey), rowIndexs);
        fireBill(p -> p.beforeDeleteRow(before));
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(new EntryProp(entryKey));
        fireBill(p -> p.afterDeleteRow(after));
    }

    /** An event of the bill plug-ins (entry rows, import). */
    void fireBill(Consumer<AbstractBillPlugIn> event) {
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractBillPlugIn) {
                event.accept((AbstractBillPlugIn) plugin);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    /** The stand-in keeps no changed flag: closing a form asks nothing. */
    @Override
    public void setDataChanged(boolean isChanged) {
    }

    /** Rows edited in place are already the bill's; rows of another collection replace the entry's. */
    @Override
    public void updateEntryCache(DynamicObjectCollection entryEntity) {
        DynamicObjectCollection own = getEntryEntity(entryEntity.getDynamicObjectType().getName());
        if (own != entryEntity) {
            own.clear();
            own.addAll(new ArrayList<>(entryEntity));
        }
    }
}
