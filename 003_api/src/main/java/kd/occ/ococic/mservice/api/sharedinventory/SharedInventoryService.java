package kd.occ.ococic.mservice.api.sharedinventory;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 共享库存查询接口
 *
 */
public interface SharedInventoryService {

    /**
     *  匹配履约仓
     *
     * @param params
     * @return List<JSONObject>
     */
    List<JSONObject> matchDistributionWarehouse(List<JSONObject> params);

    /**
     * 释放预占
     * param billTypeNumber
     * param id
     */
    void reserveRemove(Object billTypeNumber, Object id);

    /**
     * 释放预占
     * param idS
     */
    void reserveRemove(Object idS);

    /**
     * 预占接口
     * @param param
     * @return List<JSONObject>
     */
    List<JSONObject> reserve(DynamicObject param);


}
