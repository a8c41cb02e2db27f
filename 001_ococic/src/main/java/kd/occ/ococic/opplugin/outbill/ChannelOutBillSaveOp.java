/*
 * Runs the save operation of the channel outbound bill and fills in lot and serial-number
 * references on its entries. Bills are split by their outdirection code into opposite ("2") and
 * forward lists, which are kept in instance fields. The opposite list is handled first: lot and
 * serial records are created through the helpers, and the ids they return are written back to each
 * entry. Forward bills only look up existing serial-number records by number. Four validators run
 * before this, and nothing is done after the transaction.
 */
package kd.occ.ococic.opplugin.outbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ococic.business.helper.LotHelper;
import kd.occ.ococic.business.helper.SnMainFileHelper;
import kd.occ.ococic.pojo.LotVO;
import kd.occ.ococic.pojo.SnMainFileVO;
import kd.occ.ococic.validator.outbill.ChannelOutBillLotValidatorNew;
import kd.occ.ococic.validator.outbill.ChannelOutBillSNValidator;
import kd.occ.ococic.validator.outbill.StockoutBillSaveValidator;
import kd.occ.ococic.validator.sn.SerialNumberSaveValidator;

/**
 * 渠道出库单保存服务插件
 */
public class ChannelOutBillSaveOp extends AbstractOperationServicePlugIn {

	/**
	 * These lists are filled by beginOperationTransaction and are only appended to, never cleared,
	 * within a call.
	 */
	protected List<DynamicObject> oppositeOutBillEntities = new ArrayList<>(8);
	protected List<DynamicObject> forwardOutBillEntities = new ArrayList<>(8);

