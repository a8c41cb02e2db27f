/*
 * Edit-form plugin for a channel stock-in bill: a header that picks the receiving channel, bill
 * type, supply channel or sales organisation, and "billentry" rows of items with nested
 * "subentryentity" serial-number rows. Header changes cascade into the rows: a new receiving
 * channel resets owner and keeper, warehouse, supply channel or sales organisation, the
 * organisation pair and the currency on every row, then offers to delete the rows. Item, quantity
 * and unit changes on a row reset and then recompute the unit, quantity, lot, stock and serial
 * fields of that row. F7 pickers and clickable lot and serial fields are narrowed by filters built
 * from the current header and row values. Checks in beforeDoOperation and in the import hooks
 * refuse row creation, submit or imported rows when required header values, sellable items or
 * warehouse locations are missing.
 */
package kd.occ.ococic.formplugin.stockinPlugins;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.enums.Enable;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;
import kd.occ.ococic.enums.SnStatusEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * Description : 入库渠道单编辑插件
 */
public class StockInBillEdit extends OcbaseBasePlugin implements BeforeF7SelectListener {

	/**
	 * Upper bound for every derived quantity (base, assist and serial). A result is rejected when
	 * MAX_QTY.compareTo(value) < 0, that is, when the value is strictly greater than this bound.
	 * In that case a message is shown and the value is not written.
	 */
	private BigDecimal MAX_QTY = new BigDecimal("999999999999.999999999");
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {

	}

	/**
	 * Registers the lot-number and serial-number text fields as clickable, so click can open a
	 * filtered picker for them. Also routes the listed basedata fields to beforeF7Select.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("lotnumber");
		this.addClickListeners("serialnumber");

		// beforeF7Select has its own branch only for inchannelid, warehouse, locationid,
		// supplychannelid, saleorg, itemid and unitid. The other registered keys reach its default
		// branch and get no extra filter there.
		this.addF7Listener(this, "inchannelid","supplychannelid","saleorg","warehouse","locationid","unitid","itemid","lotnumberid","materialid","serialid");
	}
	
	

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		// Clicking the plain lot or serial text field does not edit it directly. It opens the
		// matching basedata picker (lotnumberid or serialid), restricted to ids computed from the
		// current row and forced to single selection.
		final String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "lotnumber":
			// 获取批号的控件
			final BasedataEdit lotnumberid = this.getControl("lotnumberid");
			if (null != lotnumberid) {

				// The id list is empty when there is no current row or the row has no item, so the
				// picker then gets an id-in filter over an empty list.
				final List<Long> lotIds = this.filterLotIdByItemId();

				final QFilter idFilter = new QFilter("id", QCP.in, lotIds);
				lotnumberid.setQFilter(idFilter);

				lotnumberid.setF7MultipleSelect(false);
				lotnumberid.click();
			}
			break;

		case "serialnumber":
			// 获取序列号的控件
			final BasedataEdit EF_serialnumberid = this.getControl("serialid");
			if (null != EF_serialnumberid) {
				// Serial candidates depend on many row dimensions; see filterSQNIdByItemId.
				final List<Long> SNIds = this.filterSQNIdByItemId();
				final QFilter SNFilter = new QFilter("id", QCP.in, SNIds);
				EF_serialnumberid.setQFilter(SNFilter);

				EF_serialnumberid.setF7MultipleSelect(false);
				EF_serialnumberid.click();
			}
			break;
		}
	}

	/**
	 * Only asks when rows exist. The callback id passed here must match the id that
	 * confirmCallBack checks, or the answer is ignored.
	 */
	private void changeChannelIdConfirm() {
		int entryRowCount = this.getModel().getEntryRowCount("billentry");
		if(entryRowCount > 0 ){
			// 给出提示，由用户选择是否删除分录
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("changeChannelCallBack", this);
			this.getView().showConfirm("入库渠道发生变更，是否删除分录？", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
		}
	}
	
	 /**
	  * Only a Yes answer to the channel-change prompt removes the rows. Every billentry row is
	  * deleted, together with its serial sub-rows. A No answer keeps the rows that were already
	  * re-stamped by the inchannelid change.
	  */
	 public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		 if ("changeChannelCallBack".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
			 this.getModel().deleteEntryData("billentry");
		 }
	 }
		
