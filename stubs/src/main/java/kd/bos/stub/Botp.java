/* Part of the stand-in for the Cosmic platform (no platform class of this name): BOTP as an operation run uses it.
 * push: a push operation's metadata {"type": "push", "target": entity, "rule": {"head": {target field: source
 * field}, "entry": source entry, "targetEntry": target entry, "entryFields": {target field: source row field},
 * optionally "subEntry": source row's sub-entry, "targetSubEntry": target row's, "subEntryFields": {…}},
 * "convertPlugins": [class, …]} gives one target bill per source bill, one target row per source row and one target
 * sub-row per source sub-row, then each convert plug-in's afterConvert runs; the caller saves the targets.
 * writeBack: the bill's metadata "writeback": [{"plugin": class, "source": entity, "entry": the bill's entry,
 * "link": source entry path of the linked rows, "operations": {operation: 1 | -1 | 0}, "fields": {source field path:
 * row field}}]. A row links by "srcbillentity" (= source) and "srcbillentryid" (the source row's id). After an
 * operation of the rule: beforeReadSourceBill → sources read → each field += / -= the row's value (on the linked
 * source row, or its ancestor row when the field path is shorter than the link), or with 0 becomes the sum of the
 * value over the stored rows linked to that source row (a join quantity) → afterExcessCheck per linked row
 * (an excess fails the operation) → sources saved → afterSaveSourceBill. */
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Botp {
    private Botp() {
    }

    /** The target bills converted from the sources (not yet saved). */
    public static DynamicObject[] push(JSONObject config, DynamicObject[] sources) throws ReflectiveOperationException {
        MainEntityType targetType = MetadataServiceHelper.getDataEntityType(config.getString("target"));
        JSONObject rule = config.getJSONObject("rule");
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        DynamicObject[] targets = new DynamicObject[sources.length];
        for (int i = 0; i < sources.length; i++) {
            targets[i] = new DynamicObject(targetType);
            copy(rule.getJSONObject("head"), sources[i], targets[i]);
            for (DynamicObject row : sources[i].getDynamicObjectCollection(rule.getString("entry"))) {
                DynamicObject target = targets[i].getDynamicObjectCollection(rule.getString("targetEntry")).addNew();
                copy(rule.getJSONObject("entryFields"), row, target);
                for (DynamicObject sub : rule.containsKey("subEntry") ? row.getDynamicObjectCollection(
                        rule.getString("subEntry")) : Collections.<DynamicObject>emptyList()) {
                    copy(rule.getJSONObject("subEntryFields"), sub,
                            target.getDynamicObjectCollection(rule.getString("targetSubEntry")).addNew());
                }
            }
            set.add(targetType.getName(), new ExtendedDataEntity(targets[i], i, 0));
        }
        for (Object name : list(config, "convertPlugins")) {
            AbstractConvertPlugIn plugin = newInstance(name);
            plugin.setTgtMainType(targetType);
            plugin.afterConvert(new AfterConvertEventArgs(set));
        }
        return targets;
    }

    /** Runs the bill's write-back rules that cover the operation. */
    public static void writeBack(String operationKey, MainEntityType type, DynamicObject[] bills)
            throws ReflectiveOperationException {
        for (Object o : list(type.getConfig(), "writeback")) {
            JSONObject rule = (JSONObject) o;
            Integer sign = rule.getJSONObject("operations").getInteger(operationKey);
            String source = rule.getString("source");
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject bill : bills) {
                rows.addAll(bill.getDynamicObjectCollection(rule.getString("entry")).stream().filter(r ->
                        source.equals(r.getString("srcbillentity")) && r.getLong("srcbillentryid") != 0L)
                        .collect(Collectors.toList()));
            }
            if (sign == null || rows.isEmpty()) {
                continue;
            }
            AbstractWriteBackPlugIn plugin = newInstance(rule.get("plugin"));
            plugin.setOpType(operationKey);
            BillEntityType srcType = (BillEntityType) MetadataServiceHelper.getDataEntityType(source);
            plugin.beforeReadSourceBill(new BeforeReadSourceBillEventArgs(srcType));
            String[] link = rule.getString("link").split("\\.");
            DynamicObject[] srcs = BusinessDataServiceHelper.load(source, "id", new QFilter(rule.getString("link") + ".id",
                    "in", rows.stream().map(r -> r.getLong("srcbillentryid")).collect(Collectors.toSet())).toArray());
            Map<Long, DynamicObject> srcRows = new HashMap<>();
            for (DynamicObject src : srcs) {
                collect(src, link, 0, srcRows);
            }
            JSONObject fields = rule.getJSONObject("fields");
            for (DynamicObject row : rows) {
                DynamicObject srcRow = srcRows.get(row.getLong("srcbillentryid"));
                if (srcRow == null) {
                    continue;
                }
                for (String path : fields.keySet()) {
                    String[] segs = path.split("\\.");
                    DynamicObject at = srcRow;
                    for (int up = link.length - segs.length + 1; up > 0; up--) {
                        at = (DynamicObject) at.getParent();
                    }
                    String key = segs[segs.length - 1];
                    String field = fields.getString(path);
                    at.set(key, sign == 0 ? joined(type, rule.getString("entry"), source, field, srcRow.getLong("id"))
                            : at.getBigDecimal(key).add(row.getBigDecimal(field).multiply(BigDecimal.valueOf(sign))));
                }
                AfterExcessCheckEventArgs check = new AfterExcessCheckEventArgs(srcType, srcRow, row);
                plugin.afterExcessCheck(check);
                if (check.isExcess()) {
                    throw new KDBizException(check.getMessage());
                }
            }
            SaveServiceHelper.save(srcs);
            plugin.afterSaveSourceBill(new AfterSaveSourceBillEventArgs(srcType, srcs));
        }
    }

    /** The sum of the field over the stored rows of the bills that link to the source row. */
    private static BigDecimal joined(MainEntityType type, String entry, String source, String field, long srcRowId) {
        return QueryServiceHelper.query(type.getName(), entry + "." + field + " as v", new QFilter(entry + ".srcbillentryid",
                "=", srcRowId).and(entry + ".srcbillentity", "=", source).toArray()).stream()
                .map(r -> r.getBigDecimal("v")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private static void copy(JSONObject map, DynamicObject from, DynamicObject to) {
        if (map != null) {
            map.keySet().forEach(key -> to.set(key, from.get(map.getString(key))));
        }
    }

    private static void collect(DynamicObject obj, String[] path, int depth, Map<Long, DynamicObject> out) {
        for (DynamicObject row : obj.getDynamicObjectCollection(path[depth])) {
            if (depth == path.length - 1) {
                out.put(row.getLong("id"), row);
            } else {
                collect(row, path, depth + 1, out);
            }
        }
    }

    private static List<Object> list(JSONObject config, String key) {
        List<Object> found = config.getJSONArray(key);
        return found == null ? Collections.emptyList() : found;
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(Object className) throws ReflectiveOperationException {
        return (T) Class.forName(String.valueOf(className), true, Thread.currentThread().getContextClassLoader()).newInstance();
    }
}