	/**
	 * @param e 方法参数
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> keys = new ArrayList<>(32);

		keys.add("billno");
		keys.add("itemid"); // 物料内码
		keys.add("lotid");
		keys.add("lotnumber");
		keys.add("projectid");
		keys.add("productdate");
		keys.add("expiredate");
		keys.add("snquantity");
		keys.add("serialnumber");
		keys.add("serialid");
		keys.add("billentry.seq");
		keys.add("auxptyid");
		keys.add("stockid");
		keys.add("stockaddrid");
		keys.add("srcbillentryid");
		keys.add("serialcomment");
		keys.add("chnloutbill_sn");

		keys.add("outdate");

		keys.add("materielid");
		keys.add("auxptyunitid");
		//是否赠品
		keys.add("present");
		//销售渠道组织
		keys.add("saleorgchannelid");

		e.getFieldKeys().addAll(keys);
	}

	/**
	 * 操作校验器注册事件
	 *
	 * @param e 方法参数
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new StockoutBillSaveValidator());
		e.addValidator(new ChannelOutBillLotValidatorNew());
		e.addValidator(new ChannelOutBillSNValidator());
		e.addValidator(new SerialNumberSaveValidator());
	}

	/**
	 * 操作事务开始事件，在这个事件最终更新操作数据源，如增加数据、删除数据等
	 *
	 * @param e 方法参数
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			// A null code, or any code other than "2", counts as forward.
			if (isOppositeDirection((String) dataEntity.get("outdirection"))) {
				oppositeOutBillEntities.add(dataEntity);
			} else {
				forwardOutBillEntities.add(dataEntity);
			}
		}

		// Opposite bills are processed before forward ones, and each call returns at once for an
		// empty list.
		handlerBillEntities(oppositeOutBillEntities, false);
		handlerBillEntities(forwardOutBillEntities, true);
	}

	/**
	 * 操作事务结束事件，在这个事件中一般是针对操作数据源的信息加工，确认提交后的加工信息
	 *
	 * @param e 方法参数
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
	}

	protected void handlerBillEntities(List<DynamicObject> entities, boolean isOutWay) {
		if (CollectionUtils.isEmpty(entities)) {
			return;
		}

		// 如果是正向，则设置SNId
		if (isOutWay) {
			for (DynamicObject entity : entities) {
				DynamicObjectCollection entries = entity.getDynamicObjectCollection("billentry");
				for (DynamicObject entry : entries) {
					DynamicObject item = entry.getDynamicObject("itemid");
					// Only entries whose material has enableserial set get serial ids. Each id
					// comes from the first ococic_snmainfile row whose number equals the serial
					// number, with one query per serial row.
					if (null != item && item.getBoolean("enableserial")) {
						DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("chnloutbill_sn");
						for (DynamicObject subEntry : subEntries) {
							String snNumber = subEntry.getString("serialnumber");
							DynamicObject[] sns = BusinessDataServiceHelper.load("ococic_snmainfile", "id",
									new QFilter[]{new QFilter("number", "=", snNumber)});
							Long snId = (Long) sns[0].getPkValue();
							subEntry.set("serialid_id", snId);
						}
					}
				}
			}
		} else {
			// The lot helper receives the opposite bills and returns lot records, which are
			// indexed by item id and lot number. For example, (item 10, L1, 500) and (item 10, L2,
			// 501) give {10: {L1: 500, L2: 501}}, so an item 10 entry with lot L2 gets lotid_id
			// 501. When the same item and number appear twice, the last id is kept.
			List<LotVO> lotVOS = LotHelper.saveLotByDynamicObjects(oppositeOutBillEntities, "ococic_channeloutbill");
			Map<Long, Map<String, Long>> itemIdAndLotMap = new HashMap<>();
			for (LotVO vo : lotVOS) {
				itemIdAndLotMap.putIfAbsent(vo.getItemID(), new HashMap<>());
				itemIdAndLotMap.get(vo.getItemID()).put(vo.getNumber(), vo.getLotID());
			}
			if(!CollectionUtils.isEmpty(lotVOS)) {
				for (DynamicObject entity : entities) {
					DynamicObjectCollection entries = entity.getDynamicObjectCollection("billentry");
					for (DynamicObject entry : entries) {
						Long itemId = (Long) entry.getDynamicObject("itemid").getPkValue();
						String lotNumber = entry.getString("lotnumber");
						Map<String, Long> lotNumberIdMap = itemIdAndLotMap.get(itemId);
						// Entries whose item is absent from the map keep their lotid. A mapped
						// item that lacks this lot number gets null written.
						if (!CollectionUtils.isEmpty(lotNumberIdMap)) {
							Long lotId = lotNumberIdMap.get(lotNumber);
							entry.set("lotid_id", lotId);
						}
					}
				}
			}

			// Serial records are created the same way and indexed by item id and serial number.
			// Each serial row of an entry with a mapped item then gets the matching id, or null
			// when its number is absent.
			List<SnMainFileVO> snMainFileVOS = SnMainFileHelper.saveSnMainFileBySave(oppositeOutBillEntities,
					"ococic_channeloutbill");
			Map<Long, Map<String, Long>> itemIdAndSNMap = new HashMap<>();
			for (SnMainFileVO vo : snMainFileVOS) {
				itemIdAndSNMap.putIfAbsent(vo.getItemID(), new HashMap<>());
				itemIdAndSNMap.get(vo.getItemID()).put(vo.getNumber(), vo.getSnMainFileID());
			}
			if (!CollectionUtils.isEmpty(snMainFileVOS)) {
				for (DynamicObject entity : entities) {
					DynamicObjectCollection entries = entity.getDynamicObjectCollection("billentry");
					for (DynamicObject entry : entries) {
						Long itemId = (Long) entry.getDynamicObject("itemid").getPkValue();
						Map<String, Long> snNumberIdMap = itemIdAndSNMap.get(itemId);
						if (!CollectionUtils.isEmpty(snNumberIdMap)) {
							DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("chnloutbill_sn");
							for (DynamicObject subEntry : subEntries) {
								String snNumber = subEntry.getString("serialnumber");
								Long snId = snNumberIdMap.get(snNumber);
								subEntry.set("serialid_id", snId);
							}
						}
					}
				}
			}
		}
	}

	protected boolean isOppositeDirection(String directionCode) {
		// Only the exact string "2" marks the opposite direction, and comparing from the literal
		// side keeps a null code from throwing.
		return "2".equals(directionCode);
	}
}
