/*
 * Runs the edit form of a channel stock-out bill. It fills the header defaults: out channel, sales
 * org, sales-org channel, currency and out direction. It keeps each billentry row consistent with
 * its item, warehouse and units, and it narrows the lookup lists the user picks from. Form events
 * arrive through afterCreateNewData, afterBindData, propertyChanged, beforeF7Select, click,
 * afterAddRow, beforeDoOperation and afterImportData, and they hand their work to private helpers
 * that read and write the shared form model. The out channel is the hub: it decides the default
 * warehouse, owner and keeper, sales org, currency, allowed order channels and sellable items. The
 * outdirection value comes from the bill-type parameter and is read by isOppositeDirection, which
 * switches warehouse and serial-number lookups between the forward and reverse flows.
 */
package kd.occ.ococic.formplugin.stockoutPlugins;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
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
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.enums.Enable;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;
import kd.occ.ococic.enums.SnStatusEnum;

public class StockOutBillEdit extends OcbaseBasePlugin implements BeforeF7SelectListener {

	// 用于防止出现数量精度溢出的最大数量
	private BigDecimal MAX_QTY = new BigDecimal("999999999999.999999999");
	/**
	 * Callback id passed to the confirm dialog when the out channel changes. confirmCallBack uses
	 * it to tell this case apart from an order-channel change.
	 */
	private static final String OUT_CHANNEL_CHANGED_CALLBACK_KEY = "changeOutChannelCallBack";
	/**
	 * Callback id for the order-channel confirm dialog. confirmCallBack has no branch for it, so
	 * answering No leaves the rows as they are.
	 */
	private static final String ORDER_CHANNEL_CHANGED_CALLBACK_KEY = "changeOrderChannelCallBack";

