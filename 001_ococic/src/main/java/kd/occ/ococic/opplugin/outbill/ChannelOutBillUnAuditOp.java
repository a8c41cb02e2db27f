/*
 * Runs the unaudit operation of the channel outbound bill. Three validators are registered first.
 * In the transaction, bill ids go in order to the serial-number unaudit helper, the lot deletion
 * helper and the channel-inventory unaudit helper. Inventory errors are reported per bill and the
 * whole batch is dropped, as in audit. No confirm-delivery step follows.
 */
package kd.occ.ococic.opplugin.outbill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.occ.ococic.business.channelinv.ChannelInvAccHelper;
import kd.occ.ococic.business.helper.LotHelper;
import kd.occ.ococic.business.helper.SnMainFileHelper;
import kd.occ.ococic.util.CommonUtils;
import kd.occ.ococic.validator.invacc.InvAccUpdateUnAuditValidator;
import kd.occ.ococic.validator.outbill.ChannelOutBillUnAuditSNValidator;
import kd.occ.ococic.validator.outbill.StockOutBillUnAuditValidator;

/**
 * 渠道出库单反审核服务插件
 */
public class ChannelOutBillUnAuditOp extends AbstractOperationServicePlugIn {

	/**
	 * @param e 方法参数
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> keys = new ArrayList<>(16);
		keys.add("billno");
		keys.add("billentry.seq");
		keys.add("itemid");
		keys.add("lotid");
		keys.add("lotnumber");
		keys.add("projectid");
		keys.add("productdate");
		keys.add("expiredate");
		keys.add("snquantity");
		keys.add("serialnumber");
		keys.add("serialid");
		keys.add("srcbillentryid");
		keys.add("serialcomment");
		keys.add("chnloutbill_sn");
		keys.add("serialid");

		//是否赠品
		keys.add("present");
		e.getFieldKeys().addAll(keys);
	}

	/**
	 * 操作校验器注册事件
	 *
	 * @param e 方法参数
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		//序列号覆盖带的校验
		e.addValidator(new ChannelOutBillUnAuditSNValidator());
		//渠道库存数量充足性校验
		e.addValidator(new InvAccUpdateUnAuditValidator());
		e.addValidator(new StockOutBillUnAuditValidator());
	}

	/**
	 * 操作事务开始事件，在这个事件最终更新操作数据源，如增加数据、删除数据等
	 *
	 * @param e 方法参数
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		//获取单据数组
		DynamicObject[] bills = e.getDataEntities();
		// Ids are collected in bill order and reused for all three helper calls.
		List<Long> billIdList = new ArrayList<>(bills.length);
		//获取单据Id
		for (DynamicObject bill : bills) {
			billIdList.add(bill.getLong("id"));
		}
		//处理序列号主档
		SnMainFileHelper.saveSnMainFileByUnAudit(billIdList, "ococic_channeloutbill");
		//处理批号档案
		LotHelper.deleteLot(billIdList, "ococic_channeloutbill");
		//处理渠道库存数量
		Map<Long, List<String>> errorMessageData = ChannelInvAccHelper.updateChannelInvAccByBillUnAudit(billIdList,
				"ococic_channeloutbill");

		// Each bill named in the error data gets one Error-level entry carrying its first message.
		// For example, {7: [X]} marks bill 7 with X.
		if (!CommonUtils.isNull(errorMessageData)) {
			for (Map.Entry<Long, List<String>> errorMessageEntry : errorMessageData.entrySet()) {
				List<String> errorMessages = errorMessageEntry.getValue();
				for (DynamicObject bill : bills) {
					if (bill.getLong("id") != errorMessageEntry.getKey()) {
						continue;
					}
					OperateErrorInfo errorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error,
							bill.getPkValue());
					errorInfo.setMessage(errorMessages.get(0));
					operationResult.addErrorInfo(errorInfo);
				}
			}
			// All bills are removed from the operation once any error is found, so no bill in the
			// batch continues through the rest of the operation.
			e.setDataEntities(new DynamicObject[0]);
		}
	}
}
