package kd.occ.ococic.mservice.api.sn;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * 序列号主档接口
 *
 */
public interface SnMainFileService {

    /**
     * 保存序列号主档
     *
     * @param paramList
     */
    List<JSONObject> saveSnMainFile(List<JSONObject> paramList);

    /**
     * 删除序列号主档
     *
     * @param idList
     */
    void deleteSnMainFile(List<Long> idList,String bill);

    /**
     * 校验序列号数据
     *
     * @param snList
     * @return
     */
    Map<Long,List<String>> checkSnByBill(List<JSONObject> snList,String methodName);

    /**
     * 修改头寸结果覆盖方式处理序列号主档数据
     *
     * @param idList
     */
    void deleteSnMainFileCover(List<JSONObject> idList,String bill);
}
