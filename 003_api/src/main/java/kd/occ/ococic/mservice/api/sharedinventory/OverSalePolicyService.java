package kd.occ.ococic.mservice.api.sharedinventory;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * 超卖策略管理
 *
 */
public interface OverSalePolicyService {

    /* 匹配超卖 */
    List<JSONObject> matchOverSalePolicy(List<JSONObject> params);

    /* 占用超卖记录 */
    List<JSONObject> occupancyOverSalePolicy(List<JSONObject> params);

    /* 按单据释放超卖记录 */
    void releaseOverSalePolicy(String action, Map<Long, List<Long>> billTypeAndIds);
}
