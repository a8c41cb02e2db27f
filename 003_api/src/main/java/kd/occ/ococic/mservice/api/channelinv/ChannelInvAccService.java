package kd.occ.ococic.mservice.api.channelinv;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * 渠道库存更新接口
 *
 */
public interface ChannelInvAccService {
	/**
	 * 履行单据终止、收货单、销售单 库存更新接口
	 * 
	 * @param list
	 */
	public void updateChannelInvAcc(List<JSONObject> list);
	
	/**
	 * Audit-time check taking bill ids instead of JSON rows, with the same Long-keyed result as
	 * checkChannelInvAccData.
	 */
	public Map<Long,List<String>> checkChannelInvAccDataByBillAudit(List<Long> fulbillIds,String operate);
	
	/**
	 * Unaudit counterpart of the audit check, with the same parameters and result shape.
	 */
	public Map<Long,List<String>> checkChannelInvAccDataByBillUnAudit(List<Long> fulbillIds,String operate);
	
	/**
	 * 校验渠道库存数据
	 * 
	 * @param list
	 * @return Map<Long, List<String>>
	 */
	public Map<Long, List<String>> checkChannelInvAccData(List<JSONObject> list);
	
	/**
	 * 特别库存更新接口
	 * 
	 * @param list
	 * @param isSpecial
	 */
	public void updateChannelInvAcc(List<JSONObject> list,boolean isSpecial);
	
	
	
	
	
}
