package kd.occ.ococic.mservice.api.resourceperminv;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * 资源单位授权库存查询接口
 *
 */
public interface ResourcePermInventoryService {

    /**
     * 查询可用量
     */
    List<JSONObject> queryAvailableInventory(Map<String, Object> map);
}
