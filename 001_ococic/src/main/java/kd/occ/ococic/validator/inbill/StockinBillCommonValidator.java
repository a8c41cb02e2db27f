/*
 * Validates stock-in bills before they are saved or submitted, recording each problem on the bill
 * through addErrorMessage instead of stopping at the first failure. validate checks each bill's
 * header fields and requires at least one row in "billentry". The row-level checks chain together:
 * validateEntryData runs the required-field checks and then the lot checks. The lot checks pick
 * one of two paths by the header's "inway" value. Both paths look up "ococic_lot" records by item
 * and lot number. The inbound path can also delete lot records through LotHelper, or write a
 * matched lot id back into the row being validated.
 */
package kd.occ.ococic.validator.inbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ococic.business.helper.LotHelper;
import kd.occ.ococic.util.DateUtils;
import kd.occ.ococic.util.StringUtils;

/**
 * Extends the platform's AbstractValidator, whose dataEntities field supplies the bills and whose
 * addErrorMessage records failures against each one; no check here throws to end the loop.
 */
public class StockinBillCommonValidator extends AbstractValidator {

	@Override
	public void validate() {
		// Each bill is checked on its own; header errors do not prevent the row-count check, so
		// one bill can collect several messages.
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject entity = dataEntity.getDataEntity();
			// 表头信息校验
			validateBillHeader(dataEntity, entity);

			// 分录校验
			DynamicObjectCollection entries = entity.getDynamicObjectCollection("billentry");
			// An empty row collection adds one error for the bill; rows are not inspected further
			// inside validate.
			if (entries.size() == 0) {
				this.addErrorMessage(dataEntity, "\u81f3\u5c11\u8981\u6709\u4e00\u6761\u5206\u5f55");
			}
		}

	}

	/**
	 * Flags lot numbers whose rows do not each form a single unique identity. Each row gives an
	 * identity string built from item, auxiliary property, lot, dates, warehouse, location, stock
	 * status and type, owner, keeper and the ispresent flag. The identities are then tallied per
	 * lot number.
	 */
	private void examEntryLotDuplicate(ExtendedDataEntity dataEntity, List<DynamicObject> lotEntryCollection) {
		// IdentityHashMap compares keys by reference, so two rows with equal lot-number text held
		// in distinct String objects become two entries here, while the same String object passed
		// twice keeps only the last identity.
		Map<String, String> lotIdentities = new IdentityHashMap<String, String>();

		for (DynamicObject entryDynObj : lotEntryCollection) {

			// A missing reference contributes 0 instead of an id, so rows lacking warehouse, owner
			// and similar fields still produce a comparable identity string.
			long itemId = entryDynObj.getDynamicObject("itemid") == null ? 0 : entryDynObj.getLong("itemid_id");
			long auxptyId = entryDynObj.getDynamicObject("auxptyid") == null ? 0 : entryDynObj.getLong("auxptyid_id");
			String lotnumber = entryDynObj.getString("lotnumber");
			long lotNumberId = entryDynObj.get("lotnumberid") == null ? 0 : entryDynObj.getLong("lotnumberid_id");
			Date productDate = DateUtils.getDataFormat(entryDynObj.getDate("producedate"), true);
			Date effectDate = DateUtils.getDataFormat(entryDynObj.getDate("expirydate"), false);
			long wareHouseId = entryDynObj.getDynamicObject("warehouse") == null ? 0
					: entryDynObj.getLong("warehouse_id");
			long locationId = entryDynObj.getDynamicObject("locationid") == null ? 0
					: entryDynObj.getLong("locationid_id");
			long stockstatus = entryDynObj.getDynamicObject("stockstatus") == null ? 0
					: entryDynObj.getLong("stockstatus_id");
			long stocktype = entryDynObj.getDynamicObject("stocktype") == null ? 0
					: entryDynObj.getLong("stocktype_id");
			long ownerid = entryDynObj.getDynamicObject("ownerid") == null ? 0 : entryDynObj.getLong("ownerid_id");
			long keeperid = entryDynObj.getDynamicObject("keeperid") == null ? 0 : entryDynObj.getLong("keeperid_id");

			String ispresent;
			// The cast unboxes the value, so ispresent must be non-null; true becomes "a" and
			// false "b" in the identity.
			if ((Boolean) entryDynObj.get("ispresent")) {
				ispresent = "a";
			} else {
				ispresent = "b";
			}
			String lotIdentity = StringUtils.join("_", itemId, auxptyId, lotnumber, lotNumberId,
					productDate, effectDate, wareHouseId, locationId, stockstatus, stocktype, ownerid, keeperid,
					ispresent);
			lotIdentities.put(lotnumber, lotIdentity);

		}

		// Unlike the map above, this HashMap merges keys by equal text, so two rows carrying lot
		// "L1" meet under one key here.
		Map<String, Map<String, Integer>> countEntities = new HashMap<String, Map<String, Integer>>();
		for (Map.Entry<String, String> lotIdentity : lotIdentities.entrySet()) {
			if (!countEntities.containsKey(lotIdentity.getKey())) {
				Map<String, Integer> lotRowEntity = new HashMap<String, Integer>();
				lotRowEntity.put(lotIdentity.getValue(), 1);
				countEntities.put(lotIdentity.getKey(), lotRowEntity);
			} else {
				// The count only rises when the later row's identity equals the stored one. A row
				// with the same lot number but a different identity leaves the stored count
				// unchanged.
				if (countEntities.get(lotIdentity.getKey()).containsKey(lotIdentity.getValue())) {
					Map<String, Integer> revisedRowEntity = new HashMap<String, Integer>();
					revisedRowEntity.put(lotIdentity.getValue(),
							(countEntities.get(lotIdentity.getKey()).get(lotIdentity.getValue())) + 1);
					countEntities.put(lotIdentity.getKey(), revisedRowEntity);
				}
			}
		}
		for (Map.Entry<String, Map<String, Integer>> m : countEntities.entrySet()) {
			// The inner map holds one entry, so its text looks like "{identity=2}". Splitting on
			// "=" gives "2}" as rs[1], which is placed after "{" in the message to read "{2}".
			String[] rs = m.getValue().toString().split("=");
			String v = rs[1];
			// A lot number is reported when its single stored count is no longer 1. For example,
			// two matching "L1" rows give count 2 and one error.
			if (!m.getValue().containsValue(1)) {
				this.addErrorMessage(dataEntity, "\u6279\u53f7\u4e3a" + m.getKey() + "\u7684\u5206\u5f55\uff0c\u51fa\u73b0\u4e86{" + v + "\u6b21\uff0c\u8bf7\u68c0\u67e5");
			}

		}
	}

	/**
	 * 表头数据校验
	 */
	private void validateBillHeader(ExtendedDataEntity dataEntity, DynamicObject entity) {
		// 单号
		String billno = entity.getString("billno");
		// Each header check tests for null only, and none returns early, so every missing header
		// field is reported in one pass.
		if (billno == null) {
			this.addErrorMessage(dataEntity, "\u7f3a\u5c11\u5165\u5e93\u5355\u53f7");
		}
		// 单据类型
		DynamicObject billtypeid = entity.getDynamicObject("billtypeid");
		if (billtypeid == null) {
			this.addErrorMessage(dataEntity, "\u7f3a\u5c11\u5355\u636e\u7c7b\u578b");
		}
		// 入库渠道
		Object inchannelid = entity.getString("inchannelid");
		if (inchannelid == null) {
			this.addErrorMessage(dataEntity, "\u7f3a\u5c11\u5165\u5e93\u6e20\u9053");
		}
		// 销售组织
		Object org = entity.getString("org");
		if (org == null) {
			this.addErrorMessage(dataEntity, "\u7f3a\u5c11\u9500\u552e\u7ec4\u7ec7");
		}
		// 入库方向
		Object inway = entity.getString("inway");
		if (inway == null) {
			this.addErrorMessage(dataEntity, "\u7f3a\u5c11\u5165\u5e93\u65b9\u5411");
		}
		// 不同的单据类型，销售组织的校验
		if (null != billtypeid) {
			String billTypeNumber = billtypeid.getString("number");
			if ("ococic_in_sys009".equals(billTypeNumber)) {
				// 供货渠道
				Object supplychannelid = entity.getString("supplychannelid");
				if (supplychannelid == null) {
					this.addErrorMessage(dataEntity, "\u7f3a\u5c11\u4f9b\u8d27\u6e20\u9053");
				}
			} else {
				// 销售组织
				Object saleOrg = entity.getString("saleorg");
				if (saleOrg == null) {
					this.addErrorMessage(dataEntity, "\u7f3a\u5c11\u9500\u552e\u7ec4\u7ec7");
				}
			}
		}
		// 入库方式
		Object intype = entity.getString("intype");
		if (intype == null) {
			this.addErrorMessage(dataEntity, "\u7f3a\u5c11\u5165\u5e93\u65b9\u5f0f");
		}
		// 入库日期
		Object instocktime = entity.getString("instocktime");
		if (instocktime == null) {
			this.addErrorMessage(dataEntity, "\u7f3a\u5c11\u5165\u5e93\u65e5\u671f");
		}
		// 币别
		Object settlecurrencyid = entity.getString("settlecurrencyid");
		if (settlecurrencyid == null) {
			this.addErrorMessage(dataEntity, "\u7f3a\u5c11\u5e01\u522b");
		}

	}

	/**
	 * 分录数据校验
	 */
	private void validateEntryData(ExtendedDataEntity dataEntity, DynamicObject entry, int i) {
		// 1.必填校验
		checkEntryCompulsory(dataEntity, entry, i);
		// 2.批号规则、商品是否启用了批号：商品启用了批号，那么就必须要有批号，而且检查商品、批号、辅助属性组合的批次号主数据是否存在
		checkItemLotNumber(dataEntity, entry, i);

	}

	/**
	 * Stops at the first failing check, so this method adds at most one error per row. rowNo is
	 * zero-based, and the messages show rowNo + 1, so index 0 reads as row 1.
	 */
	private void checkEntryCompulsory(ExtendedDataEntity dataEntity, DynamicObject rowObj, int rowNo) {
		// 商品编码
		DynamicObject itemid = (DynamicObject) rowObj.get("itemid");
		if (null == itemid) {
			this.addErrorMessage(dataEntity, "\u7b2c" + (rowNo + 1) + "\u884c\uff0c\u5546\u54c1\u7f16\u7801\u4e0d\u5b58\u5728");
			return;
		}
		// 查询基础资料商品的辅助属性
		Long materialId = itemid.getLong("material.id");
		// Loads only the isuseauxpty flag of the item's material from "bd_material". The auxiliary
		// property is mandatory only when that flag is set.
		DynamicObject material = BusinessDataServiceHelper.loadSingle("bd_material", "isuseauxpty",
				new QFilter[] { new QFilter("id", "=", materialId) });
		boolean useAuxpty = material.getBoolean("isuseauxpty");
		if (useAuxpty) {
			DynamicObject auxpty = (DynamicObject) rowObj.get("auxptyid");
			if (auxpty == null) {
				this.addErrorMessage(dataEntity, "\u7b2c" + (rowNo + 1) + "\u884c\uff0c\u8f85\u52a9\u5c5e\u6027\u672a\u586b\u5199");
				return;
			}
		}

		// 计量单位
		Object unitid = (DynamicObject) rowObj.get("unitid");
		if (unitid == null) {
			this.addErrorMessage(dataEntity, "\u7b2c" + (rowNo + 1) + "\u884c\uff0c\u8ba1\u91cf\u5355\u4f4d\u4e0d\u5b58\u5728");
			return;
		}
		// 数量
		BigDecimal qty = (BigDecimal) rowObj.get("qty");
		// Only a negative qty fails here. The base quantity check below also rejects zero, so a
		// row with qty 0 passes this test but fails on a baseqty of 0.
		if (BigDecimal.ZERO.compareTo(qty) > 0) {
			this.addErrorMessage(dataEntity, "\u7b2c" + (rowNo + 1) + "\u884c\uff0c\u6570\u91cf\u4e0d\u6b63\u786e\uff0c\u8bf7\u68c0\u67e5");
			return;
		}
		// 基本计量单位
		Object baseunitid = (DynamicObject) rowObj.get("baseunitid");
		if (baseunitid == null) {
			this.addErrorMessage(dataEntity, "\u7b2c" + (rowNo + 1) + "\u884c\uff0c\u57fa\u672c\u8ba1\u91cf\u5355\u4f4d\u4e0d\u5b58\u5728");
			return;
		}
		// 基本数量
		BigDecimal baseqty = (BigDecimal) rowObj.get("baseqty");
		if (BigDecimal.ZERO.compareTo(baseqty) >= 0) {
			this.addErrorMessage(dataEntity, "\u7b2c" + (rowNo + 1) + "\u884c\uff0c\u57fa\u672c\u6570\u91cf\u4e0d\u6b63\u786e\uff0c\u8bf7\u68c0\u67e5");
			return;
		}
		// 仓库, 启用货位的时候，货位不能为空
		DynamicObject warehouse = (DynamicObject) rowObj.get("warehouse");
		if (warehouse == null) {
			this.addErrorMessage(dataEntity, "\u7b2c" + (rowNo + 1) + "\u884c\uff0c\u4ed3\u5e93\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5");
			return;
		} else {
			// The warehouse's enablelocation flag is unboxed, and only when it is true must the
			// row carry a location.
			Boolean locationStatus = (Boolean) warehouse.get("enablelocation");
			if (locationStatus) {
				// 仓位
				DynamicObject location = (DynamicObject) rowObj.get("locationid");
				if (location == null) {
					this.addErrorMessage(dataEntity, "\u7b2c" + (rowNo + 1) + "\u884c\uff0c\u4ed3\u5e93\u5df2\u542f\u7528\u4ed3\u4f4d\uff0c\u8bf7\u68c0\u67e5\u4ed3\u4f4d\u662f\u5426\u8f93\u5165");
					return;
				}
			}
		}
		// 库存状态
		DynamicObject stockstatus = (DynamicObject) rowObj.get("stockstatus");
		if (stockstatus == null) {
			this.addErrorMessage(dataEntity, "\u7b2c" + (rowNo + 1) + "\u884c\uff0c\u5e93\u5b58\u72b6\u6001\u4e0d\u5b58\u5728");
			return;
		}
		// 库存类型
		DynamicObject stocktype = (DynamicObject) rowObj.get("stocktype");
		if (stocktype == null) {
			this.addErrorMessage(dataEntity, "\u7b2c" + (rowNo + 1) + "\u884c\uff0c\u5e93\u5b58\u7c7b\u578b\u4e0d\u5b58\u5728");
			return;
		}
		// 货主
		DynamicObject ownerid = (DynamicObject) rowObj.get("ownerid");
		if (ownerid == null) {
			this.addErrorMessage(dataEntity, "\u7b2c" + (rowNo + 1) + "\u884c\uff0c\u8d27\u4e3b\u4e0d\u5b58\u5728");
			return;
		}
		// 货主类型
		String ownertype = (String) rowObj.get("ownertype");
		if (ownertype == null) {
			this.addErrorMessage(dataEntity, "\u7b2c" + (rowNo + 1) + "\u884c\uff0c\u8d27\u4e3b\u7c7b\u578b\u4e0d\u5b58\u5728");
			return;
		}
		// 保管者
		DynamicObject keeperid = (DynamicObject) rowObj.get("keeperid");
		if (keeperid == null) {
			this.addErrorMessage(dataEntity, "\u7b2c" + (rowNo + 1) + "\u884c\uff0c\u4fdd\u7ba1\u8005\u4e0d\u5b58\u5728");
			return;
		}
		// 保管者类型
		String keepertype = (String) rowObj.get("keepertype");
		if (keepertype == null) {
			this.addErrorMessage(dataEntity, "\u7b2c" + (rowNo + 1) + "\u884c\uff0c\u4fdd\u7ba1\u8005\u7c7b\u578b\u4e0d\u5b58\u5728");
			return;
		}

		// 序列号,如果启用了序列号，则必须填写
		DynamicObject bill = dataEntity.getDataEntity();
		// The serial-number requirement is skipped when the bill type parameter's intype is "G",
		// compared case-insensitively. Otherwise an item with enableserial needs at least one row
		// in "subentryentity".
		String inType = getBillTypeParamInType(bill);
		boolean enableserial = itemid.getBoolean("enableserial");
		if (!"G".equalsIgnoreCase(inType)) {
			if (enableserial) {
				DynamicObjectCollection subRowObj = rowObj.getDynamicObjectCollection("subentryentity");
				if (subRowObj.size() == 0) {
					this.addErrorMessage(dataEntity, "\u7b2c" + (rowNo + 1) + "\u884c\uff0c\u5546\u54c1\u5df2\u542f\u7528\u5e8f\u5217\u53f7\uff0c\u8bf7\u586b\u5199\u5e8f\u5217\u53f7");
					return;
				}
			}
		}

		// 当“生产日期”和“有效期至”同时有值，需要校验“生产日期”不能大于“有效期至”
		Date productionDate = rowObj.getDate("producedate");
		Date validtoDate = rowObj.getDate("expirydate");
		// Both dates must be present to compare. Equal dates pass, and only a production date
		// strictly after the expiry date is reported.
		if (productionDate != null && validtoDate != null) {
			if (productionDate.after(validtoDate)) {
				this.addErrorMessage(dataEntity, "\u7b2c" + (rowNo + 1) + "\u884c\uff0c\u751f\u4ea7\u65e5\u671f\u5927\u4e8e\u6709\u6548\u671f");
				return;
			}
		}

		return;
	}

	/**
	 * Runs the lot checks only for rows whose item has enablelot set; other rows and null rows
	 * return without error.
	 */
	private void checkItemLotNumber(ExtendedDataEntity dataEntity, DynamicObject rowObj, int rowNo) {
		// 如果是商品启用了批号，校验批号
		if (rowObj != null && rowObj.get("itemid") != null) {
			boolean enableFlag = ((DynamicObject) rowObj.get("itemid")).getBoolean("enablelot");
			if (enableFlag) {
				// 启用了，则必须要有批号
				String lotNum = (String) rowObj.get("lotnumber");

				// An empty lot number on a lot-managed item is reported, and the lookups that
				// follow are skipped, since they all key on the lot number.
				if (StringUtils.isEmpty(lotNum)) {
					this.addErrorMessage(dataEntity, "\u7b2c" + (rowNo + 1) + "\u884c\uff0c\u6279\u53f7\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5");
					return;
				}

				// 获取商品id
				Long itemId = DynamicObjectUtils.getDynamicObjectLPkValue(rowObj, "itemid");
				// 获取批号
				String LotNumber = rowObj.get("lotnumber").toString();

				// 查询基础资料商品的辅助属性
				Long materialId = ((DynamicObject) rowObj.get("itemid")).getLong("material.id");
				// Repeats the material lookup from checkEntryCompulsory. auxptyId stays null
				// unless the material uses auxiliary properties and the row has one, which widens
				// the banned-lot search to all auxiliary values.
				DynamicObject material = BusinessDataServiceHelper.loadSingle("bd_material", "isuseauxpty",
						new QFilter[] { new QFilter("id", "=", materialId) });
				boolean useAuxpty = material.getBoolean("isuseauxpty");

				// 辅助属性值
				Long auxptyId = null;

				if (useAuxpty) {
					DynamicObject auxpty = (DynamicObject) rowObj.get("auxptyid");
					if (auxpty != null) {
						auxptyId = auxpty.getLong("id");
					}
				}

				// 如果选择了禁用的批号，报错
				checkWhetherLotNumBanned(dataEntity, itemId, LotNumber, rowNo, auxptyId);

				// 入库方向为1时校验入库批次档案，否则校验批号是否存在
				boolean inWayFlag = isOppositeDirection(dataEntity, rowNo);
				// An "inway" of "1" takes the inbound-archive path, which may delete or link lot
				// records. Any other value, including null, takes the plain existence check.
				if (inWayFlag) {
					checkInWayBatchArchive(dataEntity, rowNo, rowObj);
				} else {
					checkItemBatchNumberExists(dataEntity, rowNo, rowObj);
				}
			}

			return;
		}
	}

	/**
	 * 检查选择的批号是否被禁用
	 * 
	 * @param dataEntity
	 */
	private void checkWhetherLotNumBanned(ExtendedDataEntity dataEntity, Long itemid, String number, int rowNo,
			Long auxptyId) {

		// Looks for "ococic_lot" records of this item and number whose enable field is "0". Any
		// hit means the chosen lot is disabled.
		QFilter itemidFilter = new QFilter("itemid", "=", itemid);
		QFilter numberFilter = new QFilter("number", "=", number);
		QFilter enableFilter = new QFilter("enable", "=", "0");
		QFilter auxptyIdFilter = null;
		// The auxiliary-property filter is added only when an id is given; otherwise the array
		// carries null in its place.
		if (auxptyId != null) {
			auxptyIdFilter = new QFilter("auxptyid", "=", auxptyId);
		}

		DynamicObject[] result = BusinessDataServiceHelper.load("ococic_lot", "id",
				new QFilter[] { itemidFilter, numberFilter, enableFilter, auxptyIdFilter });
		if (null != result) {
			if (result.length > 0) {
				this.addErrorMessage(dataEntity, "\u7b2c" + (rowNo + 1) + "\u884c,\u5546\u54c1\u5b58\u5728\u7981\u7528\u7684\u6279\u53f7\uff0c\u8bf7\u68c0\u67e5");

				return;
			}
		}

	}

	/**
	 * 校验商品批次编号是否存在
	 *
	 * @param dataEntity
	 * @param rowNo
	 * @param rowObj
	 */
	private void checkItemBatchNumberExists(ExtendedDataEntity dataEntity, int rowNo, DynamicObject rowObj) {
		// Makes two lookups with the same item and number filters. checkLotExist reads the item id
		// from the referenced object, and checkLotNumber reads it through DynamicObjectUtils. The
		// two lookups produce different messages: missing lot versus lot not matching the item.
		boolean status = false;

		if (null != rowObj) {
			status = checkLotExist((String) rowObj.get("lotnumber"), rowObj);
			if (!status) {
				this.addErrorMessage(dataEntity, "\u7b2c" + (rowNo + 1) + "\u884c\uff0c\u6279\u53f7\u4e0d\u5b58\u5728\uff0c\u4e0d\u5141\u8bb8\u4fdd\u5b58");
				return;
			}

			Long lotID = checkLotNumber(DynamicObjectUtils.getDynamicObjectLPkValue(rowObj, "itemid"),
					rowObj.get("lotnumber").toString());
			// checkLotNumber returns 0 when no lot record matches, which is reported as a lot that
			// does not belong to the item.
			if (lotID == 0L) {
				// 批次与商品不一致
				this.addErrorMessage(dataEntity, "\u7b2c" + (rowNo + 1) + "\u884c\uff0c\u6279\u53f7\u4e0e\u5546\u54c1\u4e0d\u4e00\u81f4\uff0c\u8bf7\u68c0\u67e5");
				return;
			}
		}

		return;
	}

	/**
	 * 校验入库批次记录是否存在
	 *
	 * @param dataEntity
	 * @param rowNo
	 * @param rowObj
	 */

	private void checkInWayBatchArchive(ExtendedDataEntity dataEntity, int rowNo, DynamicObject rowObj) {
		if (rowObj != null) {
			// 批号是否存在，不存在返回
			boolean existFlag = checkLotExist(rowObj.get("lotnumber").toString(), rowObj);
			// A lot number with no "ococic_lot" record for this item is not an error on this path;
			// the method simply returns.
			if (!existFlag) {
				return;
			}

			// 获取商品id
			long itemId = DynamicObjectUtils.getDynamicObjectLPkValue(rowObj, "itemid");
			// 获取批号
			String LotNumber = rowObj.get("lotnumber").toString();

			// Fetches id and auxptyid for every lot with this number and item, so one lot number
			// may map to several records that differ by auxiliary property.
			DynamicObjectCollection lotColl = QueryServiceHelper.query("ococic_lot",
					String.join(",", "id", "auxptyid"), new QFilter[] {
							new QFilter("number", "=", LotNumber).and(new QFilter("itemid", "=", itemId)) });

			// When CommonUtils.isNull treats the query result as empty, the movement-trace count
			// decides the outcome. A result of 2 is reported as a lot not matching the item.
			// Results of 0 or 1 delete the lot id found by getLotIdFromLotTbl through
			// LotHelper.deleteLot, with "ococic_channelinbill" as the entity.
			if (CommonUtils.isNull(lotColl)) {
				Long returned_data = checkQtyFromLOtTrace(itemId, rowObj);
				if (returned_data.compareTo(1L) > 0) {
					// 批次与商品不一致
					this.addErrorMessage(dataEntity, "\u7b2c" + (rowNo + 1) + "\u884c\uff0c\u6279\u53f7\u4e0e\u5546\u54c1\u4e0d\u4e00\u81f4\uff0c\u8bf7\u68c0\u67e5");
					return;
				} else if (returned_data.compareTo(2L) < 0) {
					Long lotId = getLotIdFromLotTbl(itemId, rowObj);
					List<Long> ids = new ArrayList<>();
					ids.add(lotId);
					LotHelper.deleteLot(ids, "ococic_channelinbill");
				} else if (returned_data.compareTo(0L) == 0) {
					return;
				}

			} else if ("save".equals(getOperateKey()) || "submit".equals(getOperateKey())) {
				long auxptyId = DynamicObjectUtils.getPkValue(rowObj, "auxptyid");
				Map<Long, List<DynamicObject>> lotMap = lotColl.stream()
						.collect(Collectors.groupingBy(obj -> obj.getLong("auxptyid")));
				List<DynamicObject> list = lotMap.get(auxptyId);
				if (!CommonUtils.isNull(list)) {
					// 按辅助属性匹配到批号时，回填批号ID
					rowObj.set("lotnumberid_id", list.get(0).getLong("id"));
				}

			}
		}

		return;
	}

	/**
	 * Returns the id of the first "ococic_lot" record matching the row's lot number and the given
	 * item, or 0 when none is found.
	 */
	private Long getLotIdFromLotTbl(Long itemid, DynamicObject rowObj) {
		Long LotId = 0L;
		// 获取批号
		String LotNumber = rowObj.get("lotnumber").toString();

		// 获取批号id，根据批号，商品，在批号表寻找
		QFilter lotNumberFilter = new QFilter("number", "=", LotNumber);
		QFilter itemIdFilter = new QFilter("itemid", "=", itemid);
		DynamicObject[] result = BusinessDataServiceHelper.load("ococic_lot", "id",
				new QFilter[] { lotNumberFilter, itemIdFilter });

		if (null != result) {
			if (result.length > 0) {
				LotId = result[0].getLong("id");
			}
		}

		return LotId;
	}

	/**
	 * 查询商品批次在批号档案移动记录的数量
	 *
	 * @param itemid
	 * @param rowObj
	 */
	private Long checkQtyFromLOtTrace(Long itemid, DynamicObject rowObj) {
		// Returns 0 when no lot matches the item and number, and 1 when the lot has fewer than two
		// "ococic_lotmovetrack" records. Otherwise it returns 2: one trace gives 1, three give 2,
		// and a null load result also gives 2.
		Long return_data = 0L;
		// 获取批号
		String LotNumber = rowObj.get("lotnumber").toString();

		// 获取批次id
		Long LotId = 0L;

		// 获取批号id，根据批号，商品，在批号表寻找
		QFilter lotNumberFilter = new QFilter("number", "=", LotNumber);
		QFilter itemIdFilter = new QFilter("itemid", "=", itemid);
		DynamicObject[] result = BusinessDataServiceHelper.load("ococic_lot", "id",
				new QFilter[] { lotNumberFilter, itemIdFilter });

		if (null != result) {
			if (result.length > 0) {
				LotId = result[0].getLong("id");
			}
		}

		// 有批号id，则到批号轨迹表中查找
		if (LotId > 0) {
			QFilter lotIdFilter = new QFilter("lotid", "=", LotId);
			DynamicObject[] rs = BusinessDataServiceHelper.load("ococic_lotmovetrack", "id",
					new QFilter[] { lotIdFilter });
			if (rs != null && rs.length < 2) {
				return_data = 1L;
			} else {
				return_data = 2L;
			}

		}
		return return_data;
	}

	/**
	 * 校验当前批号是否存在
	 *
	 * @param number
	 * @param rowObj
	 */
	private Boolean checkLotExist(String number, DynamicObject rowObj) {
		boolean status = false;

		// A null row or a row without an item yields false without querying, so callers treat it
		// as a missing lot.
		if (rowObj == null) {
			return status;
		}

		DynamicObject itemid = (DynamicObject) rowObj.get("itemid");
		if (itemid == null) {
			return status;
		}

		// The item filter uses the referenced item's own "id" field, paired with the exact lot
		// number.
		QFilter itemIdFilter = new QFilter("itemid", "=", itemid.getLong("id"));
		QFilter numberFilter = new QFilter("number", "=", number);

		DynamicObject[] result = BusinessDataServiceHelper.load("ococic_lot", "id",
				new QFilter[] { itemIdFilter, numberFilter });

		if (null != result) {
			if (result.length > 0) {
				status = true;
			}
		}

		return status;
	}

	/**
	 * Returns the first matching lot id, or 0 when none matches; callers use 0 to mean the lot
	 * does not belong to the item.
	 */
	private Long checkLotNumber(Long itemid, String number) {
		Long lotId = 0L;
		// 获取批号
		QFilter itemidFilter = new QFilter("itemid", "=", itemid);
		QFilter numberFilter = new QFilter("number", "=", number);

		DynamicObject[] result = BusinessDataServiceHelper.load("ococic_lot", "id",
				new QFilter[] { itemidFilter, numberFilter });

		if (null != result) {
			if (result.length > 0) {
				lotId = result[0].getLong("id");
			}
		}

		return lotId;
	}

	private boolean isOppositeDirection(ExtendedDataEntity dataEntity, int rowNo) {
		// A missing "inway" records an error citing the row, but still returns false, so the
		// caller goes on with the existence check. Only the exact string "1" returns true.
		String inWay = dataEntity.getDataEntity().getString("inway");
		if (inWay == null) {
			this.addErrorMessage(dataEntity, "\u7b2c" + (rowNo + 1) + "\u884c, \u5165\u5e93\u65b9\u5411\u4e0d\u5b58\u5728");
		}

		if ("1".equals(inWay)) {
			return true;
		}

		return false;
	}

	/**
	 * Reads the "intype" value from the bill type parameters registered for
	 * "ococic_channelinbill", keyed by the bill type's primary key.
	 */
	private String getBillTypeParamInType(DynamicObject bill) {
		DynamicObject billType = DynamicObjectUtils.getDynamicObject(bill, "billtypeid");
		DynamicObject billTypeParam = BillTypeParameterHelper
				.getBillTypeParameter("ococic_channelinbill", DynamicObjectUtils.getPkValue(billType));

		return DynamicObjectUtils.getString(billTypeParam, "intype");
	}
}
