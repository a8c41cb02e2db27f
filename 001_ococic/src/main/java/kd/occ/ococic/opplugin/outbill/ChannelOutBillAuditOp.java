/*
 * Runs the audit operation of the channel outbound bill ("ococic_channeloutbill"). Field keys are
 * requested first so that the loaded bills carry their entry, lot, serial and channel data. Three
 * validators are then registered. Inside the transaction, the bill ids go in turn to the
 * serial-number, lot and channel-inventory helpers. If the inventory helper reports errors, each
 * failing bill gets an error and the whole batch is dropped from the operation. Otherwise, at
 * transaction end, bills that have an order channel are sent through the "confirmdelivery"
 * operation.
 */
package kd.occ.ococic.opplugin.outbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ococic.business.channelinv.ChannelInvAccHelper;
import kd.occ.ococic.business.helper.LotHelper;
import kd.occ.ococic.business.helper.SnMainFileHelper;
import kd.occ.ococic.validator.invacc.InvAccUpdateAuditValidator;
import kd.occ.ococic.validator.outbill.ChannelOutBillLotValidator;
import kd.occ.ococic.validator.outbill.ChannelOutBillSNValidator;

/**
 * 渠道出库单审核服务插件
 */
public class ChannelOutBillAuditOp extends AbstractOperationServicePlugIn {

	/**
	 * @param e 方法参数
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Every key collected here is added to the operation's field list, so that the validators
		// and helpers can read these fields from the loaded bills.
		List<String> keys = new ArrayList<>(32);
		keys.add("itemid");
		keys.add("auxptyid");
		keys.add("lotid");
		keys.add("lotnumber");
		keys.add("stockid");
		keys.add("stockaddrid");
		keys.add("stocktypeid");
		keys.add("stockstatusid");
		keys.add("ownerid");
		keys.add("ownertype");
		keys.add("keeperid");
		keys.add("keepertype");
		keys.add("projectid");
		keys.add("productdate");
		keys.add("expiredate");
		keys.add("baseunitid");
		keys.add("basequantity");
		keys.add("unitid");
		keys.add("quantity");

		keys.add("auxptyunitid");
		keys.add("auxquantity");

		keys.add("outdirection");
		keys.add("org");
		keys.add("saleorgchannelid");
		keys.add("orderchannelid");
		keys.add("outchannelid");
		keys.add("billno");
		keys.add("snquantity");
		keys.add("serialnumber");
		keys.add("serialid");
		keys.add("materielid");
		keys.add("creator");//创建人
		keys.add("createtime");//创建时间
		keys.add("srcbillentryid");
		keys.add("serialcomment");
		keys.add("chnloutbill_sn");
		keys.add("serialid");
		keys.add("billentry.seq");
		keys.add("outdate");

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
		super.onAddValidators(e);
		//渠道出库单序列号覆盖校验
		e.addValidator(new ChannelOutBillSNValidator());
		//渠道出库单批号生成校验
		e.addValidator(new ChannelOutBillLotValidator());
		//渠道库存台账更新校验
		e.addValidator(new InvAccUpdateAuditValidator());
	}

	/**
	 * 操作事务开始事件，在这个事件最终更新操作数据源，如增加数据、删除数据等
	 *
	 * @param e 方法参数
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		//审核
		//获取单据数组
		DynamicObject[] bills = e.getDataEntities();
		List<Long> billIdList = new ArrayList<>(bills.length);
		//获取单据Id
		for (DynamicObject bill : bills) {
			// Ids are collected in bill order. The serial-number and inventory helpers below work
			// from this id list, while the lot helper receives the bill objects themselves.
			billIdList.add(bill.getLong("id"));
		}
		//保存序列号主档
		SnMainFileHelper.saveSnMainFileByAudit(billIdList, "ococic_channeloutbill");
		//保存渠道批号档案
		LotHelper.saveLotByDynamicObjects(Arrays.asList(bills), "ococic_channeloutbill");
		//保存渠道库存台账
		Map<Long, List<String>> errorMessageData = ChannelInvAccHelper.updateChannelInvAccByBillAudit(billIdList,
				"ococic_channeloutbill");

		// When the inventory helper returns error data, it is keyed by bill id and only the first
		// message for each id is reported. For example, {101: [A, B]} with bills 101 and 102
		// yields one error on bill 101 carrying A.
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
			// Emptying the data entities removes every bill in the batch, including those without
			// errors, so later stages of the operation, such as endOperationTransaction, get no
			// bills to process.
			e.setDataEntities(new DynamicObject[0]);
		}
	}

	/**
	 * 操作事务结束事件，在这个事件中一般是针对操作数据源的信息加工，确认提交后的加工信息
	 *
	 * @param e 方法参数
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dataArray = e.getDataEntities();
		if (dataArray != null && dataArray.length > 0) {
			//对有订货渠道的单据执行确认发货
			List<DynamicObject> dataList = Arrays.asList(dataArray);
			// Only bills whose order channel id is above zero are kept. With order channels 0, 5
			// and 7 on three bills, the last two are confirmed.
			dataList = dataList.stream().filter(r -> r.getLong("orderchannelid_id") > 0).collect(Collectors.toList());
			if (dataList != null && !dataList.isEmpty()) {
				OperationResult result = OperationServiceHelper.executeOperate("confirmdelivery",
						"ococic_channeloutbill", dataList.toArray(new DynamicObject[dataList.size()]),
						CommonUtils.getOperateOption());
				if (!result.isSuccess()) {
					// A failed confirm-delivery is turned into an exception that carries the
					// collected error text, so the audit does not end normally while bills are
					// left unconfirmed.
					throw new KDBizException(OperationResultUtil.getErrorInfoMsg(result));
				}
			}
		}
		super.endOperationTransaction(e);
	}
}
