package kd.occ.ococic.mservice.api.lot;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * 批号主档接口
 *
 */
public interface LotService {

    /**
     * 保存批号主档
     *
     * @param list
     * @return
     */
    List<JSONObject> saveLot(List<JSONObject> list);

    /**
     * 删除批号主档
     *
     * @param idList
     */
    void deleteLot(List<Long> idList, String bill);
}
