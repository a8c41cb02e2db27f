package kd.occ.ococic.mservice.api.sharedinventory;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * 规则匹配
 *
 */
public interface MatchDistributionRulesService {


    /**
     *  规则匹配
     *
     * @param param
     * @return List<JSONObject>
     */
    List<JSONObject> matchDistributionRules(List<JSONObject> param);
}
