/*
 * Declares the allotment inventory result contract, where query, reserve and release each map a
 * JSON object list to a list.
 */
package kd.occ.ococic.mservice.api.allot;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * 调拨库存结果接口
 *
 */
public interface AllotResultService {

    List<JSONObject> query(List<JSONObject> list);

    List<JSONObject> reserve(List<JSONObject> list);
    List<JSONObject> release(List<JSONObject> list);

}
