/* Stand-in for the Cosmic platform class kd.bos.servicehelper.MetadataServiceHelper (not the real platform).
 * Reads an entity's metadata from metadata/<entity number>.json on the classpath:
 * {"basedata": {key: entity}, "entries": {key: {"basedata": …, "entries": …}}, "operations": …, …}.
 * An entity without a file has plain value fields only. */
package kd.bos.servicehelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, MetadataServiceHelper::read);
    }

    private static MainEntityType read(String entityName) {
        JSONObject config = new JSONObject();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = MetadataServiceHelper.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream("metadata/" + entityName + ".json")) {
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                config = JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("metadata of " + entityName + " unreadable", e);
        }
        // Every entity is built as a BillEntityType in this stub, basedata entities included,
        // whereas the platform gives a basedata entity a BasedataEntityType.
        MainEntityType type = new BillEntityType(entityName, config);
        fill(type, config);
        return type;
    }

    private static void fill(DynamicObjectType type, JSONObject config) {
        JSONObject basedata = config.getJSONObject("basedata");
        if (basedata != null) {
            for (String key : basedata.keySet()) {
                type.addBasedata(key, basedata.getString(key));
            }
        }
        JSONObject entries = config.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                DynamicObjectType entryType = new DynamicObjectType(key);
                type.addEntry(key, entryType);
                fill(entryType, entries.getJSONObject(key));
            }
        }
    }
}
