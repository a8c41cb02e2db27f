/* Stand-in for the Cosmic platform class kd.bos.entity.BillEntityType (not the real platform). */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name, JSONObject config) {
        super(name, config);
    }
}