	/**
	 * Narrows each F7 picker by the header state. Fields that depend on the receiving channel
	 * (supplychannelid, saleorg) or on the row warehouse (locationid) cancel the picker with a
	 * message while their prerequisite is empty.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		final String propName = e.getProperty().getName();

		final int currentRowIndex = e.getRow();
		final ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		List<QFilter> qFilters = new ArrayList<>();
		switch (propName) {
		case "inchannelid":
			// Replaces the list filters with the receiving-channel conditions from
			// getinChannelFilters.
			showParameter.getListFilterParameter().setQFilters(this.getinChannelFilters());
		break;
		case "warehouse":
			// 仓库
			final List<Long> warehouseIds = this.getIdsFromOcocicWareHouse();
			qFilters.add(new QFilter("id", QCP.in, warehouseIds));
			showParameter.getListFilterParameter().setQFilters(qFilters);
			break;
		case "locationid":
			// Without a warehouse the picker is cancelled. Otherwise locations are limited to
			// those whose warehouseid equals the warehouse of the row being edited (e.getRow()).
			final boolean warehouseStatus = this.whetherWarehouseChoose();
			if (!warehouseStatus) {
				e.setCancel(true);
				this.getView().showMessage("请先选择仓库");
			} else {
				final long warehouseId = ((DynamicObject)this.getModel().getEntryRowEntity("billentry", currentRowIndex).get("warehouse")).getLong("id");
				final QFilter warehouseFilter = new QFilter("warehouseid", QCP.equals, warehouseId);
				showParameter.getListFilterParameter().setFilter(warehouseFilter);
			}
			break;
		case "supplychannelid":
			// The return right after setCancel skips building any filter for a cancelled picker.
			if(null == this.getInChannelObject() ){
				this.getView().showMessage("请先选择入库渠道");
				e.setCancel(true);
				return;
			}
			//供货渠道
			qFilters.add(new QFilter("enable", "=", "1"));
			// Enabled channels that appear as salechannel in authorisation records whose
			// orderchannel is the current receiving channel.
			qFilters.add(new QFilter("id",QCP.in,this.getSaleChannelsFromOcdbdChannelAuthorize( )));
			showParameter.getListFilterParameter().setQFilters(qFilters);
		break;
		case "saleorg":
			if(null == this.getInChannelObject() ){
				this.getView().showMessage("请先选择入库渠道");
				e.setCancel(true);
				return;
			}
			
			//销售组织
			qFilters.add(new QFilter("enable", "=", "1"));
			qFilters.add(new QFilter("id",QCP.in,this.getSaleOrgsFromOcdbdChannelAuthorize( )));
			showParameter.getListFilterParameter().setQFilters(qFilters);
		break;
		
		case "itemid":
			// The item filter combines the header org, supply channel and receiving channel.
			// Combined-goods item types are excluded, because this bill only takes single items.
			List<QFilter> itemFilter = ItemNSaleControlUtil.getItemFilterBySaleChannel(this.getOrgId(), this.getSupplyChannelId(),this.getInChannelId());
			itemFilter.add(new QFilter("itemtypeid", "!=", Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue())));
			F7Utils.addF7Filter(e, itemFilter);
			break;
		case "unitid":
			setUnitIdEntryF7Select(e, currentRowIndex);
			break;
		default:
			break;
		}
	}

	// 获得根据当前操作行物料ID过滤批号的ID
	private List<Long> filterLotIdByItemId() {
		// Returns ids of enabled lots for the current row's item, further narrowed by the row's
		// auxiliary property when one is set. It returns an empty list when no row is current or
		// the row has no item.
		final List<Long> ids = new ArrayList<>();
		// 获取当前操作分录
		final DynamicObject rowObj = this.getCurrentRowInfo("billentry");
		if (null == rowObj) {
			return ids;

		}
		// Reads the item from the current row (getCurrentRowInfo), not from a passed index, so it
		// follows whichever billentry row has focus.
		final DynamicObject itemObj = (DynamicObject) rowObj.get("itemid");
		if (null == itemObj) {
			return ids;
		}
		final Long itemId = (Long) itemObj.getPkValue();// ItemId
		final QFilter itemIdFilter = new QFilter("itemid", QCP.equals, itemId);
		final QFilter enableFilter = new QFilter("enable", QCP.equals, "1");

		// 辅助属性过滤
		QFilter auxptyFilter = null;
		// auxptyFilter stays null when the row has no auxiliary property, and in that case no
		// auxiliary-property condition is built.
		final DynamicObject auxpty = (DynamicObject) rowObj.get("auxptyid");
		if (null != auxpty) {
			final Long auxptyId = (Long) auxpty.getPkValue();
			auxptyFilter = new QFilter("auxptyid", QCP.equals, auxptyId);
		}

		// 直接查询批号实体的数据
		DynamicObject[] result = BusinessDataServiceHelper.load("ococic_lot", "id", new QFilter[] {
				itemIdFilter, enableFilter, auxptyFilter });
		// Each loaded lot contributes its primary key; an empty or null result leaves the list
		// empty.
		if (result != null && result.length > 0) {
			for(DynamicObject dynamicobject:result ){
				ids.add((Long)dynamicobject.getPkValue());
			}
		}
		return ids;
	}

	// 获得根据当前操作行物料ID过滤序列号的ID
	private List<Long> filterSQNIdByItemId() {
		// Builds the candidate serial numbers for the current row. Each row dimension that has a
		// value (auxiliary property, lot number, production and expiry date, warehouse, location,
		// stock status and type, owner and keeper with their types) adds an equality condition.
		// The serial status depends on the bill direction, and only serials with lockstatus "0"
		// are included.
		final List<Long> ids = new ArrayList<>();
		// 获取当前操作分录
		final DynamicObject rowObj = this.getCurrentRowInfo("billentry");
		if (null == rowObj) {
			return ids;
		}
		final DynamicObject itemObj = (DynamicObject) rowObj.get("itemid");
		if (null == itemObj) {
			return ids;
		}

		final Long itemId = (Long) itemObj.getPkValue();
		final QFilter itemIdFilter = new QFilter("itemid", QCP.equals, itemId);

		
		// 辅助属性过滤
		QFilter auxptyFilter = null;
		// Each optional filter below starts as null and is built only when the row has that value.
		// Empty dimensions therefore do not narrow the serial search.
		final DynamicObject auxpty = (DynamicObject) rowObj.get("auxptyid");
		if (null != auxpty) {
			final Long auxptyId = (Long) auxpty.getPkValue();
			auxptyFilter = new QFilter("auxptyid", QCP.equals, auxptyId);
		}

		// Forward bills (any bill type except ococic_in_sys004, or no bill type) look for serials
		// in the ONWAY status. The ococic_in_sys004 type looks for serials already INSTOCK.
		QFilter billTypeFilter = null;
		// 如果是正向录入入库渠道，序列号要过滤在途中的序列号

		if(this.whetherPositiveInWay()){
			billTypeFilter = new QFilter("snstatus", QCP.equals, SnStatusEnum.ONWAY.getValue());
		}else{
			billTypeFilter = new QFilter("snstatus", QCP.equals, SnStatusEnum.INSTOCK.getValue());
		}

		// 批号过滤
		QFilter lotNumFilter = null;
		// The lot number is read through getStringValue without a row index, while the other
		// dimensions come from the current row object.
		final String lotNum = this.getStringValue("lotnumber");
		if (lotNum != null) {
			lotNumFilter = new QFilter("lotnum", QCP.equals, lotNum);
		}

		// 生产日期过滤
		QFilter produceDateFilter = null;
		// The bill's producedate is matched against the serial record's productdate field.
		final Date produceDate =  rowObj.getDate("producedate");
		if (produceDate != null) {
			produceDateFilter = new QFilter("productdate", QCP.equals, produceDate);
		}

		// 有效日期过滤
		QFilter effectiveDateFilter = null;
		// The bill's expirydate is matched against the serial record's effectivedate field.
		final Date effectiveDate = (Date) rowObj.get("expirydate");
		if (effectiveDate != null) {
			effectiveDateFilter = new QFilter("effectivedate", QCP.equals, effectiveDate);
		}

		// 仓库过滤
		QFilter warehouseFilter = null;
		// Row warehouse and location map to channelstockid and channellocationid on the serial
		// record.
		final DynamicObject warehouse = (DynamicObject) rowObj.get("warehouse");
		if (warehouse != null) {
			final Long warehouseId = (Long) warehouse.getPkValue();
			warehouseFilter = new QFilter("channelstockid", QCP.equals, warehouseId);
		}

		// 仓位过滤
		QFilter locationFilter = null;
		final DynamicObject location = (DynamicObject) rowObj.get("locationid");
		if (location != null) {
			final Long locationId = (Long) location.getPkValue();
			locationFilter = new QFilter("channellocationid", QCP.equals, locationId);
		}

		// 库存状态过滤
		QFilter stockstatusFilter = null;
		// Stock status and stock type map to channelstockstatusid and channelstocktypeid on the
		// serial record.
		final DynamicObject stockstatus = (DynamicObject) rowObj.get("stockstatus");
		if (stockstatus != null) {
			final Long stockstatusId = (Long) stockstatus.getPkValue();
			stockstatusFilter = new QFilter("channelstockstatusid", QCP.equals, stockstatusId);
		}

		// 库存类型过滤
		QFilter stocktypeFilter = null;
		final DynamicObject stocktype = (DynamicObject) rowObj.get("stocktype");
		if (stocktype != null) {
			final Long stocktypeId = (Long) stocktype.getPkValue();
			stocktypeFilter = new QFilter("channelstocktypeid", QCP.equals, stocktypeId);
		}

		// 所有者过滤
		QFilter ownerFilter = null;
		// Owner and keeper are matched by id, and their types by the string that setOwnerAndKeeper
		// stored, which is the receiving channel's entity type name.
		final DynamicObject owner = (DynamicObject) rowObj.get("ownerid");
		if (owner != null) {
			final Long ownerId = (Long) owner.getPkValue();
			ownerFilter = new QFilter("ownerid", QCP.equals, ownerId);
		}

		// 所有者类型过滤
		QFilter ownertypeFilter = null;
		final String ownertype = (String) rowObj.get("ownertype");
		if (ownertype != null) {
			ownertypeFilter = new QFilter("ownertype", QCP.equals, ownertype);
		}

		// 持有者过滤
		QFilter keeperFilter = null;
		final DynamicObject keeper = (DynamicObject) rowObj.get("keeperid");
		if (keeper != null) {
			final Long keeperId = (Long) keeper.getPkValue();
			keeperFilter = new QFilter("keeperid", QCP.equals, keeperId);
		}

		// 持有者类型过滤
		QFilter keepertypeFilter = null;
		final String keepertype = (String) rowObj.get("keepertype");
		if (keepertype != null) {
			keepertypeFilter = new QFilter("keepertype", QCP.equals, keepertype);
		}

		// 锁状态过滤
		final QFilter lockstatusFilter = new QFilter("lockstatus", QCP.equals, "0");

		// All fifteen filters are passed together, including the null ones for dimensions the row
		// lacks.
		DynamicObject[] result = BusinessDataServiceHelper.load("ococic_snmainfile", "id", new QFilter[] {
				itemIdFilter, auxptyFilter, billTypeFilter, lotNumFilter, produceDateFilter, effectiveDateFilter
				, warehouseFilter ,locationFilter, stockstatusFilter, stocktypeFilter,
				ownerFilter, ownertypeFilter, keeperFilter, keepertypeFilter, lockstatusFilter});
		if (result != null && result.length > 0) {
			for(DynamicObject dynamicobject:result ){
				ids.add((Long)dynamicobject.getPkValue());
			}
		}
		return ids;
	}

	// 是否选择仓库
	private boolean whetherWarehouseChoose() {
		// Returns true only when the model's warehouse value is a non-null object. It is read
		// through getValue without a row index.
		boolean status = false;

		final DynamicObject warehouse = (DynamicObject) this.getView().getModel().getValue("warehouse");
		if (warehouse != null) {
			status = true;
		}

		return status;
	}

	// 设置默认库存状态、库存类型
	private void setStockStatusAndStockType(final int rowIndex) {

		// Status first, then type. The two are independent lookups, and either one is skipped when
		// no preset record matches.
		this.setDefaultStockStatus(rowIndex);
		this.setDefaultStockType(rowIndex);
	}

	// 设置默认库存状态
	private void setDefaultStockStatus(final int rowIndex) {

		// Looks for the enabled, preset stock status with the given literal name. The first match
		// is written to the row; with no match the row keeps its current status.
		final QFilter nameFilter = new QFilter("name", QCP.equals, "可用");
		final QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
		final QFilter ispresetFilter = new QFilter("ispreset", QCP.equals, "1");

		DynamicObject[] result = BusinessDataServiceHelper.load("ococic_stockstatus", "id", new QFilter[]{nameFilter, enableFilter,ispresetFilter});
		if (result != null && result.length > 0) {
			this.getView().getModel().setValue("stockstatus", Long.valueOf(result[0].getLong("id")), rowIndex);
		}

	}

	// 设置默认库存类型
	private void setDefaultStockType(final int rowIndex ) {
		
		// Same lookup as setDefaultStockStatus, but against ococic_stocktype with its own literal
		// name.
		final QFilter nameFilter = new QFilter("name", QCP.equals, "普通");
		final QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
		final QFilter ispresetFilter = new QFilter("ispreset", QCP.equals, "1");

		DynamicObject[] result = BusinessDataServiceHelper.load("ococic_stocktype", "id", new QFilter[]{nameFilter, enableFilter,ispresetFilter});
		if (result != null && result.length > 0) {
			this.getView().getModel().setValue("stocktype", Long.valueOf(result[0].getLong("id")), rowIndex);
		}
	}

	// 根据已选择入库渠道的id（非内部组织的销售渠道），根据字段含有该渠道的ID过滤仓库记录上的入库渠道字段，查询出允许的仓库
	private List<Long> getIdsFromOcocicWareHouse() {
		// Lists the selectable warehouse ids. With a receiving channel they are limited to
		// warehouses owned by that channel (ownerchannelid); with no channel (id 0) the ownership
		// condition is left null, so only the status "C" and enable conditions are built.
		final List<Long> ids = new ArrayList<>();

		// 入库渠道
		final long channelId = this.getInChannelId();
		
		QFilter customerFilter = null;
		if (channelId > 0) {
			customerFilter = new QFilter("ownerchannelid", QCP.equals, channelId);
		}

		final QFilter statusFilter = new QFilter("status", QCP.equals, "C");
		final QFilter enableFilter = new QFilter("enable", QCP.equals, "1");

		DynamicObject[] result = BusinessDataServiceHelper.load("ococic_warehouse", "id", new QFilter[]{customerFilter, statusFilter,enableFilter});
		if (result != null && result.length > 0) {
			for(DynamicObject dynamicobject:result ){
				ids.add(dynamicobject.getLong("id"));
			}
		}

		return ids;
	}

	// 设置默认仓库ID
	private void setDefaultWareHouseID(final int rowIndex){
		// Clears the warehouse first, so the row ends up empty when there is no receiving channel
		// or the channel has no enabled default warehouse with status "C". Otherwise the first
		// match is assigned.
		this.getView().getModel().setValue("warehouse", null, rowIndex);
		// 入库渠道
		final long channelId = this.getInChannelId();
		
		QFilter customerFilter = null;
		if (channelId > 0) {
			customerFilter = new QFilter("ownerchannelid", QCP.equals, channelId);
			final QFilter defaultFilter = new QFilter("isdefault", QCP.equals, "1");
			final QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
			final QFilter statusFilter = new QFilter("status", QCP.equals, "C");

			DynamicObject[] result = BusinessDataServiceHelper.load("ococic_warehouse", "id", new QFilter[]{customerFilter,defaultFilter,statusFilter,enableFilter});
			if (result != null && result.length > 0) {
				this.getView().getModel().setValue("warehouse", result[0].getPkValue(), rowIndex);
			}
		}
	}

	// 入库渠道过滤条件，true :只显示非内部组织类型的销售渠道,授权
	private List<QFilter> getinChannelFilters() {

		// Picker conditions for the receiving channel: not an internal organisation, status "C",
		// enabled, having channel function number "003", authorised for the current user, and
		// invcontrolmode "A". All conditions are combined.
		List<QFilter> qFilters = new ArrayList<>();
		QFilter innerOrgFilter = new QFilter("isinnerorg", QCP.equals, Boolean.FALSE);
		QFilter statusFilter = new QFilter("status", QCP.equals,"C");
		QFilter enableFilter = new QFilter("enable", QCP.equals, Boolean.TRUE);
		QFilter channelFunctionFilter = new QFilter("channelfunctions.fbasedataid.number", QCP.equals, "003");
		qFilters.add(innerOrgFilter);
		qFilters.add(statusFilter);
		qFilters.add(enableFilter);
		qFilters.add(channelFunctionFilter);
		qFilters.add(CUserHelper.getAuthorizedChannelFilter());
		
		qFilters.add(new QFilter("invcontrolmode", QCP.equals, "A"));

		return qFilters;
	}
	
	//返回供货渠道
	private List<Long> getSaleChannelsFromOcdbdChannelAuthorize( ){
		// Collects the sale channels from authorisation records whose orderchannel is the
		// receiving channel. With no receiving channel the only filter is null, so no orderchannel
		// condition is built.
		final List<Long> ids = new ArrayList<>();
		// 入库渠道
		final long channelId = this.getInChannelId();

		QFilter customerFilter = null;
		if (channelId > 0) {
			customerFilter = new QFilter("orderchannel", QCP.equals, channelId);
		}

		DynamicObject[] result = BusinessDataServiceHelper.load("ocdbd_channel_authorize", "salechannel", new QFilter[]{customerFilter});
		if (result != null && result.length > 0) {
			for(DynamicObject dynamicobject:result ){
				ids.add(dynamicobject.getLong("salechannel.id"));
			}
		}

		return ids;
	}
	
	/**
	 * Same lookup as getSaleChannelsFromOcdbdChannelAuthorize, but it collects each record's
	 * saleorg id. setSaleOrg takes the first of these as its default.
	 */
	private List<Long> getSaleOrgsFromOcdbdChannelAuthorize( ){
		final List<Long> ids = new ArrayList<>();
		// 入库渠道
		final long channelId = this.getInChannelId();

		QFilter customerFilter = null;
		if (channelId > 0) {
			customerFilter = new QFilter("orderchannel", QCP.equals, channelId);
		}

		DynamicObject[] result = BusinessDataServiceHelper.load("ocdbd_channel_authorize", "saleorg", new QFilter[]{customerFilter});
		if (result != null && result.length > 0) {
			for(DynamicObject dynamicobject:result ){
				ids.add(dynamicobject.getLong("saleorg.id"));
			}
		}

		return ids;
	}
	

