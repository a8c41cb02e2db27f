/*
 * Declares one available-quantity query that takes ouId, resId and the Long set invSet and returns
 * JSON objects.
 */
package kd.occ.ococic.mservice.api.sharedinventory;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Set;

/**
* 查询可用量
*
*/
public interface AvailableInventoryService {

    List<JSONObject> queryAvailableInventory(long ouId, long resId, Set<Long> invSet);
}
