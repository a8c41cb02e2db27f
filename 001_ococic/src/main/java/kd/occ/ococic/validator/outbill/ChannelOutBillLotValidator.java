/*
 * Checks lot numbers on channel outbound bills by splitting the batch into reverse-direction bills
 * and normal ones. Normal bills are checked first. For reverse bills, LotHelper is first called
 * with their data entities, and only then are their entries checked. Each lot-enabled entry needs
 * a lot number that matches an ococic_lot row for its item, or, on a reverse bill, an existing lot
 * reference. On save and submit, the matching lot's ID is written back to the entry. The field
 * currentDataEntity is shared so that entry-level checks know which bill an error belongs to.
 */
package kd.occ.ococic.validator.outbill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ococic.business.helper.LotHelper;
import kd.occ.ococic.util.StringUtils;

/**
 * 外部分销出库单校验批号信息
 * 
 */
public class ChannelOutBillLotValidator extends AbstractValidator
{

	/**
	 * Set in doValidatorBillEntities before each bill's entries are checked, so validateLotNumber
	 * can report errors without receiving the bill.
	 */
	private ExtendedDataEntity currentDataEntity = null;

	private List<ExtendedDataEntity> oppositeBills = new ArrayList<>();
	private List<ExtendedDataEntity> normalBills = new ArrayList<>();

	/**
	 * Holds the data entities of the reverse bills, in the same order as oppositeBills, for the
	 * single LotHelper call.
	 */
	private List<DynamicObject> waitCreateLotNumbers = new ArrayList<>();

	@Override
	public void validate()
	{
		for (ExtendedDataEntity dataEntity : dataEntities)
		{
			if (this.isOppositiveOutDirection(dataEntity.getDataEntity()))
			{
				oppositeBills.add(dataEntity);
				waitCreateLotNumbers.add(dataEntity.getDataEntity());
			} else
			{
				normalBills.add(dataEntity);
			}
		}

		doValidatorBillEntities(normalBills, false);

		if (!CollectionUtils.isEmpty(oppositeBills))
		{
			// 反方向出库单先生成批号，再校验
			LotHelper.saveLotByDynamicObjects(this.waitCreateLotNumbers, "ococic_channeloutbill");
			// Passing true lets an entry that already has a lot reference pass the existence check
			// even when no lot row matches its number and item.
			doValidatorBillEntities(oppositeBills, true);
		}

	}

	/**
	 * The parameter hides the inherited dataEntities, so only the given sublist is walked.
	 */
	private void doValidatorBillEntities(List<ExtendedDataEntity> dataEntities, boolean isOppositeOut)
	{
		if (CollectionUtils.isEmpty(dataEntities))
		{
			return;
		}
		for (ExtendedDataEntity dataEntity : dataEntities)
		{
			currentDataEntity = dataEntity;
			DynamicObject entity = dataEntity.getDataEntity();

			DynamicObjectCollection entries = entity.getDynamicObjectCollection("billentry");
			for (int i = 0; i < entries.size(); i++)
			{
				DynamicObject entry = entries.get(i);
				// The index is zero-based, and error messages show it plus one, so the first entry
				// reads as row 1.
				validateEntryData(entry, i, isOppositeOut);
			}
		}
	}

	/**
	 * 校验批号信息
	 * 
	 * @param entry
	 */
	private void validateEntryData(DynamicObject entry, int i, boolean isOppositeOut)
	{

		validateLotNumber(isOppositeOut, entry, i);

	}

	/**
	 * 校验分录-批号和辅助属性
	 * 
	 * @param isOppositeOut
	 * @param entry
	 * @param i
	 */
	private void validateLotNumber(boolean isOppositeOut, DynamicObject entry, int i)
	{

		if (null == entry)
		{
			return;
		}
		DynamicObject item = entry.getDynamicObject("itemid");
		if (null == item)
		{
			return;
		}
		// Entries whose item does not use lots are skipped, as are entries with no row or no item.
		boolean enablelot = item.getBoolean("enablelot");
		if (!enablelot)
		{
			return;
		}
		String lotNum = entry.getString("lotnumber");
		DynamicObject lotId = entry.getDynamicObject("lotid");
		// A blank lot number is an error for both directions.
		if (StringUtils.isEmpty(lotNum))
		{
			this.addErrorMessage(this.currentDataEntity, "第" + (i + 1) + "行分录，批号未输入；请检查！");
			return;
		}

		// Looks up lots with this exact number for this entry's item and fetches only their id and
		// auxiliary property columns.
		DynamicObjectCollection lotColl = QueryServiceHelper.query("ococic_lot",
				String.join(",", "id", "auxptyid"),
				new QFilter[]
				{ new QFilter("number", "=", lotNum)
						.and(new QFilter("itemid", "=", item.getPkValue())) });

		// The entry passes if the query found a lot, or if it is on a reverse bill and already has
		// a lot reference. For example, lot L1 on a normal bill with no matching row fails here.
		if (!((isOppositeOut && lotId != null) || !CommonUtils.isNull(lotColl)))
		{
			this.addErrorMessage(this.currentDataEntity, "第" + (i + 1) + "行分录，批号不存在，请检查。");
			return;
		}
		// 保存、提交时，按辅助属性将系统中已存在的批号回填到分录的lotid
		if ("save".equals(this.getOperateKey()) || "submit".equals(this.getOperateKey()))
		{
			// 处理批号和辅助属性
			long auxptyId = DynamicObjectUtils.getPkValue(entry, "auxptyid");
			// 分组key为辅助属性，value为自己本身
			Map<Long, List<DynamicObject>> lotMap = lotColl.stream()
					.collect(Collectors.groupingBy(obj -> obj.getLong("auxptyid")));
			List<DynamicObject> list = lotMap.get(auxptyId);
			if (!CommonUtils.isNull(list))
			{
				entry.set("lotid_id", list.get(0).getLong("id"));
			}
		}
		// 反方向出库单的批号与商品匹配不到时报错
		if ((isOppositeOut && lotId != null) && CommonUtils.isNull(lotColl) && null != lotId)
		{
			this.addErrorMessage(this.currentDataEntity, "第" + (i + 1) + "行分录，批号与商品不一致，请检查。");
			return;
		}
	}

	/**
	 * 判断单据是否是反方向的
	 * 
	 * @return 出库方向为"2"时返回true
	 */
	private boolean isOppositiveOutDirection(DynamicObject entity)
	{
		if (null == entity)
		{
			return false;
		}

		// Any value other than "2", including a missing one, counts as a normal outbound bill.
		String outDirection = entity.getString("outdirection");
		if ("2".equals(outDirection))
		{
			return true;
		}
		return false;
	}

}