	// 设置主单位
	private void setUnitIdEntryF7Select(final BeforeF7SelectEvent e, final int rowIndex) {
		// 加强校验 物料为空则提示
		boolean verifyFlag = this.verifyItem(rowIndex);
		// A missing item cancels the unit picker after verifyItem has shown the tip.
		if (!verifyFlag) {
			e.setCancel(true);
			return;
		}
		final Object materialId = this.getEntryF7PKValue("billentry", "materialid", rowIndex);
		final Object baseUnitId = this.getEntryF7PKValue("billentry", "baseunitid", rowIndex);
		//根据基本单位适配出固定换算率关联单位是主单位的单位
		final List<Long> fixconunitlist = QueryUtil.getAssistMUListResult(materialId ==null?0l:Long.valueOf(materialId.toString()), baseUnitId ==null?0l:Long.valueOf(baseUnitId.toString()), "1");

		final QFilter fixconFilter = new QFilter("id", QCP.in, fixconunitlist);
		F7Utils.addF7Filter(e, fixconFilter);
	}

	private boolean verifyItem(final int rowIndex) {
		// 判断是否选择了商品。如果商品为空，则不允许编辑单位。
		final Object itemId = this.getEntryF7PKValue("billentry", "itemid", rowIndex);

		// Checks the item of the given row. When it is empty, it shows a tip and returns false so
		// the caller can cancel.
		if (itemId == null) {
			this.getView().showTipNotification("请先选择商品。");
			return false;
		}
		return true;
	}

	/**** 设置默认经营主体按照当前用户 ***/
	private void setDefaultInchannelId() {
		// Defaults the receiving channel to the first enabled, status "C", non-internal channel
		// the current user is authorised for. When no such channel exists the field stays empty,
		// and later defaults that depend on it do nothing.
		final QFilter qFilterIsinNerOrg = new QFilter("isinnerorg", QCP.equals, Boolean.FALSE);
		final QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
		final QFilter statusFilter = new QFilter("status", QCP.equals, "C");

		final QFilter qFilterCustomerAuthorize = CUserHelper.getAuthorizedChannelFilter();
			
		DynamicObject[] result = BusinessDataServiceHelper.load("ocdbd_channel", "id", new QFilter[]{qFilterCustomerAuthorize, qFilterIsinNerOrg,enableFilter,statusFilter});
		if(result != null && result.length > 0){
			this.getView().getModel().setValue("inchannelid", Long.valueOf(result[0].getLong("id")));
		}

		int entryRowCount = this.getModel().getEntryRowCount("billentry");
		if (0 < entryRowCount) {
			this.setOwnerAndKeeper(0);
		}
	}

	/**
	 * Returns the receiving-channel object, or null when the field is empty.
	 */
	private DynamicObject getInChannelObject() {
		final Object obj = this.getModel().getValue("inchannelid");
		return ( null == obj)?null:(DynamicObject)obj;
	}
	
	/**
	 * Yields 0 when no receiving channel is set. The callers treat 0 as "no channel" and then skip
	 * their channel condition.
	 */
	private long getInChannelId() {
		final Object obj = this.getF7PKValue("inchannelid");
		return ( null == obj) ? 0L :(Long)obj ;
	}
	
	/**
	 * Returns an empty list when the helper returns null. In that case checkItemIsSaleable loads
	 * items with no conditions.
	 */
	private List<QFilter> getItemFilter(){
		// 通过销售渠道控制可售分类+销售组织==> 商品去过滤
		List<QFilter> itemFilter = ItemNSaleControlUtil.getItemFilterBySaleChannel(this.getOrgId(), this.getSupplyChannelId() ,this.getInChannelId());
		
		if(itemFilter ==null)
			return new ArrayList<>(0);
		
		return itemFilter;
	}

	/**
	 * Yields 0 when no supply channel is selected.
	 */
	private long getSupplyChannelId() {
		final Object obj = this.getF7PKValue("supplychannelid");
		return ( null == obj) ? 0L :(Long)obj ;
	}
	
	/**
	 * Reads the "org" header field that setOrgAndChannel fills from the receiving channel's sales
	 * organisation, and yields 0 when it is empty.
	 */
	private long getOrgId() {
		final Object obj = this.getF7PKValue("org");
		return ( null == obj) ? 0L :(Long)obj ;
	}
	
	private DynamicObject getSupplyChannel() {
		final Object obj = this.getModel().getValue("supplychannelid");
		return ( null == obj) ? null : (DynamicObject) obj;
	}
	
	private DynamicObject getSaleOrg() {
		final Object obj = this.getModel().getValue("saleorg");
		return ( null == obj) ? null : (DynamicObject) obj;
	}
	
