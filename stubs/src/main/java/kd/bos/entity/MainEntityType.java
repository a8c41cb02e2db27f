/* Stand-in for the Cosmic platform class kd.bos.entity.MainEntityType (not the real platform).
 * Carries the entity's metadata JSON (operations, form/list plug-ins, convert and write-back rules). */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final JSONObject config;

    public MainEntityType(String name, JSONObject config) {
        super(name);
        this.config = config == null ? new JSONObject() : config;
    }

    /** The entity's metadata as read from metadata/&lt;number&gt;.json (empty when there is none). */
    public JSONObject getConfig() {
        return config;
    }
}
