/*
 * Declares the entity warehouse inventory query, which maps a JSON object list to a list.
 */
package kd.occ.ococic.mservice.api.entityinv;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * 实体仓库存接口
 *
 */
public interface EntityInventoryService {

    public List<JSONObject> query(List<JSONObject> list);
}