	/**
	 * After a successful unaudit, a bill is deleted and its form closed when any of its rows came
	 * from ocbsoc_delivery_record.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs ae) {
		super.afterDoOperation(ae);
		if (StringUtils.equals("bar_save", ae.getOperateKey())) {
			OperationResult opResult = ae.getOperationResult();
			if (opResult != null && opResult.isSuccess()) {
			}
		}
		
		if (StringUtils.equals("unaudit", ae.getOperateKey())) {
			OperationResult opResult = ae.getOperationResult();
			if (opResult != null && opResult.isSuccess()) {
				// Holds at most the current bill's id; it is filled only when a delivery-record
				// row is found.
				List<Object> needDeleteIds = new ArrayList<>();
				// 判断分录来源，暂时判断参照分销与代销直接生成的入库渠道单
				DynamicObjectCollection billEntry = this.getModel().getEntryEntity("billentry");
				if(!CommonUtils.isNull(billEntry)) {
					// Only the first row whose srcbillentity is ocbsoc_delivery_record is needed.
					// One such row is enough to mark the whole bill for deletion.
					DynamicObject data = billEntry.stream().filter(r -> "ocbsoc_delivery_record".equals(r.getString("srcbillentity"))).findFirst().orElse(null);
					if(data != null) {
						// 反审核直接删除入库渠道单(参照分销与代销直接生成的入库渠道单)
						needDeleteIds.add(this.getModel().getValue("id"));;
					}
				}
				if(!CommonUtils.isNull(needDeleteIds)) {
					OperateOption option = OperateOption.create();
					// The delete runs with the ignoreValidation variable set to "true". The view
					// is closed afterwards because the bill it shows no longer exists.
					option.setVariableValue("ignoreValidation", String.valueOf(true));
					OperationServiceHelper.executeOperate("delete", "ococic_channelinbill", needDeleteIds.toArray(), option);
					this.getView().close();
				}
			}
		}
	}

	/**
	 * Fills the defaults for a newly added bill row: owner and keeper first, then the default
	 * warehouse, then the preset stock status and type. Rows of other entries are ignored.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		final String entryName = e.getEntryProp().getName();
		if ("billentry".equals(entryName)) {
			// 所有者、持有者类型同单据持有者类型，且不可编
			final int rowIndex = e.getRowDataEntities()[0].getRowIndex();
			this.setOwnerAndKeeper(rowIndex);
			
			this.setDefaultWareHouseID(rowIndex);
			
			this.setStockStatusAndStockType(rowIndex);
		}
	}

	
	/**
	 * Sets both owner and keeper of the row to the receiving channel, sets both type fields to
	 * that channel's entity type name, and locks all four fields. With no receiving channel the
	 * row is left unchanged.
	 */
	private void setOwnerAndKeeper(final int rowIndex){
		final DynamicObject inChannel =  getInChannelObject();
		if(null != inChannel){
			final IDataEntityType type = inChannel.getDataEntityType();
			this.getModel().setValue("ownertype", type.getName(), rowIndex);
			this.getView().setEnable(Boolean.FALSE,rowIndex, "ownertype");
			this.getModel().setValue("ownerid", inChannel, rowIndex);
			this.getView().setEnable(Boolean.FALSE,rowIndex, "ownerid");
			this.getModel().setValue("keepertype", type.getName(), rowIndex);
			this.getView().setEnable(Boolean.FALSE,rowIndex, "keepertype");
			this.getModel().setValue("keeperid", inChannel, rowIndex);
			this.getView().setEnable(Boolean.FALSE,rowIndex, "keeperid");
		}
	}
	
	/**
	 * Default-filling order for a new bill: the receiving channel is set first, because the owner,
	 * organisation, supply channel, sales organisation and currency all read it. The organisation
	 * pair is cleared before it is recomputed.
	 */
	@Override
	public void afterCreateNewData(final EventObject e) {
		//给经营主体反填默认值 ，同时锁定
		super.afterCreateNewData(e);
		
		this.setDefaultInchannelId();
		int entryRowCount = this.getModel().getEntryRowCount("billentry");
		if (0 < entryRowCount) {
			this.setOwnerAndKeeper(0);
		}
		//销售组织与其关联的销售渠道
		this.clearOrgAndChannel();
		// Fills org and sellorgchannel from the receiving channel; see
		// setOrgAndChannel(DynamicObject).
		this.setOrgAndChannel();
		//入库方式
		this.inStockWay();
		// preSetSupplyChannelIdChange and setSaleOrg read billtypeid; only one of them assigns a
		// value, depending on whether the type is ococic_in_sys009.
		this.preSetSupplyChannelIdChange();
		this.setSaleOrg();
		//入库类型默认值
		this.changeIntypeValue();
		//结算币别反填
		this.setCurrency();
	}

	/**
	 * On every bind (new or loaded bill) it locks header fields and sets the per-row enabled state
	 * of the auxiliary-property and location fields from the current data.
	 */
	@Override
	public void afterBindData(final EventObject e) {
		super.afterBindData(e);
		this.lockData();
		this.setAssistantProperty();
		
		this.checkStockLocationAfterBind();
	}

	// 控制辅助属性是否可编辑
	private void setAssistantProperty() {
		// Walks every row. Rows without an item keep whatever enabled state the auxiliary-property
		// field already has.
		final int entryRowCount = this.getModel().getEntryRowCount("billentry");
		for (int i = 0; i < entryRowCount; i++) {
			final DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billentry", i);
			final DynamicObject item = entryRowEntity.getDynamicObject("itemid");
			if (null != item) {

				this.setAuxpty(i, item);
			}

		}
	}
	
	//根据单据类型指定入库方式
	private void inStockWay(){
		// Reads the bill-type parameter ococic_inbill_parm of ococic_channelinbill for the current
		// bill type and copies its indirection value into inway. When the parameter is missing,
		// inway is left unchanged.
		long billTypeId = this.getModel().getDataEntity().getLong("billtypeid.id");
		final DynamicObject inBillParam = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter("ococic_channelinbill", "ococic_inbill_parm", billTypeId);
		if(inBillParam!=null){
			String inDirection=inBillParam.getString("indirection");
			this.getModel().setValue("inway", inDirection);
		}
	}
	
	//单据类型为正向入库渠道
	private boolean whetherPositiveInWay() {
		// Returns false only for the bill type numbered ococic_in_sys004. Any other type, and an
		// empty type, count as forward.
		final DynamicObject billType = (DynamicObject) this.getModel().getValue("billtypeid");

		//正向入库渠道单
		if (billType != null) {
			return (!billType.getString("number").equals("ococic_in_sys004"));
		}
		return true;
	}

	/**
	 * The settlement currency is always read-only here. The bill type is locked only when
	 * billstatus is "B" or "C".
	 */
	private void lockData() {

		// 锁结算币别，不可编辑
		this.getView().setEnable(Boolean.FALSE, "settlecurrencyid");
		// 如果单据状态为审核或者关闭，那么表头的单据类型不允许编辑
		final String billstatus = (String) this.getModel().getValue("billstatus");
		if (billstatus.equals("B") || billstatus.equals("C")) {
			this.getView().setEnable(Boolean.FALSE, "billtypeid");
		}

		// Re-applies the serial add and delete buttons for the focused row.
		ifDisableLockSerialNum();
	}

	/**
	 * Blanks every field that depends on the item: material, units, quantities, lot, dates and
	 * serial unit and quantity. Quantities become 0 and the lot number becomes an empty string.
	 * The itemid case of propertyChanged calls it before refilling these fields from the new item.
	 */
	private void setDefaultValues(final int i) {
		this.getModel().setValue("materialid", (Object) null, i);
		this.getModel().setValue("unitid", (Object) null, i);
		this.getModel().setValue("baseunitid", (Object) null, i);
		this.getModel().setValue("assistunitid", (Object) null, i);
		this.getModel().setValue("qty", Integer.valueOf(0), i);
		this.getModel().setValue("baseqty", Integer.valueOf(0), i);
		this.getModel().setValue("assistqty", Integer.valueOf(0), i);
		this.getModel().setValue("serialqty", Integer.valueOf(0), i);
		this.getModel().setValue("serialunit", (Object) null, i);
		this.getModel().setValue("lotnumberid", (Object) null, i);
		this.getModel().setValue("lotnumber", "", i);
		this.getModel().setValue("producedate", (Object) null, i);
		this.getModel().setValue("expirydate", (Object) null, i);
		this.getModel().setValue("serialunit", (Object) null, i);
		this.getModel().setValue("serialqty", Integer.valueOf(0), i);

	}

	/**
	 * With no item, nothing is refilled, so the row keeps the blank values from setDefaultValues.
	 */
	private void lockDataAfterReviseRowItemId(final int rowNo, final DynamicObject item) {
		if (item != null) {

			// 选择商品后，把物料id从下拉数据库里拿出来赋值给对应的字段上去
			this.changeMaterialColumn(rowNo, item);

			this.setAuxpty(rowNo, item);
			this.setUnit(rowNo, item);
			this.getView().setEnable(Boolean.FALSE, rowNo, "ownertype");
			this.getView().setEnable(Boolean.FALSE, rowNo, "keepertype");
		}
	}

	/**
	 * Runs only when the item has a stock unit. unitid takes the stock unit; the base and assist
	 * units are copied and locked when the item defines them, and left editable otherwise. A
	 * primary key that reads null is written as 0.
	 */
	private void setUnit(final int rowNo, final DynamicObject currentItem) {
		if (currentItem != null) {
			final DynamicObject stockUnit =  (DynamicObject) currentItem.get("stockunit");
			if (null != stockUnit) {
				this.getView().setEnable(Boolean.TRUE, rowNo, "unitid");
				final Long stockunit4ItemPKValue = stockUnit.getPkValue()!=null? (Long) stockUnit.getPkValue():0l;
				this.getModel().setValue("unitid", stockunit4ItemPKValue, rowNo);

				final DynamicObject baseunit4Item =  (DynamicObject) currentItem.get("baseunit");
				if (null == baseunit4Item) {
					this.getView().setEnable(Boolean.TRUE, rowNo,"baseunitid");
				} else {
					final Long baseunit4ItemPkValue = baseunit4Item.getPkValue()!=null?(Long) baseunit4Item.getPkValue():0l;
					this.getModel().setValue("baseunitid", baseunit4ItemPkValue, rowNo);
					this.getView().setEnable(Boolean.FALSE, rowNo, "baseunitid");
				}

				final DynamicObject assistantunit4Item =  (DynamicObject) currentItem.get("assistunit");
				if (null == assistantunit4Item) {
					this.getView().setEnable(Boolean.TRUE, rowNo,"assistunitid");
				} else {
					final Long assisunit4ItemPkValue = assistantunit4Item.getPkValue()!=null?(Long) assistantunit4Item.getPkValue():0l;
					this.getModel().setValue("assistunitid", assisunit4ItemPkValue, rowNo);
					this.getView().setEnable(Boolean.FALSE, rowNo, "assistunitid");
				}
			}
		}
	}