	public void beforeClosed(BeforeClosedEvent e) {
		
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The lot-number and serial-number text fields also act as clickable controls; click()
		// opens the matching lookup with row-specific filters.
		this.addClickListeners("lotnumber");
		this.addClickListeners("serialnumber");
		// Registers this plugin as the F7 listener for these fields, so beforeF7Select receives
		// every lookup opened on them.
		this.addF7Listener(this, "outchannelid", "orderchannelid",
				"stockid", "stockaddrid", "unitid", "serialid", "itemid", "materielid", "lotid");
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Organisation, sales-org channel and currency are derived from the out channel in
		// setSaleOrgAndChannel and setCurrencyByOutChannel, so the user cannot edit them directly.
		this.getView().setEnable(Boolean.FALSE, "org");
		this.getView().setEnable(Boolean.FALSE, "saleorgchannelid");
		this.getView().setEnable(Boolean.FALSE, "currencyid");
		// 设置分录行的控制类属性
		this.setRowLockProperties();
		// 来源为销售订单时,锁定表头渠道、单据类型和出库日期
		DynamicObjectCollection billEntry = this.getModel().getEntryEntity("billentry");
		// Only the first row's source entity is checked. If that row came from a sales order, the
		// header fields that shaped the order stay locked for the whole bill.
		if (null != billEntry && !billEntry.isEmpty() && "ocbsoc_saleorder".equals(billEntry.get(0).getString("srcbillentity"))) {
			this.getView().setEnable(false, "outchannelid", "orderchannelid", "billtypeid", "outdate");
		}
		
	}
	/**
	 * 设置控制行的控制类相关属性
	 */
	private void setRowLockProperties() {
		// 遍历出库分录
		int entryRowCount = this.getModel().getEntryRowCount("billentry");
		// Re-applies per-row lock states after binding, because enable and disable states set on
		// the view are not kept with the data. Rows without an item are skipped.
		for (int i = 0; i < entryRowCount; i++) {
			DynamicObject entryRowEntity = getModel().getEntryRowEntity("billentry", i);
			// 商品
			DynamicObject item = entryRowEntity.getDynamicObject("itemid");
			if (null != item) {
				// 设置辅助属性的锁定状态
				setAssistantProperty(i, item);
				// 设置仓位的锁定状态
				setStockLocationLockStatus(i, entryRowEntity);
			}
		}
	}
	/**
	 * 设置仓位是否锁定的状态
	 * @param i
	 * @param entryRowEntity
	 */
	private void setStockLocationLockStatus(int i, DynamicObject entryRowEntity) {
		// Makes the row's location field editable only when the selected warehouse has location
		// management switched on.
		if (null != entryRowEntity) {
			Object stock = entryRowEntity.get("stockid");
			if (null != stock) {
				boolean enablelocation = ((DynamicObject) stock).getBoolean("enablelocation");
				this.getView().setEnable(enablelocation, i , "stockaddrid");
			}
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The default out channel is set first, and outStockWay then reads the bill-type parameter
		// to fill outdirection.
		setDefaultOutChannel();
		outStockWay();
	}
	
	private void outStockWay() {
		//获取出库单类型
		long billTypeId = getModel().getDataEntity().getLong("billtypeid.id");
		// Reads the bill-type parameter for the current bill type. When no parameter exists,
		// outdirection keeps its previous value and isOppositeDirection treats the bill as forward
		// unless that value is "2".
		DynamicObject outBillParam = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter("ococic_channeloutbill", "ococic_outbill_parm", billTypeId);
		if (outBillParam != null) {
			String outDirection =  outBillParam.getString("outdirection");
			this.getModel().setValue("outdirection", outDirection);
		}
	
	}
	
	
	/*
	 * 按商品id和辅助属性获取批号过滤
	 */
	private List<QFilter> getFilters4LotByItemId() {
		// Builds the filter for the lot lookup. It returns an empty list, meaning no restriction,
		// when there is no current row or the row has no item.
		List<QFilter> filters = new ArrayList<QFilter>(10);
		DynamicObject rowObj = this.getCurrentRowInfo("billentry");
		if (null == rowObj) {
			return filters;
		}
		Object itemObj = rowObj.get("itemid");
		if (null == itemObj) {
			return filters;
		}
		
		Long itemId = (Long) ((DynamicObject)itemObj).getPkValue();
		filters.add(new QFilter("itemid", QCP.equals, itemId));
		// Only enabled lots of the row's item are offered, further narrowed by the auxiliary
		// property when the row has one.
		filters.add(new QFilter("enable", QCP.equals, "1"));
		
		Object auxpty = rowObj.get("auxptyid");
		if (auxpty instanceof DynamicObject) {
			Long auxptyId = (Long) ((DynamicObject) auxpty).getPkValue();
			filters.add(new QFilter("auxptyid", QCP.equals, auxptyId));
		}
		
		return filters;
	}
	
	/**
	 * 按照商品ID获取序列号过滤器
	 * @return
	 */
	private List<QFilter> getFilters4SNByItemId() {
		// Builds the serial-number lookup filter from the current row. Each filled field on the
		// row (lot, dates, warehouse, location, stock status, stock type, owner, keeper) adds one
		// equality condition, so the more the row holds, the narrower the list.
		List<QFilter> filters = new ArrayList<QFilter>(16);
		DynamicObject rowObj = this.getCurrentRowInfo("billentry");
		if (null == rowObj) {
			return filters;
		}
		Object itemObj = rowObj.get("itemid");
		if (null == itemObj) {
			return filters;
		}
		
		Long itemId = (Long) ((DynamicObject)itemObj).getPkValue();
		filters.add(new QFilter("itemid", QCP.equals, itemId));
		
		QFilter auxptyFilter = null;
		DynamicObject auxpty = (DynamicObject) rowObj.get("auxptyid");
		if (null != auxpty) {
			Long auxptyId = auxpty.getLong("id");
			// An auxiliary-property object with id 0 or less adds no condition.
			if (0 < auxptyId) {
				auxptyFilter = new QFilter("auxptyid", QCP.equals, auxptyId);
				filters.add(auxptyFilter);
				
			}
		}
		
		// The serial status depends on direction. For example, with outdirection "2" only
		// RETURNOUTSTOCK serials are listed; otherwise only INSTOCK serials are listed.
		if(!isOppositeDirection()) {
			QFilter snStatusInStock = new QFilter("snstatus", QCP.equals, SnStatusEnum.INSTOCK.getValue());
			filters.add(snStatusInStock);
		}
		
		if(isOppositeDirection()) {
			QFilter snStatusOnWay = new QFilter("snstatus", QCP.equals, SnStatusEnum.RETURNOUTSTOCK.getValue());
			filters.add(snStatusOnWay);
		}
		
		// Only serials whose lockstatus is the character '0' are offered.
		QFilter lockStatus = new QFilter("lockstatus", QCP.equals, '0');//未锁定状态
		filters.add(lockStatus);
		
		// Serials are limited to the header's out channel when one is selected.
		Object outChannelId = getF7PKValue("outchannelid");
		if(null != outChannelId) {
			QFilter channel = new QFilter("channelid", QCP.equals, outChannelId);
			filters.add(channel);
		}
		
		int currentRowIndex = this.getCurrentRowIndex("billentry");
		
		Object lotId = this.getValue("lotid", currentRowIndex);
		if (null != lotId && lotId instanceof DynamicObject) {
			QFilter lotIdFilter = new QFilter("lotid", QCP.equals, ((DynamicObject) lotId).getPkValue());
			filters.add(lotIdFilter);
		}
		
		Object productionDate = this.getValue("productdate", currentRowIndex);
		if (null != productionDate) {
			QFilter productDateFilter = new QFilter("productdate", QCP.equals, productionDate);
			filters.add(productDateFilter);
		}
		
		// The row's expiredate is matched against the serial's effectivedate field, and the row's
		// stockid against channelstockid; the row and serial field names differ.
		Date validToDate = (Date) this.getValue("expiredate", currentRowIndex);
		if (null != validToDate) {
			QFilter validToDateFilter = new QFilter("effectivedate", QCP.equals, validToDate);
			filters.add(validToDateFilter);
		}
		
		Object stockId = this.getEntryF7PKValue("billentry", "stockid", currentRowIndex);
		if (null != stockId) {
			QFilter stockIdFilter = new QFilter("channelstockid", QCP.equals, stockId);
			filters.add(stockIdFilter);
		}
		
		Object locationId = this.getEntryF7PKValue("billentry", "stockaddrid", currentRowIndex);
		if (null != locationId) {
			QFilter locationFilter = new QFilter("channellocationid", QCP.equals, locationId);
			filters.add(locationFilter);
		}
		
		Object stockStatus = this.getEntryF7PKValue("billentry", "stockstatusid", currentRowIndex);
		if (null != stockStatus) {
			QFilter stockStatusFilter = new QFilter("channelstockstatusid", QCP.equals, stockStatus);
			filters.add(stockStatusFilter);
		}
		
		Object stockType = this.getEntryF7PKValue("billentry", "stocktypeid", currentRowIndex);
		if (null != stockType) {
			QFilter stockTypeFilter = new QFilter("channelstocktypeid", QCP.equals, stockType);
			filters.add(stockTypeFilter);
		}
		
		Object ownerId = this.getEntryF7PKValue("billentry", "ownerid", currentRowIndex);
		if (null != ownerId) {
			QFilter ownerIdFilter = new QFilter("ownerid", QCP.equals, ownerId);
			filters.add(ownerIdFilter);
		}
		
		Object ownerType = this.getValue("ownertype", currentRowIndex);
		if (null != ownerType) {
			QFilter ownerTypeFilter = new QFilter("ownertype", QCP.equals, ownerType);
			filters.add(ownerTypeFilter);
		}
		
		Object keeperId = this.getEntryF7PKValue("billentry", "keeperid", currentRowIndex);
		if (null != keeperId) {
			QFilter keeperIdFilter = new QFilter("keeperid", QCP.equals, keeperId);
			filters.add(keeperIdFilter);
		}
		
		Object keeperType = this.getValue("keepertype", currentRowIndex);
		if (null != keeperType) {
			QFilter keeperTypeFilter = new QFilter("keepertype", QCP.equals, keeperType);
			filters.add(keeperTypeFilter);
		}
		
		return filters;
	}
	
	@Override
	public void click(EventObject e) {
		super.click(e);
		Control source = (Control) e.getSource();
		String key = source.getKey();
		// Each case sets filters on the hidden lookup field and then calls click() on it to open
		// its list: lots allow a single pick, serial numbers allow several.
		switch (key) {
		case "lotnumber":
			//点击批号
			BasedataEdit lotIdBaseEdit = (BasedataEdit) this.getControl("lotid");
			
			lotIdBaseEdit.setQFilters(getFilters4LotByItemId());
			lotIdBaseEdit.setF7MultipleSelect(false);
			lotIdBaseEdit.click();
			break;
		case "serialnumber":
			//点击序列号
			BasedataEdit snIdBaseEdit = (BasedataEdit) this.getControl("serialid");
			
			snIdBaseEdit.setQFilters(getFilters4SNByItemId());
			snIdBaseEdit.setF7MultipleSelect(true);
			snIdBaseEdit.click();
			break;

		default:
			break;
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String propName = e.getProperty().getName();
		int currentRowIndex = e.getRow();
		// The cast assumes every registered lookup opens a list form, because the filters below
		// are set through its list filter parameter.
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		
		switch (propName) {
		case "outchannelid":
			//出库渠道
			showParameter.getListFilterParameter().setQFilters(getOutChannelFilters());
			
			break;
		case "orderchannelid":
			//要货渠道
			Object outchannel = this.getModel().getValue("outchannelid");
			// An order-channel lookup is refused until an out channel exists, because the allowed
			// order channels come from authorisations whose sale channel is the out channel.
			if (null == outchannel) {
				getView().showMessage("请先选择出库渠道。");
				e.setCancel(true);
				break;
			}
			showParameter.getListFilterParameter().setQFilters(getOrderChannelFilters());
			break;
		case "itemid":
			// 商品
			F7Utils.addF7Filter(e, getItemFilter());
			break;
		case "unitid":
			this.setUnitIdEntryF7Select(e,currentRowIndex);
			break;
		case "stockid":
			// 仓库
			Long channelId = this.getOutStockChannelPKValue();
			
			List<QFilter> filters = new ArrayList<QFilter>();
			QFilter ownerChannelFilter = new QFilter("ownerchannelid",QCP.equals,channelId);
			QFilter status = new QFilter("status",QCP.equals,"C");
			QFilter enable = new QFilter("enable",QCP.equals,true);
			
			filters.add(ownerChannelFilter);
			filters.add(status);
			filters.add(enable);

			showParameter.getListFilterParameter().setQFilters(filters);			
			
			showParameter.setMultiSelect(false); //单选
			
			break;
		case "stockaddrid":
			// 仓位
			if (null == this.getModel().getValue("stockid", currentRowIndex)) {
				e.setCancel(true);
				this.getView().showMessage("请选择仓库。");
				break;
			}
			long warehouseId = ((DynamicObject) getModel().getEntryRowEntity("billentry", currentRowIndex).get("stockid")).getLong("id");
			
			QFilter warehouseFilter = new QFilter("warehouseid", QCP.equals, warehouseId);
			showParameter.getListFilterParameter().setFilter(warehouseFilter);
			
			showParameter.setMultiSelect(false); //单选
			
			break;
		case "materielid":
			//检查商品是否存在
			checkItemExistsWhenChooseMaterial(e);
			break;

		default:
			break;
		}
	}
	

	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		
		String entryName = e.getEntryProp().getName();
		// 当前操作分录的行号
		int rowIndex = e.getRowDataEntities()[0].getRowIndex();
		
		switch (entryName) {
		case "billentry":
			// 新增主单据分录行
			setOwnerAndKeeper(rowIndex);
			setDefaultStock(rowIndex);
			this.checkStockStatusDefaultValueIsEnable(rowIndex);
			this.checkStockTypeDefaultValueIsEnable(rowIndex);
			
			break;
		default:
			break;
		}
	}
	/**
	 * 检查分录库存类型字段默认值是否可用
	 * @param i
	 */
	private void checkStockTypeDefaultValueIsEnable(int i) {
		// Any default stock type that is disabled is blanked; the trailing false is passed to the
		// inherited setValue.
		Object stockType = this.getValue("stocktypeid", i);
		if(stockType instanceof DynamicObject) {
			boolean enable = ((DynamicObject) stockType).getBoolean("enable");
			//不可用状态就需要重置为空
			if (!enable) {
				this.setValue("stocktypeid", null, i, false);
			}
		}
	}
	/**
	 * 检查分录库存状态字段默认值是否可用
	 * @param i
	 */
	private void checkStockStatusDefaultValueIsEnable(int i) {
		// Same rule as for stock type: a disabled default stock status is blanked.
		Object stockStatus = this.getValue("stockstatusid", i);
		if(stockStatus instanceof DynamicObject) {
			boolean enable = ((DynamicObject) stockStatus).getBoolean("enable");
			//不可用状态就需要重置为空
			if (!enable) {
				this.setValue("stockstatusid", null, i, false);
			}
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Uses the inherited triggerChangeEvent flag. When it is false, every field reaction below
		// is skipped.
		if (! this.triggerChangeEvent) {
            return;
        }
		String propName = e.getProperty().getName();
		switch (propName) {
		case "outchannelid":
			// 出库渠道
			this.changeChannelIdConfirm(e);
			this.setSaleOrgAndChannel(e);
			this.setCurrencyByOutChannel(e);
			// The order channel is cleared because its allowed values depend on the out channel.
			this.setValue("orderchannelid",null,false);
			break;
		case "orderchannelid":
			// 要货渠道
			this.changeChannelIdConfirm(e);
			break;
		case "billtypeid":
			//出库类型
			this.setOutDirectionByBillType(e);
			break;
			
		case "itemid":
			this.initEntryRowEntity(e);
			break;
		case "quantity":
			// 商品数量
			this.setMultiQuantities(e);
			break;
		case "unitid":
			// 主单位
			this.resetQuantities(e);
			break;
		case "stockid":
			// 仓库
			this.checkStockLocation(e);
			break;
		case "lotid":
			// 批号
			setLotNumberByLotId(e);
			break;
		case "lotnumber":
			//重新基于输入的批号在系统中找到对应的批号ID,用于给序列号过滤器使用
			int i_row = this.getRowIndex(e);
			this.reloadLotId(i_row);
			// 批号去除首尾空格
			this.relLotNumberSpace(this.getRowIndex(e));
			//赋值生产日期和有效期至
			this.setDate(this.getRowIndex(e));
			break;
		case "serialid":
			// 序列号
			setSerialNumberBySerialId(e);
			break;
		case "serialnumber":
			//序列号去除首尾空格
			this.relSnNumberSpace(this.getRowIndex(e));			
			break;
		default:
			break;
		}
	}

	/**
	 * 根据批号自动赋值生产日期和有效期至
	 */
	private void setDate(int row) {
		// 获取当前行的批号
        DynamicObject lotnumberid = (DynamicObject) this.getValue("lotid", row);
		if (lotnumberid != null) {
        long lotNumberId = (long) lotnumberid.getPkValue();
        DynamicObject lot = BusinessDataServiceHelper.loadSingle(
                "ococic_lot",
                "productdate,expiredate",
                new QFilter[] {new QFilter("id", QCP.equals, lotNumberId)});
        DynamicObjectCollection lotDate = (DynamicObjectCollection) lot.get("ococic_lotdate");
        if (lotDate.size() > 0) {
            this.setValue("productdate", lotDate.get(0).get("productdate"), row);
            this.setValue("expiredate", lotDate.get(0).get("expiredate"), row);
        } else {
            this.setValue("productdate", null, row);
            this.setValue("expiredate", null, row);
        }
		}
    }

    /**
     * 根据批号,重新赋批号ID
     */
	private void reloadLotId(int row) {
		// lotid is cleared first, so a typed number that matches no lot leaves the row without a
		// lot id.
		this.getView().getModel().setItemValueByID("lotid",null, row);
		DynamicObject item = (DynamicObject) this.getModel().getEntryRowEntity("billentry", row).get("itemid");
		if(item == null) {
			return;
		}
		long itemId = item.getLong("id");
		// The lot is found by item, typed number and, if present, auxiliary property; when several
		// lots match, the first one returned is used.
		String number = (String)this.getModel().getEntryRowEntity("billentry", row).get("lotnumber");
		if(number != null) {
			QFilter itemidFilter  = new QFilter("itemid", QCP.equals, itemId);
			QFilter numberFilter   = new QFilter("number", QCP.equals, number);
			DynamicObject auxpty = (DynamicObject) this.getView().getModel().getEntryRowEntity("billentry", row).get("auxptyid");
			QFilter auxptyFilter = null;
			if (null != auxpty) {
				Long auxptyId = (Long) auxpty.getPkValue();
				auxptyFilter = new QFilter("auxptyid", QCP.equals, auxptyId);
			}
			
			DynamicObject[] result = BusinessDataServiceHelper.load("ococic_lot", "id", new QFilter[] {itemidFilter,numberFilter,auxptyFilter});
			if(null != result && result.length > 0) {
				Long lotId = result[0].getLong("id");
				this.getView().getModel().setValue("lotid",lotId, row);
			}else {
				this.getView().getModel().setValue("lotid",null, row);
			}
		}
	}

	/**
	 * 去除批号首尾空格以及全角空格
	 */
	private void relLotNumberSpace(int row) {
		// Full-width spaces are turned into normal spaces before trimming. For example, a value of
		// a full-width space followed by "AB01 " becomes "AB01".
		DynamicObject dynamicObject = getModel().getEntryRowEntity("billentry", row);
		String lotNumber = dynamicObject.getString("lotnumber");
		if(lotNumber != null) {
			lotNumber = lotNumber.replaceAll("　", " ").trim();
			this.setValue("lotnumber", lotNumber, row);
		}
	}
	/**
	 * 去除序列号首尾空格以及全角空格
	 */
	private void relSnNumberSpace(int row) {
		// The row index here refers to the serial-number sub-entry chnloutbill_sn, not to
		// billentry.
		DynamicObject dynamicObject = getModel().getEntryRowEntity("chnloutbill_sn", row);
		String fieldValue = dynamicObject.getString("serialnumber");
		if(fieldValue != null) {
			fieldValue = fieldValue.replaceAll("　", " ").trim();
			this.setValue("serialnumber", fieldValue, row);
		}
	}
	
	/**
	 * 设置所有行的默认仓库
	 */
	private void setStockStock4AllRows() {
		// Does nothing when no out channel is selected.
		Object outChannel = this.getModel().getValue("outchannelid");
		if (null != outChannel && outChannel instanceof DynamicObject) {
			setStockStock4AllRows((DynamicObject) outChannel);
		}
	}
	/**
	 * 设置所有行的默认仓库
	 * @param outChannel - 出库渠道
	 */
	private void setStockStock4AllRows(DynamicObject outChannel) {
		// Picks one warehouse for every row: owned by the out channel, status "C", enabled, and
		// flagged for returns when the direction is reverse or for delivery otherwise. The first
		// result wins.
		QFilter ownerchannelid = new QFilter("ownerchannelid", QCP.equals, outChannel.getPkValue());
		QFilter isdelivery = new QFilter("isdelivery", QCP.equals, true);
		QFilter isreturn = new QFilter("isreturn", QCP.equals, true);
		QFilter status = new QFilter("status", QCP.equals, "C");
		QFilter enable = new QFilter("enable", QCP.equals, true);
		List<QFilter> filters = new ArrayList<QFilter>();
		filters.add(ownerchannelid);
		filters.add(status);
		filters.add(enable);
		
		if (this.isOppositeDirection()) {// 逆向,找退货
			filters.add(isreturn);
		} else {
			filters.add(isdelivery);
		}
		
		DynamicObject tempStock = null;
		DynamicObject[] stocks = BusinessDataServiceHelper.load("ococic_warehouse", "id, enablelocation", filters.toArray(new QFilter[0]));
		if (null != stocks && stocks.length > 0) {
			tempStock = stocks[0];
		}
		int entryRowCount = getModel().getEntryRowCount("billentry");
		for (int i = 0; i < entryRowCount; i++) {
			// When no warehouse matches, every row's warehouse is cleared, and so is its location.
			if (null != tempStock) {
				this.getModel().setItemValueByID("stockid", tempStock.getPkValue(), i);
				this.setStockLocationByStock(i, tempStock);
			} else {
				this.getModel().setValue("stockid", null, i);
				this.setStockLocationByStock(i, null);
			}
		}
	}
	
	/**
	 *  弹框提醒用户删除操作
	 * 主要是出库渠道和要货渠道修改时触发
	 * @param e
	 */
	public void changeChannelIdConfirm(PropertyChangedArgs e) {
		int entryRowCount = getModel().getEntryRowCount("billentry");
		
		// The dialog is shown only when rows exist, because its only purpose is to offer deleting
		// them.
		if (entryRowCount > 0) {
			ConfirmCallBackListener changeOutChannelListener = new ConfirmCallBackListener(OUT_CHANNEL_CHANGED_CALLBACK_KEY, this);
			ConfirmCallBackListener changeOrderChannelListener = new ConfirmCallBackListener(ORDER_CHANNEL_CHANGED_CALLBACK_KEY, this);
			
			switch (e.getProperty().getName()) {
			case "outchannelid":
				getView().showConfirm("出库渠道发生变更，是否删除分录？", MessageBoxOptions.YesNo, ConfirmTypes.Default, changeOutChannelListener);
				break;
			case "orderchannelid":
				getView().showConfirm("要货渠道发生变更，是否删除分录？", MessageBoxOptions.YesNo, ConfirmTypes.Default, changeOrderChannelListener);
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Yes wipes both the main rows and the serial sub-rows, whichever channel changed.
		if (e.getResult().equals(MessageBoxResult.Yes)) {
			this.getModel().deleteEntryData("billentry");
			this.getModel().deleteEntryData("chnloutbill_sn");
		} else {
			String callBackId = e.getCallBackId();
			switch (callBackId) {
			// Keeping the rows after an out-channel change means their warehouse, owner and keeper
			// must follow the new channel.
			case OUT_CHANNEL_CHANGED_CALLBACK_KEY:
				// 修改仓库
				this.setStockStock4AllRows();
				
				// 修改货主和保管方
				this.setOwnerAndKeeper4AllRows();
				break;
			default:
				break;
			}
			
		}
	}
	
	/**
	 * 重新设置货主和保管方
	 */
	private void setOwnerAndKeeper4AllRows() {
		// Owner and keeper are rewritten on every row only when an out channel is selected;
		// otherwise existing values stay.
		Object outChannel = this.getModel().getValue("outchannelid");
		if (null != outChannel && outChannel instanceof DynamicObject) {
			int entryRowCount = getModel().getEntryRowCount("billentry");
			
			for (int i = 0; i < entryRowCount; i++) {
				this.setOwnerAndKeeper(i);
			}
		}
	}
	
	/**
	 * 通过序列号ID为序列号名称赋值
	 * @param e
	 */
	private void setSerialNumberBySerialId(PropertyChangedArgs e) {
		int i = e.getChangeSet()[0].getRowIndex();
		// The serial number text is cleared first, so clearing the serial id also blanks the text.
		getModel().setValue("serialnumber", "", i);
		DynamicObject snId = (DynamicObject) e.getChangeSet()[0].getNewValue();
		if (null != snId) {
			this.setValue("serialnumber", snId.get("number"), i);
		}
	}
	
	/**
	 * 在选择物料时校验商品是否存在
	 * @param e
	 */
	private void checkItemExistsWhenChooseMaterial(BeforeF7SelectEvent e) {
		int rowIndex = e.getRow();
		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billentry", rowIndex);
		// Material comes from the item, so its lookup is refused until the row has an item.
		if (null == entryRowEntity.getDynamicObject("itemid")) {
			e.setCancel(true);
			this.getView().showMessage("请先选择商品。");
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs ea) {
		super.beforeDoOperation(ea);
		String opKey = ((AbstractOperate) ea.getSource()).getOperateKey();
		switch (opKey) {
		case "confirmdelivery":
			// 只有审核状态的单据才能确认出库
			String status = (String) this.getModel().getValue("billstatus");
			if (!Status.AUDITED.toString().equals(status)) {
				this.getView().showMessage("审核状态才能确认出库");
				ea.setCancel(true);
			}
			break;
		case "newentry":
			//出库渠道
			if (this.getOutStockChannelPKValue() == 0) {
				ea.setCancel(true);
				getView().showMessage("请先选择出库渠道。");
			}
			//要货渠道
			if (this.getOrderChannelObj() == null) {
				ea.setCancel(true);
				getView().showMessage("请先选择要货渠道。");
			}
			break;
		case "newsubentry"://新增子分录时,检查分录是否为空
			// Serial sub-rows need a parent row; ifDisableLockSerialNumberColumn then also
			// requires the current row's item to use serial numbers.
			if (this.isEmptyEntry()) {
				ea.setCancel(true);
				getView().showMessage("请先添加分录。");
			}
			this.ifDisableLockSerialNumberColumn(ea);
			break;
		case "save":
		case "submit":
			// Save and submit need at least one row and every item sellable for the current
			// channels; checkItemIsSaleable returns the failing row numbers for the message.
			if(isEmptyEntry()) {
				ea.setCancel(true);
				this.getView().showMessage("至少要有一条分录。");
			}
			
			//	保存和提交时对商品是否可销售进行校验
			String msg = this.checkItemIsSaleable();
			if(StringUtils.hasText(msg)) {
				ea.setCancel(true);
				this.getView().showMessage("第"+msg+"行，商品不在此渠道可销范围内，请检查。");
			}
			break;
		case "audit":
			// 只允许对提交状态的单据进行审核
			String billStatus = (String) this.getModel().getValue("billstatus");
			// Audit is refused unless billstatus is "B".
			if (!"B".equals(billStatus)) {
				ea.setCancel(true);
				this.getView().showMessage("只允许对提交状态的单据进行审核。");
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 校验商品是否可销售,返回不可销售的行号
	 */
	private String checkItemIsSaleable() {
		// Loads every item currently allowed by getItemFilter and lists the rows whose item is not
		// in that set. Rows without an item are not reported.
		StringBuilder sb = new StringBuilder();
		List<QFilter> itemFilters = this.getItemFilter();
		DynamicObject[] validItems = BusinessDataServiceHelper.load("ocdbd_iteminfo", "id", itemFilters.toArray(new QFilter[] {}));
		List<Long> validIds = new ArrayList<Long>(8);
		for (DynamicObject validItem : validItems) {
			validIds.add(validItem.getLong("id"));
		}
		
		int entryRowCount = this.getModel().getEntryRowCount("billentry");
		DynamicObjectCollection entries = this.getModel().getEntryEntity("billentry");
		for (int i = 0; i < entryRowCount; i++) {
			DynamicObject item = entries.get(i).getDynamicObject("itemid");
			if (null != item && !validIds.contains(item.getPkValue())) {
				// Row numbers are 1-based. For example, rows at indexes 1 and 4 failing give
				// "2,5," and then "2,5" once the trailing comma is removed; no failures give an
				// empty string.
				sb.append((i + 1));
				sb.append(',');
			}
		}
		int lastComma = sb.lastIndexOf(",");
		if (0 < lastComma) {
			sb.deleteCharAt(lastComma);
		}
		return sb.toString();
	}
	
	/**
	 * 是否空分录
	 * 
	 * @return
	 */
	private boolean isEmptyEntry() {
		// True when billentry has no rows.
		return 1 > getModel().getEntryRowCount("billentry");
	}
	
	/**
	 * 按单据类型重取出库方向，并控制序列号子分录是否可编辑
	 * @param e
	 */
	private void setOutDirectionByBillType(PropertyChangedArgs e) {
		// The out direction is re-read for the newly chosen bill type before the serial sub-entry
		// rule is applied.
		this.outStockWay();
		// 特定单据类型锁定序列号子分录
		DynamicObject billType = (DynamicObject) e.getChangeSet()[0].getNewValue();
		if (null != billType) {
			String billTypeNumber = billType.getString("number");
			// For the bill type numbered "ococic_out_sys004", the serial sub-entry is disabled at
			// the changed row index.
			if (billTypeNumber.equals("ococic_out_sys004")) {
				int rowIndex = e.getChangeSet()[0].getRowIndex();
				this.getView().setEnable(Boolean.FALSE, rowIndex , "chnloutbill_sn");
			}
		}
	}
	
	/**
	 * 获取要货渠道允许的过滤器
	 * @return
	 */
	private List<QFilter> getOrderChannelFilters() {
		// With no out channel, a message is shown and null is returned instead of a list.
		DynamicObject outChannel = (DynamicObject) this.getModel().getValue("outchannelid");
		
		if (null == outChannel) {
			getView().showMessage("请先选择出库渠道。");
			return null;
		}
		
		Long outChannelId = (Long) outChannel.getPkValue();
		
		List<QFilter> qFilters = new ArrayList<>();
		
		// 从渠道授权(ocdbd_channel_authorize)取要货渠道,过滤规则:渠道授权的销售渠道=出库渠道
		DynamicObject[] relations = BusinessDataServiceHelper.load("ocdbd_channel_authorize", "orderchannel",
				new QFilter[] {new QFilter("salechannel", QCP.equals, outChannelId).and(new QFilter("enable", QCP.equals, Boolean.TRUE))});
		
		// Collects the order channel of each enabled authorisation whose sale channel is the out
		// channel. With no authorisations the list is empty, and the "in" condition then matches
		// nothing.
		List<Long> ids = new ArrayList<Long>(16);
		for (DynamicObject relation : relations) {
			ids.add((Long) relation.getDynamicObject("orderchannel").getPkValue());
		}
		
		QFilter idFilter = new QFilter("id", QCP.in, ids);
		qFilters.add(idFilter);
		return qFilters;
	}
	/**
	 * 获取出库渠道允许的过滤器
	 * @return
	 */
	private List<QFilter> getOutChannelFilters(){
		// Out channels must be non-internal, status "C", enabled, of a non-internal channel type,
		// have the channel function numbered "003", be within the user's authorised channels and
		// have invcontrolmode "A".
		List<QFilter> qFilters = new ArrayList<>();
		
		QFilter innerOrgFilter = new QFilter("isinnerorg", QCP.equals, false);
		QFilter statusFilter = new QFilter("status", QCP.equals, "C");
		QFilter enableFilter = new QFilter("enable", QCP.equals, true);
		QFilter channelTypeFilter = new QFilter("channeltype.isinsideorg", QCP.equals, false);
		QFilter channelFunctionFilter = new QFilter("channelfunctions.fbasedataid.number",QCP.equals,"003");
		qFilters.add(innerOrgFilter);
		qFilters.add(statusFilter);
		qFilters.add(enableFilter);
		qFilters.add(channelTypeFilter);
		qFilters.add(channelFunctionFilter);
		qFilters.add(CUserHelper.getAuthorizedChannelFilter());
		qFilters.add(new QFilter("invcontrolmode",QCP.equals,"A"));
		return qFilters;
	}
	/**
	 * 设置出库渠道默认值
	 */
	private void setDefaultOutChannel() {
		// Reuses the out-channel lookup filters, so the default is the first channel the user
		// could also pick.
		List<QFilter> outChannelFilters = this.getOutChannelFilters();
		int size = outChannelFilters.size();
		QFilter[] qFilters = new QFilter[size];
		for(int i = 0; i < size;i++) {
			qFilters[i] = outChannelFilters.get(i);
		}
		DynamicObject[] outChannels = BusinessDataServiceHelper.load("ocdbd_channel", "id",qFilters);
		if (null != outChannels && outChannels.length > 0) {
			// Currency and sales org are then filled from the channel now held in the model.
			this.getModel().setValue("outchannelid", outChannels[0].getPkValue());
			this.setCurrencyByOutChannel();
			this.setSaleOrgAndChannel();
		}
	}
	
	/**
	 * 获取商品基础资料的过滤器
	 * @return
	 */
	private List<QFilter> getItemFilter() {

		// The id fields are read as Long and unboxed, so the org and both channel ids are expected
		// to be present.
		long orgId = (Long) this.getModel().getValue("org_id");
		long outChannelId = (Long) this.getModel().getValue("outchannelid_id");
		long orderChannelId = (Long) this.getModel().getValue("orderchannelid_id");
		
		// An order-channel id of 0 means no order channel is chosen yet.
		if (orderChannelId == 0) {
			String selectFields = String.join(",", "orderchannel", "salechannel", "saleorg");
			QFilter filter = new QFilter("orderchannel", "=", outChannelId);
			DynamicObject[] channelAuthList = BusinessDataServiceHelper.load("ocdbd_channel_authorize", selectFields,
					filter.toArray());
			// 要货渠道为空时,取以出库渠道为要货渠道的各授权关系下可销商品的并集来过滤
			Set<Object> saleItemIds = new HashSet<>();
			if (channelAuthList != null && channelAuthList.length > 0) {
				for (DynamicObject channelAuth : channelAuthList) {
					Set<Object> ids = ItemNSaleControlUtil.getSaleControlItemIdsByChannel(channelAuth.getLong("saleorg_id"),
							channelAuth.getLong("salechannel_id"), channelAuth.getLong("orderchannel_id"));
					saleItemIds.addAll(ids);
				}
			}

			List<QFilter> itemFilter = new ArrayList<>();
			itemFilter.add(new QFilter("id", QCP.in, saleItemIds));
			// Besides the sale-control set, items must be enabled and audited.
			itemFilter.add(new QFilter("enable", QCP.equals, Checked.YES.toString()));
			itemFilter.add(new QFilter("status", QCP.equals, Status.AUDITED.toString()));
			itemFilter.add(new QFilter("itemtypeid", QCP.not_equals, Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue())));
			return itemFilter;
		}
		
		// With both channels chosen, the item filter comes from the sale-control helper; a null
		// result becomes an empty list, meaning no restriction.
		List<QFilter> itemFilter = ItemNSaleControlUtil.getItemFilterBySaleChannel(orgId, outChannelId, orderChannelId);
		
		if (itemFilter == null) {
			return new ArrayList<>(0);
		}
		
		// Combination goods are excluded in both branches.
		itemFilter.add(new QFilter("itemtypeid", QCP.not_equals, Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue())));
		return itemFilter;
	}
	
	//商品单位F7事件
	private void setUnitIdEntryF7Select(BeforeF7SelectEvent e,int rowIndex) {
		//校验商品
		if(!verifyItem(rowIndex)) {  
			e.setCancel(true);
			return ; 
		}
		
		// Units are limited to those QueryUtil returns for the row's material and base unit. A
		// missing material or base unit is passed as 0.
		Object materialId = this.getEntryF7PKValue("billentry", "materielid", rowIndex);//获取分录物料 
		Object baseUnitId = this.getEntryF7PKValue("billentry", "baseunitid", rowIndex);//获取待转换单位 
		//查询物料的单位信息 
		List<Long> fixconunitlist = QueryUtil.getAssistMUListResult(
				materialId == null ? 0L : Long.valueOf(materialId.toString()), 
				baseUnitId == null ? 0L : Long.valueOf(baseUnitId.toString()),"1"
		); 
		QFilter fixconFilter = new QFilter("id",QCP.in,fixconunitlist);
		F7Utils.addF7Filter(e,fixconFilter);
	}
	//验证商品是否存在  
	private boolean verifyItem(int rowIndex) {
		//获取商品 
		Object itemId = this.getEntryF7PKValue("billentry", "itemid", rowIndex);//获取分录商品  
		//判断商品是否存在  
		if(itemId == null) {
			// A tip notification is used here, while most other checks in the form use a message
			// box.
			this.getView().showTipNotification("请先选择商品。");
			return false; 
		}
		return true;
	}
	/**
	 * 通过批号的ID给批号名称赋值
	 * @param e
	 */
	private void setLotNumberByLotId(PropertyChangedArgs e) {
		// Only a non-null new lot writes its number; clearing lotid leaves the typed lot number in
		// place.
		int i = e.getChangeSet()[0].getRowIndex();
		DynamicObject lotId = (DynamicObject) e.getChangeSet()[0].getNewValue();
		if (null != lotId) {
			this.setValue("lotnumber", lotId.get("number"), i);
		}
	}
	/**
	 * 仓库变更时重新设置仓位
	 * @param e
	 */
	private void checkStockLocation(PropertyChangedArgs e) {
		// Delegates to setStockLocationByStock with the new warehouse of the changed row.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		DynamicObject newStock = (DynamicObject) e.getChangeSet()[0].getNewValue();
		this.setStockLocationByStock(rowIndex, newStock);
	}
	/**
	 * 根据仓库是否启用仓位,做相应库位的赋值
	 * @param rowIndex
	 * @param newStock
	 */
	private void setStockLocationByStock(int rowIndex, DynamicObject newStock) {
		// 仓位需要清空
		this.getModel().setValue("stockaddrid", null, rowIndex);
		// 仓库启用仓位管理时,带出默认仓位
		if (null != newStock) {
			
			// Editability follows the warehouse. When the new warehouse is null, the location's
			// enable state is left as it was.
			boolean enablelocation = newStock.getBoolean("enablelocation");
			// 控制仓位的录入
			this.getView().setEnable(enablelocation, rowIndex , "stockaddrid");
			if (enablelocation) {
				// 取仓库上的默认仓位
				DynamicObject[] locations = BusinessDataServiceHelper.load("ococic_location", "id", 
						new QFilter[] {
							new QFilter("warehouseid", QCP.equals, newStock.getPkValue()),
							new QFilter("isdefault", QCP.equals, true),
							new QFilter("enable", QCP.equals, Enable.ENABLE.toString())
						});
				// 如果存在默认的仓位,则赋值
				if (null != locations && locations.length > 0) {
					// Only an enabled location marked as default is filled in; the first one
					// returned is used.
					this.getModel().setValue("stockaddrid", locations[0], rowIndex);
				}
			}
		} 
	}
	/**
	 * 根据商品的控制属性是否启用序列号管理,如果否不允许新增序列号子分录
	 * @param ea
	 */
	private void ifDisableLockSerialNumberColumn(BeforeDoOperationEventArgs ea) {
		// When billentry is empty, a message is shown but the operation is not cancelled here;
		// beforeDoOperation has already cancelled it in that case.
		if (1 > getModel().getEntryRowCount("billentry")) {
			this.getView().showMessage("请先添加商品信息。");
			return;
		}
		// Checks the item on the billentry row that currently has focus, the row the new serial
		// sub-row belongs under.
		int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billentry", entryCurrentRowIndex);
		DynamicObject item = entryRowEntity.getDynamicObject("itemid");
		if (null != item) {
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
	
	/**
	 * 根据商品控制类属性,进行相关字段是否锁定以及赋值操作
	 * @param e
	 */
	private void initEntryRowEntity(PropertyChangedArgs e) {
		Object newValue = e.getChangeSet()[0].getNewValue();
		int i = e.getChangeSet()[0].getRowIndex();
		// Clearing the item resets the row's dependent fields and stops there.
		if (null == newValue) {
			setDefaultValues(i);
			return;
		}
		// Owner, keeper and warehouse are filled before the row is cleared, and the warehouse is
		// set again after setDefaultValues.
		this.setOwnerAndKeeper(i);
		this.setDefaultStock(i);
		
		DynamicObject newItem = (DynamicObject) e.getChangeSet()[0].getNewValue();
		
		if (null != newItem) {
			//商品变更时，清空一些字段
			setDefaultValues(i);
			this.setDefaultStock(i);

			// Order matters: material and units must be on the row before
			// setSerialNumberUnitAndQty, which reads materielid, baseunitid and basequantity to
			// convert the serial quantity.
			this.initLotNumberColumn(i, newItem);
			this.initMaterialColumn(i, newItem);
			this.initItemUnit(i, newItem);
			this.setAssistantProperty(i, newItem);
			
			this.setSerialNumberUnitAndQty(i, newItem);
			// Serial sub-rows of the old item no longer fit the new item, so they are removed.
			this.clearAllSubEntryRows(i);
		}
		
	}
	
	/**
	 * 删除当前分录行下的所有序列号子分录
	 * @param i
	 */
	private void clearAllSubEntryRows(int i) {
		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billentry", i);
		DynamicObjectCollection subEntries = entryRowEntity.getDynamicObjectCollection("chnloutbill_sn");
		if (! CollectionUtils.isEmpty(subEntries)) {
			int rowCount = subEntries.getRowCount();
			if(rowCount > 0) {
				// Builds the indexes 0..n-1 of every sub-row. For example, 3 sub-rows give {0, 1,
				// 2}.
				int[] rows = new int[rowCount];
				for (int j = 0; j < rowCount; j++) {
					rows[j] = j;
				}
				
				this.getModel().deleteEntryRows("chnloutbill_sn", rows);
			}
			
		}
		
	}

	/**
	 * 批号列根据商品是否启用批号管理做一些操作
	 * @param i
	 * @param item
	 */
	private void initLotNumberColumn(int i, DynamicObject item) {
		boolean enablelot = item.getBoolean("enablelot");
		// Lot entry is editable only for items with lot management, and any previous lot id and
		// number are cleared.
		this.getView().setEnable(enablelot, i, "lotnumber");
		//切换商品,需要清空批号
		this.setRowValue("lotid", 0, i);
		this.setRowValue("lotnumber", null, i);
	}
	
	/**
	 * 切换商品需要清空值的字段做相关处理
	 * @param i
	 */
	private void setDefaultValues(int i) {
		// Resets every item-dependent field: units, quantities, lot and dates. Warehouse, owner
		// and keeper are not touched.
		this.getModel().setValue("auxptyid", null, i);
		this.getModel().setValue("materielid", null, i);
		this.getModel().setValue("unitid", null, i);
		this.getModel().setValue("baseunitid", null, i);
		this.getModel().setValue("auxptyunitid", null, i);
		this.getModel().setValue("quantity", 0, i);
		this.getModel().setValue("basequantity", 0, i);
		this.getModel().setValue("auxquantity", 0, i);
		this.getModel().setValue("snquantity", 0, i);
		this.getModel().setValue("snunit", null, i);
		this.getModel().setValue("lotid", null, i);
		this.getModel().setValue("lotnumber", "", i);
		this.getModel().setValue("productdate", null, i);
		this.getModel().setValue("expiredate", null, i);
		this.getModel().setValue("snunit", null, i);
		this.getModel().setValue("snquantity", 0, i);
		
	}
	/**
	 * 根据商品是否启用序列号管理,对序列单位和数量进行赋值
	 * @param i
	 * @param item
	 */
	private void setSerialNumberUnitAndQty(int i, DynamicObject item) {
		
		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billentry", i);
		
		boolean enableserial = item.getBoolean("enableserial");
		// Does nothing for items without serial management.
		if (enableserial) {
			DynamicObject serialUnit = (DynamicObject) item.get("serialunit");
			
			if (null != serialUnit) {
				this.getModel().setValue("snunit", serialUnit.getPkValue(), i);
				
				Long serialUnitId = (Long) serialUnit.getPkValue();
				// 物料
				DynamicObject material = entryRowEntity.getDynamicObject("materielid");
				Long materialId = 0L;
				if (null != material) {
					materialId = (Long) material.getPkValue();
				}
				// 基本数量
				BigDecimal baseQty = entryRowEntity.getBigDecimal("basequantity");
				if (null == baseQty) {
					baseQty = BigDecimal.ZERO;
				}
				// 基本单位
				DynamicObject baseUnit = entryRowEntity.getDynamicObject("baseunitid");
				Long baseUnitId = 0L;
				if (null != baseUnit) {
					baseUnitId = (Long) baseUnit.getPkValue();
				}
				
				
				BigDecimal serialQty = UnitConvertHelper.calculateDestQty(baseQty, 
						materialId, baseUnitId, serialUnitId);
				
				this.setRowValue("snquantity", serialQty, i);
			} else {
				this.getModel().setValue("snunit", null, i);
				this.getModel().setValue("snquantity", 0, i);
				// Items with serial management but no serial unit get an empty serial unit and
				// quantity, and both fields are locked.
				this.setUnEnable(i, "snunit", "snquantity");
			}
		}
	}
	
	/**
	 * 通过物料是否启用辅助属性控制辅助属性的录入
	 */
	private void setAssistantProperty(int i, DynamicObject item) {
		if (null != item) {
			// The item's material is loaded to read isuseauxpty; an item without a material (id 0)
			// always gets a locked auxiliary property field.
			long materialId = item.getLong("material.id");
			boolean useAuxpty = false;
			if (materialId > 0) {
				DynamicObject material = BusinessDataServiceHelper.loadSingle("bd_material", "isuseauxpty",
						new QFilter[] {
							new QFilter("id", QCP.equals, materialId)
						});
				useAuxpty = material.getBoolean("isuseauxpty");
			}
			
			if (! useAuxpty) {
				this.getView().setEnable(false, i, "auxptyid");
			} else {
				this.getView().setEnable(true, i, "auxptyid");
			}
		}
	}

	/**
	 * 基于商品控制属性做单位相应的初始化操作
	 */
	private void initItemUnit(int i, DynamicObject item) {
		if (null != item) {
			DynamicObject stockUnit = item.getDynamicObject("stockunit");
			// The entry unit starts as the item's stock unit; setItemUnits does nothing when the
			// item has none.
			setItemUnits(item, i, stockUnit);
		}
	}

	/**
	 * 设置分录的单位、基本单位和辅助单位
	 * @param item
	 * @param i
	 * @param stockUnit
	 */
	private void setItemUnits(DynamicObject item, int i, DynamicObject stockUnit) {
		// Also called from resetQuantities with the unit the user chose, so this writes the given
		// unit and refreshes base and assistant units from the item.
		if (null != stockUnit) {
			if(null == item) {
				return;
			}
			DynamicObject baseunit = item.getDynamicObject("baseunit");
			DynamicObject assistantunit = item.getDynamicObject("assistunit");
			
			// 出库分录单位
			this.getModel().setValue("unitid", stockUnit, i);
			
			// 基础单位
			if (null == baseunit) {
				this.getView().setEnable(true, i, "baseunitid");
			} else {
				this.getModel().setValue("baseunitid", baseunit, i);
				this.getView().setEnable(false, i, "baseunitid");
			}
			
			if (null == assistantunit) {
				this.getView().setEnable(true, i, "auxptyunitid");
			} else {
				this.getModel().setValue("auxptyunitid", assistantunit, i);
				this.getView().setEnable(false, i, "auxptyunitid");
			}
		}
	}

	/**
	 * 根据商品带出物料并控制物料的录入
	 * @param i
	 * @param item
	 */
	private void initMaterialColumn(int i, DynamicObject item) {
		if (null != item) {
			DynamicObject material = item.getDynamicObject("material");
			// An item without a material leaves the material field empty and editable; otherwise
			// it is filled and locked.
			if (null == material) {
				this.getModel().setValue("materielid", null, i);
				this.getView().setEnable(true, i, "materielid");
			} else {
				this.getModel().setValue("materielid", material, i);
				this.getView().setEnable(false, i, "materielid");
			}
		}
	}

	/**
	 *  单位变更时重新设置分录单位
	 * @param e
	 */
	private void resetQuantities(PropertyChangedArgs e) {
		Object newValue = e.getChangeSet()[0].getNewValue();
		
		// Quantities are recalculated only when a unit was chosen and the row already has a
		// positive quantity.
		if (null == newValue) {
			return;
		}
		
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		DynamicObject currentRowInfo = this.getModel().getEntryRowEntity("billentry", rowIndex);
		BigDecimal qty = currentRowInfo.getBigDecimal("quantity");
		// 商品数量大于0时
		if (null != qty && BigDecimal.ZERO.compareTo(qty) < 0) {
			DynamicObject currentItem = currentRowInfo.getDynamicObject("itemid");
			DynamicObject currentUnit = currentRowInfo.getDynamicObject("unitid");
			
			if (null == currentUnit) {
				getView().setEnable(Boolean.FALSE, rowIndex, "quantity");
				return;
			}
			
			if (null != currentUnit) {
				getView().setEnable(Boolean.TRUE, rowIndex, "quantity");
				this.setItemUnits(currentItem, rowIndex, currentUnit);
				// 按新单位重算基本、辅助、序列号数量
				this.setMultiQuantities(e);
			}
		}
	}
	/**
	 * 多单位数量换算
	 * 
	 * @param e
	 */
	private void setMultiQuantities(PropertyChangedArgs e) {
		// Converts the entered quantity into base, assistant and serial quantities. Each step uses
		// the item's material and goes through the base quantity.
		Object newValue = e.getChangeSet()[0].getNewValue();
		if (null == newValue) {
			return;
		}
		// 校验商品数量
		if("quantity".equals(e.getProperty().getName())) {
			//如果为0,不作校验
			if(BigDecimal.ZERO.compareTo((BigDecimal)newValue) == 0) {
				return;
			}
			//如果为负数给出提示
			if(BigDecimal.ZERO.compareTo((BigDecimal)newValue) > 0) {
				this.getView().showMessage("商品数量不能为负数,请检查.");
			}
		}
		int rowIndex = getRowIndex(e);
		// 获取当前行的商品数量
		DynamicObject currentRowInfo = this.getModel().getEntryRowEntity("billentry", rowIndex);
		BigDecimal qty = currentRowInfo.getBigDecimal("quantity");
		// 获取当前行物料
		DynamicObject materielObj = currentRowInfo.getDynamicObject("materielid");
		Long materielId = 0L;
		if (null != materielObj) {
			materielId = (Long) materielObj.getPkValue();
		}
		
		// 当前行单位
		DynamicObject srcUnit = currentRowInfo.getDynamicObject("unitid");
		if (null == srcUnit) {
			return;
		}
		Long srcUnitId = (Long) srcUnit.getPkValue();

		// 基本单位
		DynamicObject baseUnit = currentRowInfo.getDynamicObject("baseunitid");
		// 设置发货数量，默认同商品数量
		this.setRowValue("sendqty", qty, rowIndex);
		if (null == baseUnit) {
			this.getView().showMessage("基本单位为空，请检查商品是否正确。");
			return;
		}
		
		Long baseUnitId = (Long) baseUnit.getPkValue();

		BigDecimal baseQty = BigDecimal.ZERO;
		if (null != baseUnit) {
			// 需要传入物料ID做单位换算
			baseQty = UnitConvertHelper.calculateDestQty(qty, materielId, srcUnitId, baseUnitId);
			// 校验数量是否超出精度范围
			if(MAX_QTY.compareTo(baseQty) < 0) {
				this.getView().showMessage("数量超出精度限制，请确认数量");
				return;
			}
			
			this.setRowValue("basequantity", baseQty, rowIndex);
		}

		DynamicObject auxunitIdObj = currentRowInfo.getDynamicObject("auxptyunitid");
		if (null != auxunitIdObj) {
			Long assistantUnitId = (Long) auxunitIdObj.getPkValue();
			

            // Assistant and serial quantities are converted from the base quantity, not from the
            // entered quantity.
            BigDecimal assistantQty = UnitConvertHelper.calculateDestQty(baseQty, materielId, baseUnitId,
                    assistantUnitId);
			// 校验数量是否超出精度范围
			if(MAX_QTY.compareTo(assistantQty) < 0) {
				this.getView().showMessage("数量超出精度限制，请确认数量");
				return;
			}
			
			this.setRowValue("auxquantity", assistantQty, rowIndex);
		}

		DynamicObject serialUnit = currentRowInfo.getDynamicObject("snunit");
		if (null != serialUnit) {
			Long serialUnitId = (Long) serialUnit.getPkValue();

            BigDecimal serialQty = UnitConvertHelper.calculateDestQty(baseQty, materielId, baseUnitId, serialUnitId);
			// 校验数量是否超出精度范围
			if(MAX_QTY.compareTo(serialQty) < 0) {
				this.getView().showMessage("数量超出精度限制，请确认数量");
				return;
			}
			
			this.setRowValue("snquantity", serialQty, rowIndex);
		}
	}
	
	/**
	 * 获取出库渠道
	 * @return
	 */
	private Object getOutChannel() {
		return this.getModel().getValue("outchannelid");
	}
	//设置货主和保管方
	private void setOwnerAndKeeper(int rowIndex) {
		// 出库渠道
		Object outChannel = this.getOutChannel();
		
		// 货主
		if (null != outChannel) {
			// The entity type name of the channel object becomes both owner type and keeper type,
			// and the channel itself becomes both owner and keeper. All four fields are locked.
			IDataEntityType type = ((DynamicObject) outChannel).getDataEntityType();
			this.getModel().setValue("ownertype", type.getName(), rowIndex); // 货主类型
			this.getView().setEnable(Boolean.FALSE, rowIndex, "ownertype");
			this.getModel().setValue("ownerid", outChannel, rowIndex);// 货主
			this.getView().setEnable(Boolean.FALSE, rowIndex, "ownerid");
			// 保管方
			this.getModel().setValue("keepertype", type.getName(), rowIndex); // 保管方类型
			this.getView().setEnable(Boolean.FALSE, rowIndex, "keepertype");
			this.getModel().setValue("keeperid", outChannel, rowIndex); // 保管方
			this.getView().setEnable(Boolean.FALSE, rowIndex, "keeperid");
		}
	}
	/**
	 * 按出库渠道给分录行赋默认仓库
	 */
	private void setDefaultStock(int rowIndx) {
		// Uses the same warehouse rules as setStockStock4AllRows, but for one row: owned by the
		// out channel, status "C", enabled, and return- or delivery-flagged by direction.
		Object outChannel = this.getOutChannel();
		if (null == outChannel) {
			return;
		} 
		QFilter ownerchannelid = new QFilter("ownerchannelid", QCP.equals, ((DynamicObject) outChannel).getPkValue());
		QFilter isdelivery = new QFilter("isdelivery", QCP.equals, true);
		QFilter isreturn = new QFilter("isreturn", QCP.equals, true);
		QFilter status = new QFilter("status", QCP.equals, "C");
		QFilter enable = new QFilter("enable", QCP.equals, true);
		List<QFilter> filters = new ArrayList<QFilter>();
		filters.add(ownerchannelid);
		filters.add(status);
		filters.add(enable);
		if (this.isOppositeDirection()) {// 逆向,找退货
			filters.add(isreturn);
		} else {
			filters.add(isdelivery);
		}
		
		DynamicObject[] stocks = BusinessDataServiceHelper.load("ococic_warehouse", "id, enablelocation", filters.toArray(new QFilter[0]));
		// If no warehouse matches, the row keeps whatever warehouse it had.
		if (null != stocks && stocks.length > 0) {
			this.getModel().setValue("stockid", stocks[0], rowIndx);
			this.setStockLocationByStock(rowIndx, stocks[0]);
		}
	}
	
	/**
	 * 出库渠道变更时,影响到销售组织和销售组织渠道
	 * @param e
	 */
	private void setSaleOrgAndChannel(PropertyChangedArgs e) {
		// Takes the new out channel from the change event, which may be null when the channel is
		// cleared.
		DynamicObject outChannel = (DynamicObject) e.getChangeSet()[0].getNewValue();
		
		setSaleOrgAndChannel(outChannel);
	}
	
	/**
	 * 通过出库渠道找到销售组织和销售组织渠道
	 */
	protected void setSaleOrgAndChannel() {
		// Reads the out channel from the model, used after the default channel is set
		// programmatically.
		Object outChannel = this.getModel().getValue("outchannelid");
		if (null != outChannel) {
			setSaleOrgAndChannel((DynamicObject) outChannel);
		} else {
			this.getModel().setValue("org", null);
		}
	}
	
	private void setSaleOrgAndChannel(DynamicObject outChannel) {
		DynamicObject saleOrg = null;
		if (null == outChannel) {
			// A cleared channel blanks the org; the checks below are then skipped and the
			// sales-org channel is set to null at the end.
			this.getModel().setValue("org", null);
		}
		
		if (null != outChannel) {
			DynamicObject bizgroup = outChannel.getDynamicObject("saleorg");
			// 销售组织
			if (null != bizgroup) {
				// The channel's saleorg is confirmed against bos_org; when it is not found, org is
				// set to null.
				DynamicObject[] ids = BusinessDataServiceHelper.load(
						"bos_org", 
						"id", 
						new QFilter[]{new QFilter("bos_org.id", QCP.equals, bizgroup.getPkValue())});
				if (null != ids && ids.length > 0) {
					saleOrg = ids[0];
				}
			}
			this.getModel().setValue("org", saleOrg);
		}
		
		
		if (null != outChannel) {
			DynamicObject customertype = outChannel.getDynamicObject("channeltype");
			if (null != customertype) {
				DynamicObject[] customerTypes = BusinessDataServiceHelper.load("ocdbd_channel_type", "id,typeid", new QFilter[] {new QFilter("id", QCP.equals, customertype.getPkValue())});
				if (customerTypes.length > 0) {
					String typeid = customerTypes[0].getString("typeid");
					// For channel types whose typeid is "D" or "F", the out channel is its own
					// sales-org channel and the lookup below is skipped.
					if ("D".equals(typeid) || "F".equals(typeid)) {
						// 渠道类型为D或F时,销售组织渠道赋值为出库渠道
						this.getModel().setValue("saleorgchannelid", outChannel);
						return;
					}
				}
			}
		}
		
		// Otherwise the first enabled internal channel with status "C" belonging to the sales org
		// is used, or null when none exists or there is no sales org.
		DynamicObject saleOrgChannel = null;
		// 销售组织渠道
		if (null != saleOrg) {
			// 条件：所属销售组织，状态为“审核”，可用，内部组织
			QFilter bizgroup = new QFilter("saleorg", QCP.equals, saleOrg.getPkValue());
			QFilter status = new QFilter("status", QCP.equals, "C");
			QFilter enable = new QFilter("enable", QCP.equals, true);
			QFilter innerOrg = new QFilter("isinnerorg", QCP.equals, true);
			
			DynamicObject[] result = BusinessDataServiceHelper.load("ocdbd_channel", "FID", new QFilter[] {bizgroup, status, innerOrg, enable});
			if (null != result && 0 < result.length) {
				saleOrgChannel = result[0];
			}
		}
		
		this.getModel().setValue("saleorgchannelid", saleOrgChannel);
	}
	
	/**
	 * 当出库渠道发生变化时,币别需要跟着变动
	 */
	private void setCurrencyByOutChannel(PropertyChangedArgs e) {
		DynamicObject outChannel = (DynamicObject) e.getChangeSet()[0].getNewValue();
		setCurrencyByOutChannel(outChannel);
	}
	
	protected void setCurrencyByOutChannel() {
		Object value = this.getModel().getValue("outchannelid");
		if (null != value) {
			this.setCurrencyByOutChannel((DynamicObject) value);
		}
	}
	
	/**
	 * 设置币别
	 * @param outChannel
	 */
	private void setCurrencyByOutChannel(DynamicObject outChannel) {
		// A channel without a currency leaves the current currency unchanged instead of clearing
		// it.
		if (null != outChannel) {
			DynamicObject currency = outChannel.getDynamicObject("currency");
			if (null != currency ) {
				this.getModel().setValue("currencyid", currency.getPkValue());
			}
		}
	}
	
	/**
	 * 是否逆向
	 * @return
	 */
	private boolean isOppositeDirection() {
		String outDirection = (String) this.getModel().getValue("outdirection");
		// outdirection "2" marks the reverse flow, which switches warehouse lookups to return
		// warehouses and serial lookups to RETURNOUTSTOCK status.
		if (null != outDirection && "2".equals(outDirection)) {// 逆向
			return true;
		}
		return false;
	}
	
	/**
	 * 获取要货渠道的主键ID
	 * @return
	 */
	private long getOrderChannelPKValue() {
		Object obj = this.getF7PKValue("orderchannelid");
		// Returns 0 when no order channel is selected.
		return  obj == null ? 0 : (Long) obj;
	}
	/**
	 * 获取出库渠道的主键ID
	 * @return
	 */
	private long getOutStockChannelPKValue() {
		Object obj = this.getF7PKValue("outchannelid");
		// Returns 0 when no out channel is selected, which is what the newentry check and the
		// warehouse filter rely on.
		return  obj == null ? 0 : (Long) obj;
	}
	
	private DynamicObject getOrderChannelObj() {
		Object obj = this.getModel().getValue("orderchannelid");
		// Returns the selected order channel, or null when none is selected.
		return obj == null ? null : (DynamicObject) obj;
	}
	
	/**
	 * 获取主单据组织的ID
	 * @return
	 */
	private long getOrgId() {
		Object obj = this.getF7PKValue("org");
		return  obj == null ? 0 : (Long) obj;
	}
	
	/**
	 * 获取出库渠道的ID
	 * @return
	 */
	private long getOutChannelId() {
		Object obj = this.getF7PKValue("outchannelid");
		return obj == null ? 0 : (Long) obj;
	}
	
	
	
	
	@Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        DynamicObjectCollection entriesCol = this.getModel().getEntryEntity("billentry");
        // Imported rows do not go through propertyChanged, so default locations are filled here.
        // Only rows whose warehouse manages locations are touched, and only when an enabled
        // default location exists.
        for (int i = 0; i < entriesCol.size(); i++) {
            DynamicObject warehouse = this.getF7Value("stockid", i);
            if (null != warehouse) {
                boolean enableLocation = warehouse.getBoolean("enablelocation");
                if (enableLocation) {
                    QFilter qFilter = new QFilter("warehouseid", QCP.equals, warehouse.getPkValue());
                    qFilter = qFilter.and("isdefault", QCP.equals, true);
                    qFilter = qFilter.and("enable", QCP.equals, Enable.ENABLE.toString());
                    // Fetches at most one primary key of a matching location, with no sort order
                    // given.
                    List<Object> locationIdList = QueryServiceHelper.queryPrimaryKeys("ococic_location", qFilter.toArray(),
                            "", 1);
                    if (!CollectionUtils.isEmpty(locationIdList)) {
                        this.setValue("stockaddrid", locationIdList.get(0), i);
                    }
                }
            }
        }
    }
	
}