	/**
	 * Enables the auxiliary-property field only when the item's material has isuseauxpty set. An
	 * item without material (id 0) keeps the field disabled.
	 */
	private void setAuxpty(final int rowNo, final DynamicObject currentItem) {
		if (currentItem != null) {
			final long materialId = currentItem.getLong("material.id");
			boolean useAuxpty = false;
			if (materialId > 0) {

				final DynamicObject materialObj = BusinessDataServiceHelper.loadSingle("bd_material", "isuseauxpty",new QFilter[] { new QFilter("id", QCP.equals, materialId) });
				useAuxpty = materialObj.getBoolean("isuseauxpty");
			}

			if (!useAuxpty) {
				this.getView().setEnable(Boolean.FALSE, rowNo, "auxptyid");
			} else {
				this.getView().setEnable(Boolean.TRUE, rowNo,"auxptyid");
			}
		}
	}

	/** 选择商品后，把物料id从下拉数据库里拿出来赋值给对应的字段上去 **/
	private void changeMaterialColumn(final int i, final DynamicObject currentItem) {
		// Copies the item's material into materialid and locks it. When the item has no material,
		// materialid is cleared and left editable.
		if (null != currentItem) {
			final DynamicObject material4Item =  (DynamicObject) currentItem.get("material");
			if (null == material4Item) {
				this.getModel().setValue("materialid", (Object) null, i);
				this.getView().setEnable(Boolean.TRUE, i, "materialid");
			} else {
				this.getModel().setValue("materialid", material4Item.getLong("id"), i);
				this.getView().setEnable(Boolean.FALSE, i, "materialid");
			}
		}
	}
	
	/**
	 * Overload that reads the receiving channel from the model and does nothing when it is empty.
	 */
	protected void setOrgAndChannel( ){
		final DynamicObject inChannel = (DynamicObject)this.getModel().getValue("inchannelid");
		if(null != inChannel){
			setOrgAndChannel(inChannel);
		}
	}
	
	/**
	 * Derives org and sellorgchannel from the receiving channel. org becomes the bos_org record of
	 * the channel's saleorg, or null. Channel types with typeid "D" or "F" use the receiving
	 * channel itself as sellorgchannel. Other types use the first enabled internal-organisation
	 * channel with status "C" for that org, or null.
	 */
	private void setOrgAndChannel(final DynamicObject inChannel) {
		DynamicObject saleOrg = null;
		if (null != inChannel) {
			final DynamicObject saleorg = (DynamicObject) inChannel.get("saleorg");
			if (null != saleorg) {
				
				final DynamicObject[]  orgs = BusinessDataServiceHelper.load("bos_org", "id",new QFilter[] {
						new QFilter("bos_org.id", QCP.equals, saleorg.getPkValue()) });
				// The org lookup keeps at most the first bos_org record; with none found, org is
				// written as null.
				if (null != orgs && orgs.length > 0) {
					saleOrg = orgs[0];
				}
			}
			this.getModel().setValue("org", saleOrg);
		}

		if (null != inChannel) {
			final DynamicObject channeltype =  (DynamicObject) inChannel.get("channeltype");
			if (null != channeltype) {
				
				final DynamicObject[] channeltypes = BusinessDataServiceHelper.load("ocdbd_channel_type", "id,typeid",new QFilter[] {
						new QFilter("id", QCP.equals, channeltype.getPkValue()) });
				
				//渠道类型为 D 或 F 时，销售组织渠道即入库渠道本身
				if (channeltypes.length > 0) {
					// The return skips the internal-channel search below, so sellorgchannel stays
					// the receiving channel itself.
					final String typeid = channeltypes[0].getString("typeid");
					if (("D".equals(typeid) || "F".equals(typeid))) {
						this.getModel().setValue("sellorgchannel", inChannel);
						return;
					}
				}
			}
		}
		
		// Also reached when the channel has no channel type, or the type is neither "D" nor "F".
		DynamicObject saleOrgChannel = null;

		
		//无则根据当前销售组织找内部渠道
		if(null != saleOrg ){
			// Without a resolved org this search is skipped and sellorgchannel is written as null.
			final QFilter saleorg = new QFilter("saleorg", QCP.equals, saleOrg.getPkValue());
			final QFilter status = new QFilter("status", QCP.equals, "C");
			final QFilter enable = new QFilter("enable", QCP.equals, Boolean.TRUE);
			final QFilter innerOrg = new QFilter("isinnerorg", QCP.equals, Boolean.TRUE);
			DynamicObject[] result = BusinessDataServiceHelper.load("ocdbd_channel", "FID", new QFilter[]{saleorg,status,innerOrg,enable});
			
			if(null != result && 0 < result.length){
				saleOrgChannel=result[0];
			}
		}
		this.getModel().setValue("sellorgchannel", saleOrgChannel);
	}
	
	/**
	 * Blanks both organisation fields so setOrgAndChannel starts from empty values.
	 */
	private void clearOrgAndChannel( ){
		this.getModel().setValue("org", null);
		this.getModel().setValue("sellorgchannel", null);
	}

	@Override
	public void beforeItemClick(final BeforeItemClickEvent evt) {
		if (StringUtils.equals("bar_save", evt.getItemKey())) {
			DynamicObject lot_number_id = (DynamicObject) this.getModel().getValue("lotnumberid");
		}
	}

	/**
	 * Dispatches field changes. Each case recomputes the values that depend on the changed field,
	 * for the changed row, or for all rows when the receiving channel changes.
	 */
	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		super.propertyChanged(e);

		final String name = e.getProperty().getName();
		switch (name) {
		case "warehouse":
			// 当仓库字段改变后，仓库字段的值也改变了，但是仓位字段值依旧是上一次选择仓库时选择的仓位，应当清空
			final int rowIndex = this.getRowIndex(e);
			// The location is cleared before checkStockLocation, so the new warehouse's default
			// location, when found, is what remains.
			this.clearLocationId(rowIndex);

			this.checkStockLocation(e);
			break;
		// A new bill type can carry a different inway value.
		case "billtypeid":
			// 单据类型变化，重取入库方式
			this.inStockWay();
			break;
		case "inchannelid":
			// 经营主体变化 ，所有者、持有者需初始化，锁定不可编 
			this.changeAllRowOwnerAndSetter();
			// Order: owner and keeper first, then warehouses, which need the new channel id, then
			// the supply-channel and sales-organisation defaults, the organisation pair and the
			// currency. The delete prompt comes last, after all rows were already restamped.
			this.changeAllDefaultWareHouse();
			this.preSetSupplyChannelIdChange();
            //销售组织与其关联的销售渠道
			this.setSaleOrg();
			this.clearOrgAndChannel();
			this.setOrgAndChannel();
			//结算币别反填
			this.setCurrency();
			//给出提示，由用户选择
			this.changeChannelIdConfirm();
			break;
		// Only the first change in the change set is used for the new item and the row index.
		case "itemid":
			// 当商品id改变时，清空对应分录上的所有序列号维度值（如果有）
			final DynamicObject newItem = ((DynamicObject) e.getChangeSet()[0].getNewValue());
			final int rowNo = this.getRowIndex(e);
			// Serial rows are removed first, because serials belong to the previous item.
			this.clearAllSubEntryRows(rowNo);
			this.setDefaultValues(rowNo);
			// After the reset, the item's material, units and auxiliary-property state are filled
			// back in, then the owner, warehouse and stock defaults, and finally the serial unit
			// and quantity, which need baseunitid and baseqty.
			this.lockDataAfterReviseRowItemId(rowNo, newItem);
			this.ifDisableLockSerialNum();
			this.setOwnerAndKeeper(rowNo);
			this.setDefaultWareHouseID(rowNo);
			this.setStockStatusAndStockType(rowNo);
			this.setSerialNumberUnitAndQty(rowNo,newItem);
			break;
		case "qty": //数量
			// Recomputes base, assist and serial quantities from qty. The serial unit is refreshed
			// only when the row has an item; otherwise a message is shown.
			this.afterQtyChange(e);
			//序列号计价单位、计价数量
			final int i = this.getRowIndex(e);
			final DynamicObject item = ((DynamicObject) this.getModel().getEntryRowEntity("billentry",i).get("itemid"));
			if (item != null ) {
				this.afterQtyChange(e);
				this.setSerialNumberUnitAndQty(i,item);
			} else {
				this.getView().showMessage("请先选择商品");
				return;
			}
			
			break;

		// A unit change reuses the quantity path, because every derived quantity depends on the
		// source unit.
		case "unitid": //单位
			this.afterQtyChange(e);
			//序列号计价单位、计价数量
			final int i_unit = this.getRowIndex(e);
			final DynamicObject item_unit = ((DynamicObject) this.getModel().getEntryRowEntity("billentry",i_unit).get("itemid"));
			if (item_unit != null ) {
				this.afterQtyChange(e);
				this.setSerialNumberUnitAndQty(i_unit,item_unit);
			} else {
				this.getView().showMessage("请先选择商品");
				return;
			}
			
			break;
	
			case "serialid": //序列号
				// Copies the picked serial's number text into the row's serialnumber field.
				final Object serialObj = this.getValue("serialid");
				if(null != serialObj ){
					int irow = this.getRowIndex(e);
					this.getView().getModel().setValue("serialnumber",((DynamicObject)serialObj).getString("number"), irow);
				}
			break;
			
			case "lotnumberid":
				// Copies the picked lot's number text into lotnumber, so the text field matches
				// the picked lot.
				final Object obj = this.getValue("lotnumberid");
				if(null != obj ){
					int ilot = this.getRowIndex(e);
					//自动赋值出来的批号
					this.getView().getModel().setValue("lotnumber",((DynamicObject)obj).getString("number"), ilot);
				}
			break;
			
			case "lotnumber": //批号 
				   // Typed lot number: resolve the lot record, normalise spaces in the text, then
				   // load the lot's dates into the row.
				   int i_row = this.getRowIndex(e);
				   this.reloadLotId(i_row);
				   this.relLotNumberSpace(this.getRowIndex(e));
				   this.setDate(this.getRowIndex(e));
				 break;
			
			case "serialnumber": //序列号编码
			    // Only normalises spaces in the typed serial number; no record lookup happens
			    // here.
			    this.relSnNumberSpace(this.getRowIndex(e));
				
				 break;
			
		}
	}
	
	/**
	 * Loads the lot's first ococic_lotdate entry and writes its productdate and expiredate into
	 * the row. A lot with no date entries clears both dates. Nothing happens when no lot is
	 * selected.
	 */
	private void setDate(int row){
		DynamicObject lotnumberid = (DynamicObject) this.getValue("lotnumberid",row);
		if (lotnumberid != null) {
			long lotNumberId = (Long) lotnumberid.getPkValue();
			DynamicObject lot =  BusinessDataServiceHelper.loadSingle("ococic_lot", "entryid,productdate,expiredate",new QFilter("id", QCP.equals, lotNumberId).toArray());
			DynamicObjectCollection lotDate = (DynamicObjectCollection) lot.get("ococic_lotdate");
			if(lotDate.size()>0){
				this.setValue("producedate",lotDate.get(0).get("productdate"), row);
				this.setValue("expirydate",lotDate.get(0).get("expiredate"), row);
			}else{
				this.setValue("producedate", null, row);
				this.setValue("expirydate", null, row);
			}
		
			
		}
		
	}
	
	// 当录入批号时，根据当前商品、辅助属性与批号编码锁定批号
	private void reloadLotId(final int row) {
		// 查询批号档案表，是否存在该记录，如果存在则选中，如果不存在则清空批号信息
		// 首先获得当前行的商品
		getView().getModel().setItemValueByID("lotnumberid", null, row);
		// lotnumberid was cleared just above, so a missing item or lot number leaves the row
		// without a lot.
		final DynamicObject item = (DynamicObject) this.getModel().getEntryRowEntity("billentry", row).get("itemid");
		if (item == null) {
			return;
		}
		// The match uses the item id, the auxiliary property (when set) and the exact typed
		// number.
		final long itemId = item.getLong("id");// 商品ID
		
		// 辅助属性过滤
		QFilter auxptyFilter = null;
		final DynamicObject auxpty = (DynamicObject) this.getModel().getEntryRowEntity("billentry", row).get("auxptyid");
		if (null != auxpty) {
			final Long auxptyId = (Long) auxpty.getPkValue();
			auxptyFilter = new QFilter("auxptyid", QCP.equals, auxptyId);
		}

		// Every lot returned is checked through its first row only.
		String number = (String) this.getModel().getEntryRowEntity("billentry", row).get("lotnumber");
		if (number != null) {
			final QFilter itemidFilter = new QFilter("itemid", "=", itemId);
			
			final QFilter numberFilter = new QFilter("number", "=", number);
			DynamicObject[] result = BusinessDataServiceHelper.load("ococic_lot", "id,enable",
					new QFilter[] { itemidFilter,  auxptyFilter, numberFilter });
			if (null != result && result.length > 0) {
				// A disabled lot (enable "0") is not assigned. The field stays cleared and the
				// message names the item and the lot number.
				if(result[0].getString("enable").equals("0")){
					this.getView().showMessage("商品"+item.getString("number")+"的批号"+number+"被禁用,请先启用此批号");
					return;
				}
				final Long lotId = result[0].getLong("id");
				this.getView().getModel().setValue("lotnumberid", lotId, row);
				
			} else {
				// No matching lot record: the row keeps no lot id, and the typed text remains as
				// entered.
				this.getView().getModel().setValue("lotnumberid", null, row);
			}
		}
	}
	
	private void relLotNumberSpace(final int row){
		 DynamicObject dynamicObject = this.getModel().getEntryRowEntity("billentry", row);
		
		 //批号中的全角空格替换为半角空格，并去除首尾空格
		 String lotNumber = dynamicObject.getString("lotnumber");
        if(lotNumber!=null){
        	lotNumber = lotNumber.replaceAll("　"," ").trim();
        	
        	this.setValue("lotnumber",lotNumber,row,false);
        }
	}
	
	private void relSnNumberSpace(final int row){
		 // Reads the serial row at the given index from subentryentity and normalises its text the
		 // same way as relLotNumberSpace.
		 DynamicObject dynamicObject = this.getModel().getEntryRowEntity("subentryentity", row);
			
		 //序列号中的全角空格替换为半角空格，并去除首尾空格
		 String serialNumber = dynamicObject.getString("serialnumber");
        if(serialNumber!=null){
        	serialNumber = serialNumber.replaceAll("　"," ").trim();
        	
        	this.setValue("serialnumber",serialNumber,row,false);
        }
	}
	
	// 清空某一主分录的所有序列号维度值
	private void clearAllSubEntryRows(final int i) {

		// Builds the index array 0..n-1 (for three serial rows, {0,1,2}) and deletes all serial
		// rows in one call. With no serial rows nothing is deleted.
		final DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billentry", i);
		final DynamicObjectCollection subEntries = entryRowEntity.getDynamicObjectCollection("subentryentity");
		final int rowCount = subEntries.getRowCount();
		if(rowCount > 0){
			int[] rows = new int[rowCount];
			for (int j = 0; j < rowCount; j++) {
				rows[j] = j;
			}
			this.getModel().deleteEntryRows("subentryentity", rows);
		}
	}

	// 序列号计价单位、序列号计价数量
	private void setSerialNumberUnitAndQty(final int i,DynamicObject itemObject) {
		// Applies only to items with serial management enabled; other items leave serialunit and
		// serialqty as they are.
		final DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billentry", i);
		if(itemObject==null){
			return;
		}
		boolean enableserial = itemObject.getBoolean("enableserial");
		if (enableserial) {
			final DynamicObject serialUnit = (DynamicObject)itemObject.get("serialunit");
			if (null != serialUnit) {
				this.getModel().setValue("serialunit", serialUnit.getPkValue(), i);

				// serialqty is baseqty converted from the row's base unit to the serial unit, with
				// missing material or base unit ids passed as 0.
				final Long serialUnitId = (Long) serialUnit.getPkValue();
				DynamicObject material = entryRowEntity.getDynamicObject("materialid");
				final Long materialId = material!=null?(Long) material.getPkValue():0l;

				final BigDecimal baseQty = entryRowEntity.getBigDecimal("baseqty");
				// An oversized baseqty stops the conversion before it runs, leaving serialqty
				// unchanged.
				if( null!=baseQty && MAX_QTY.compareTo(baseQty) <0){
					this.getView().showMessage("数量超出精度限制，请确认");
					return;
				}
				// A null base quantity converts as zero.
				final BigDecimal baseQty_rt = null==baseQty ? BigDecimal.ZERO : baseQty;
				
				DynamicObject baseUnit = entryRowEntity.getDynamicObject("baseunitid");
				final Long baseUnitId = baseUnit!=null?(Long) baseUnit.getPkValue():0l;
				
				final BigDecimal serialQty = UnitConvertHelper.calculateDestQty(baseQty_rt, materialId, baseUnitId, serialUnitId);

				if( MAX_QTY.compareTo(serialQty) <0){
					this.getView().showMessage("序列号数量超出精度限制，请确认");
					return;
				}
				this.setRowValue("serialqty", serialQty, i);
			} else {
				// A serial-managed item without a serial unit gets the serial unit cleared, the
				// quantity set to 0 and both fields disabled.
				this.getModel().setValue("serialunit", (Object) null, i);
				this.getModel().setValue("serialqty", Integer.valueOf(0), i);
				this.setUnEnable(i, "serialunit", "serialqty");
			}
		}
	}

	// 根据启用仓位设置仓位是否可编辑
	private void checkStockLocationAfterBind() {
		// On bind, the location field of each row is enabled or disabled by its warehouse's
		// enablelocation flag. Rows without a warehouse are left untouched.
		final int entryRowCount = this.getModel().getEntryRowCount("billentry");
		for (int i = 0; i < entryRowCount; i++) {
			final DynamicObject warehouse =  (DynamicObject)this.getModel().getEntryRowEntity("billentry", i).get("warehouse");
			if (warehouse != null) {
				final boolean enablelocation = warehouse.getBoolean("enablelocation");
				if (enablelocation) {
					this.getView().setEnable(Boolean.TRUE, i, "locationid");
				} else {
					this.getView().setEnable(Boolean.FALSE, i, "locationid");
				}
			}

		}
	}

	/**
	 * Uses the first change in the change set. A new warehouse sets whether the location field is
	 * editable. For location-enabled warehouses it also assigns the first enabled default
	 * location. A cleared warehouse leaves the location field's enabled state as it was.
	 */
	private void checkStockLocation(final PropertyChangedArgs e) {
		final int rowIndex = e.getChangeSet()[0].getRowIndex();
		// 仓库变化了，此时，如果启用仓位，则仓位随之启用
		final DynamicObject newStock = (DynamicObject) e.getChangeSet()[0].getNewValue();
		if (null != newStock) {
			final boolean enableLocation = newStock.getBoolean("enablelocation");
			this.getView().setEnable(Boolean.valueOf(enableLocation), rowIndex, "locationid");
			if (enableLocation) {
				// Matches locations by warehouseid, isdefault true and enable equal to
				// Enable.ENABLE's string form.
				final DynamicObject[] locations = BusinessDataServiceHelper.load("ococic_location", "id",new QFilter[] {
						new QFilter("warehouseid", QCP.equals, newStock.getPkValue()),
						new QFilter("isdefault", QCP.equals, Boolean.TRUE), new QFilter("enable", QCP.equals, Enable.ENABLE.toString()) });
				// 绑定默认仓位
				if (null != locations && locations.length > 0) {
					this.getModel().setValue("locationid", locations[0].getPkValue(), rowIndex);
				}
			}
		}
	}
	
	//设置结算币别
	protected void setCurrency(){
		// The settlement currency is taken from the receiving channel's currency and locked. With
		// no channel the currency is cleared.
		DynamicObject inChannel = this.getInChannelObject( );
		if(inChannel != null ){
			final DynamicObject currency = inChannel.getDynamicObject("currency");
			this.getModel().setValue("settlecurrencyid",currency.getPkValue());
			this.getView().setEnable(Boolean.FALSE, "settlecurrencyid");
		}else{
			this.getModel().setValue("settlecurrencyid",null);
		}
	}
	
	// 当仓库字段改变后，仓库字段的值也改变了，但是仓位字段值依旧是上一次选择仓库时选择的仓位，应当清空
	private void clearLocationId(final int rowIndex) {
		this.getModel().setValue("locationid", (Object) null, rowIndex);
	}
	
	/**
	 * Every new bill starts with intype "1".
	 */
	private void changeIntypeValue(){
		this.getModel().setValue("intype","1");
	}

	/**
	 * Clears the supply channel. For bill type ococic_in_sys009 it then defaults to the first
	 * enabled channel among those authorised for the receiving channel. Other bill types, or a
	 * missing channel or bill type, leave it empty.
	 */
	private void preSetSupplyChannelIdChange(){
		
		this.getModel().setValue("supplychannelid",null);
		
		DynamicObject inChannel = this.getInChannelObject( );
		if(null == inChannel ){
			return;
		}
		
		final DynamicObject billType =(DynamicObject) this.getModel().getValue("billtypeid");
		
		if(null != billType ){
			final String billTypeNumber = billType.getString("number");
			// This is the only bill type that uses a supply channel; setSaleOrg handles every
			// other type.
			if("ococic_in_sys009".equals(billTypeNumber)){			
			    List<Long> ids = this.getSaleChannelsFromOcdbdChannelAuthorize( );
			    if(ids.size() ==0){
			    	return;
			    }
				
				// An empty authorisation list returns earlier, so the id-in filter here always has
				// at least one id.
				DynamicObject[] result = BusinessDataServiceHelper.load("ocdbd_channel", "id", new QFilter[]{new QFilter("id", QCP.in, ids),new QFilter("enable", QCP.equals, "1")});
				if(null != result && 0 < result.length){
					this.getModel().setValue("supplychannelid",Long.valueOf(result[0].getLong("id")));
				}
			}
		}
	}
	
	//设置默认销售组织
	private void setSaleOrg( ){
		
		// Clears the sales organisation. For any bill type except ococic_in_sys009 it then
		// defaults to the first authorised sales organisation of the receiving channel. When there
		// is no channel or no bill type it stays empty.
		this.getModel().setValue("saleorg",null);
		DynamicObject inChannel = this.getInChannelObject( );
		if(null == inChannel ){
			return;
		}
		
		final DynamicObject billType =(DynamicObject) this.getModel().getValue("billtypeid");
		
		if(null != billType ){
			final String billTypeNumber = billType.getString("number");
			if(!"ococic_in_sys009".equals(billTypeNumber)){	
				
				 List<Long> ids = this.getSaleOrgsFromOcdbdChannelAuthorize( );
				 if(ids.size() > 0){
						this.getModel().setValue("saleorg",ids.get(0));
				 }
			}
				
		}
	}

	/**
	 * Recomputes the row's derived quantities from qty in the row unit: base and assist quantities
	 * are converted from unitid, and serialqty is converted from the new base quantity. For
	 * example, if the item's conversion makes one unitid equal 12 base units, qty 2 gives baseqty
	 * 24.
	 */
	private void afterQtyChange(final PropertyChangedArgs e) {
		final int rowIndex = this.getRowIndex(e);
		
		DynamicObject entryRow = this.getModel().getEntryRowEntity("billentry", rowIndex);
		if (entryRow == null) {
			return;
		}
		// Zeroing first means a missing base or assist unit, or an early return on overflow,
		// leaves 0 instead of a value from the old quantity or unit.
		this.setALLQTYZERO(rowIndex);

		BigDecimal qty = BigDecimal.ZERO; // 数量
		if(entryRow.get("qty") !=null){
			qty = (BigDecimal) entryRow.get("qty");
		}
		
		DynamicObject materielObj = (DynamicObject) entryRow.get("materialid");// 物料
		Long materielId = 0L;
		if(materielObj != null && materielObj.getPkValue()!= null){
			materielId = (Long) materielObj.getPkValue( );
		}
		
		// A missing material or source unit is converted with id 0.
		Long srcUnitId =  0L;
		if(entryRow.get("unitid")!=null){
			srcUnitId =  (Long) ((DynamicObject) entryRow.get("unitid")).getPkValue();
		}
		
		DynamicObject baseUnitObj = (DynamicObject) entryRow.get("baseunitid"); // 基本单位
		Long baseUnitId =  0L;
		
		BigDecimal baseQty = BigDecimal.ZERO;// 基本数量
		if (null != baseUnitObj) {
			baseUnitId = (Long) baseUnitObj.getPkValue();
			// baseQty stays zero when the row has no base unit, and the serial quantity below is
			// then derived from zero.
			baseQty = UnitConvertHelper.calculateDestQty(qty, materielId, srcUnitId, baseUnitId);
			if( MAX_QTY.compareTo(baseQty) <0){
				this.getView().showMessage("数量超出精度限制，请确认");
				return;
			}
			this.setRowValue("baseqty", baseQty, rowIndex);
		}

		DynamicObject auxunitIdObj = (DynamicObject) entryRow.get("assistunitid"); // 辅助单位
		if (null != auxunitIdObj) {
			final Long assistantUnitId = auxunitIdObj.getPkValue()!=null? (Long) auxunitIdObj.getPkValue():0l;
			// The assist quantity is converted from the row unit, not from the base quantity.
			final BigDecimal assistantQty = UnitConvertHelper.calculateDestQty(qty, materielId, srcUnitId, assistantUnitId);
			if( MAX_QTY.compareTo(assistantQty) <0){
				this.getView().showMessage("辅助数量超出精度限制，请确认");
				return;
			}
			this.setRowValue("assistqty", assistantQty, rowIndex);
		}
		
		DynamicObject serialUnit = (DynamicObject)entryRow.get("serialunit");
		if (null != serialUnit) {
			final Long serialUnitId = serialUnit.getPkValue()!= null ? (Long) serialUnit.getPkValue():0l;
			// Uses the base quantity and base unit computed above, so this step must come after
			// the base conversion.
			final BigDecimal serialQty = UnitConvertHelper.calculateDestQty(baseQty, materielId, baseUnitId, serialUnitId);
			if( MAX_QTY.compareTo(serialQty) <0){
				this.getView().showMessage("序列号数量超出精度限制，请确认");
				return;
			}
			this.setRowValue("serialqty", serialQty, rowIndex);
		} 
	}

	// 单位或数量变化时，先将基本数量、辅助数量清零，再重新计算
	private void setALLQTYZERO(final int rowIndex) {
		
		// Clears both derived quantities before afterQtyChange recomputes them.
		this.setRowValue("baseqty", 0, rowIndex);
		this.setRowValue("assistqty", 0, rowIndex);

	}

	/**
	 * Guards operations: newentry needs a receiving channel plus either a supply channel (type
	 * ococic_in_sys009) or a sales organisation (other types). newsubentry needs a focused row
	 * with a serial-managed item. submit needs every item to be sellable.
	 */
	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs ea) {
		super.beforeDoOperation(ea);
		final String opKey = ((AbstractOperate) ea.getSource()).getOperateKey();
		switch (opKey) {
		// The channel check does not return, so the bill-type checks below still run and may add
		// their own messages.
		case "newentry":
			if(null ==this.getInChannelObject()){
				ea.setCancel(true);
				this.getView().showMessage("请先选择入库渠道");
			}
			
			final DynamicObject billType = (DynamicObject)this.getModel().getValue("billtypeid");		
			if(null != billType ){
				final String billTypeNumber = billType.getString("number");
				// Mirrors the defaults: ococic_in_sys009 bills need a supply channel, all other
				// types need a sales organisation. A missing bill type cancels the operation on
				// its own.
				if("ococic_in_sys009".equals(billTypeNumber)){			
					if(null ==this.getSupplyChannel( )){
						ea.setCancel(true);
						this.getView().showMessage("请先维护供货渠道。");
						
					}	
				}else{
					if(null ==this.getSaleOrg( )){
						ea.setCancel(true);
						this.getView().showMessage("请先维护销售组织。");
						
					}	
				}
			}else{
				ea.setCancel(true);
				this.getView().showMessage("请先维护单据类型。");
				
			}
			break;
		case "newsubentry":
			if (this.isEmptyEntry()) {
				ea.setCancel(true);
				this.getView().showMessage("请先添加分录！");
				return;
			}
			// Cancels when the focused row's item is missing or not serial-managed.
			this.ifDisableLockSerialNumberColumn(ea);
			break;
		// msg lists the 1-based numbers of the offending rows.
		case "submit":
			
			String msg = this.checkItemIsSaleable();
			if(kd.bos.orm.util.StringUtils.hasText(msg)){
				ea.setCancel(true);
				this.getView().showMessage("第"+msg+"行，商品不在此渠道可销范围内，请检查。");
			}
		// submit falls through into these labels, which have no statements.
		case "save":
		case "deleteentry":
		}
	}
	
	//商品是否在可销范围内
	private String checkItemIsSaleable(){
		// Returns the 1-based numbers of the rows whose item is outside the sellable set,
		// separated by commas; for example, rows 2 and 5 give "2,5". Rows without an item are
		// skipped, and an empty string means every item passed.
		StringBuilder sb  = new StringBuilder( );
		List<QFilter> itemFilters = this.getItemFilter( );
		// The sellable set is every ocdbd_iteminfo record that matches getItemFilter for the
		// current org, supply channel and receiving channel.
		DynamicObject[] validItems  = BusinessDataServiceHelper.load("ocdbd_iteminfo", "id",itemFilters.toArray(new QFilter[0] ));
		List<Long> validIds  = new ArrayList<>(8);
		for(DynamicObject validItem:validItems){
			validIds.add(validItem.getLong("id"));
		}
		
		int entryRowCount = this.getModel().getEntryRowCount("billentry");
		DynamicObjectCollection entries = this.getModel().getEntryEntity("billentry");
		for(int i=0;i<entryRowCount;i++){
			DynamicObject item = (entries.get(i)).getDynamicObject("itemid");
			if(null !=item  && !validIds.contains(item.getPkValue())){
				// The row number is i+1, so the message counts rows from 1.
				sb.append(i+1);
				sb.append(',');
			}
		}
		// Removes the trailing comma. It is found at an index above 0 whenever anything was
		// appended, because a digit always comes first.
		int lastComma = sb.lastIndexOf(",");
		if(0<lastComma){
			sb.deleteCharAt(lastComma);
		}
		return sb.toString();
	}

	// 序列号是否启用序列号管理
	private void ifDisableLockSerialNumberColumn(final BeforeDoOperationEventArgs ea) {
		// 如果无商品，则提示“请先添加商品信息”
		if (1 > this.getModel().getEntryRowCount("billentry")) {
			this.getView().showMessage("请先添加商品信息。");
			return;
		}
		// The check uses the row that has focus, not the row the sub-row will attach to.
		final int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
		final DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billentry", entryCurrentRowIndex);
		final DynamicObject item = entryRowEntity.getDynamicObject("itemid");

		if (null != item) {
			// 如果商品未启用序列号管理，则不允许录入序列号
			boolean enableserial = item.getBoolean("enableserial");
			if (!enableserial) {
				ea.setCancel(true);
				this.getView().showMessage("商品未启用序列号管理，不允许录入序列号。");
			}
		} else {
			ea.setCancel(true);
			this.getView().showMessage("请先选择商品。");
		}

	}

	// 如果物料分录为空，则不允许新增序列号
	private boolean isEmptyEntry() {

		// True when billentry has no rows.
		return 1 > this.getModel().getEntryRowCount("billentry");
	}

	/**
	 * Enables the serial add and delete buttons when the focused row's item is serial-managed.
	 * This method never disables them.
	 */
	private void ifDisableLockSerialNum() {

		// When no row has focus the index reaches getEntryRowEntity as is, and a null row entity
		// is skipped.
		final int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
		final DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billentry", entryCurrentRowIndex);
		if (null != entryRowEntity) {
			final DynamicObject item = entryRowEntity.getDynamicObject("itemid");

			if (null != item) {
				final boolean enableserial = item.getBoolean("enableserial");
				if (enableserial) {
					this.getView().setEnable(Boolean.TRUE, "sn_addrow");
					this.getView().setEnable(Boolean.TRUE, "sn_deleterow");
				}

			}

		}
	}

	/** 经营主体变化， 需所有行所有者、持有者初始化 */
	private void changeAllRowOwnerAndSetter() {
		// Restamps owner and keeper on every row from the new receiving channel.
		final int entryRowCount = this.getModel().getEntryRowCount("billentry");
		for (int i = 0; i < entryRowCount; i++) {
			this.setOwnerAndKeeper(i);
		}
	}

	/** 经营主体变化，仓库-》分录 */
	private void changeAllDefaultWareHouse(){
		// Recomputes the default warehouse of every row; see setDefaultWareHouseID.
		final int entryRowCount = this.getModel().getEntryRowCount("billentry");
		for (int i = 0; i < entryRowCount; i++) {
			this.setDefaultWareHouseID(i);
		}
	}
	
	
	/**
	 * Rejects each imported row whose warehouse uses locations but that has no locationid. The
	 * rejection is attached to that row index, and the after-import hook is switched off. Rows
	 * with no warehouse object have a null number and are not checked.
	 */
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		Map<String, Object> sourceDataMap = e.getSourceData();
		JSONArray billentries = (JSONArray) sourceDataMap.get("billentry");
		int size = billentries.size();

		// The map is built once for all rows, so there is one warehouse query per import instead
		// of one per row.
		Map<String, Long> stockMap = this.getStokMap(sourceDataMap);
		for (int i = 0; i < size; i++) {
			JSONObject stockObject = ((JSONObject) billentries.get(i)).getJSONObject("warehouse");
			String stockNumber = stockObject == null ? null : (String) stockObject.get("number");
			if (stockMap.containsKey(stockNumber)) {
				JSONObject locationObject = ((JSONObject) billentries.get(i)).getJSONObject("locationid");
				if (locationObject == null) {
					e.setCancel(true);
					List<String> msgList = new ArrayList<String>(1);
					msgList.add("仓库启用仓位，仓位不存在，请修改.");
					// Message slot 0 of row i receives the message.
					e.setCancelMessages(i, 0, msgList);
					e.setFireAfterImportData(false);
				}
			}
		}
	}
	
	/**
	 * Collects the distinct warehouse numbers of the imported rows and queries them together. It
	 * returns number to id only for warehouses whose enablelocation is true.
	 */
	private Map<String, Long> getStokMap(Map<String, Object> data) {
		JSONArray billentries = (JSONArray) data.get("billentry");
		int size = billentries.size();
		HashSet<String> stockMapset = new HashSet<String>(10);
		for (int i = 0; i < size; i++) {
			JSONObject stockObject_each = ((JSONObject) billentries.get(i)).getJSONObject("warehouse");
			if (stockObject_each != null) {
				stockMapset.add((String) stockObject_each.get("number"));
			}
		}
		// The set removes duplicate numbers; rows without a warehouse add nothing.
		QFilter allstockFilter = new QFilter("number", "in", stockMapset);
		DynamicObjectCollection stockCollection = QueryServiceHelper.query("ococic_warehouse", "id,number,enablelocation",
				allstockFilter.toArray());
		Map<String, Long> stockMap = new HashMap<String, Long>(10);
		if (stockCollection != null && stockCollection.size() > 0) {
			for (int i = 0; i < stockCollection.size(); i++) {
				// Warehouses without locations are left out, so a containsKey test means "this
				// warehouse needs a location".
				if (stockCollection.get(i).getBoolean("enablelocation")) {
					stockMap.put(stockCollection.get(i).getString("number"),
							stockCollection.get(i).getLong("id"));
				}
			}
		}
		return stockMap;
	}
	
	
	/**
	 * For each row whose warehouse uses locations, it writes the warehouse's first enabled default
	 * location. This replaces any imported location when such a default exists.
	 */
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		DynamicObjectCollection entriesCol = this.getModel().getEntryEntity("billentry");
		for (int i = 0; i < entriesCol.size(); i++) {
			// 获取分录中仓库
			final DynamicObject warehouse = this.getF7Value("warehouse", i);
			if (null != warehouse) {
				// 判断仓库是否启用仓位
				boolean enableLocation = warehouse.getBoolean("enablelocation");
				if (enableLocation) {
					QFilter qFilter = new QFilter("warehouseid", QCP.equals, warehouse.getPkValue());
					qFilter = qFilter.and("isdefault", QCP.equals, Boolean.TRUE);
					qFilter = qFilter.and("enable", QCP.equals, Enable.ENABLE.toString());
					// Fetches at most one primary key (limit 1), with an empty ordering string.
					List<Object> locationIdList = QueryServiceHelper.queryPrimaryKeys("ococic_location",
							qFilter.toArray(), "", 1);
					if (!CollectionUtils.isEmpty(locationIdList)) {
						// With no default location the row keeps its imported location.
						this.setValue("locationid", locationIdList.get(0), i);
					}
				}
			}
		}
	}
}
