/*
 * Runs the edit form of a channel inventory report: a header report channel and organisation, plus
 * an entry grid of items with units, warehouse, location, lot and quantities. Field changes are
 * routed through propertyChanged, or through propertyChangedByData during import, and each branch
 * fills the fields that depend on the changed one. The F7 pickers are narrowed in beforeF7Select
 * by the header channel, the row item and the row warehouse. Lots are resolved by setLotInfoByLot;
 * when it finds more than one match it opens a lot list, and the chosen lot comes back through
 * closedCallBack. Row writes go through setValueByImport, whose behaviour changes when
 * isFromImport is true.
 */
package kd.occ.ococic.formplugin.inventoryreport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.constants.OcocicLotConst;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.channel.SystemPresetChannelFuction;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.helper.LspWapper;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;
import kd.occ.ococic.business.helper.InventoryReportHelper;

/**
 * Listens to F7 selection on entry and header fields so each picker can be cancelled or filtered
 * before it opens.
 */
public class InventoryReportEdit extends OcbaseBasePlugin implements BeforeF7SelectListener {
    /**
     * Callback id shared by the channel-change confirm dialog and confirmCallBack, which uses it
     * to recognise that dialog's answer.
     */
    private final static String REPORTCHANNELCHANGE = "reportchannelchange";

    /**
     * Supplies the channel ids used in the report-channel picker filter; because the method is
     * protected, a subclass can narrow or widen the list.
     */
    protected List<Long> getAuthorizedChannelIdList() {
        return CUserHelper.getAuthorizedChannelIdList();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every key listed here must also have a case in beforeF7Select or it gets no filter; the
        // lotnumber click opens the lot list instead of a normal picker.
        this.addF7Listener(this, "reportchannelid", "itemid", "unitid", "assistunitid",  "warehouseid", "locationid", "lotnumberid");
        this.addClickListeners("lotnumber");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // When the flag is false, no dependent field is updated, so values written during that
        // window must already be consistent.
        if (!this.triggerChangeEvent) {
            return;
        }
        String propertyKey = e.getProperty().getName();
        int rowIndex = this.getRowIndex(e);
        // Only the reportchannelid branch uses the old value, to put the previous channel back if
        // the user declines.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch (propertyKey) {
            case "itemid":
                this.setEntryRowValueByItemChange(rowIndex);
                break;
            case "auxptyid":
                this.setValue("lotnumber", null, rowIndex);
                this.setValue("lotnumberid", null, rowIndex);
                break;
            case "lotnumber":
                this.setValue("lotnumberid", null, rowIndex);
				this.setValue("productdate", null, rowIndex);
				this.setValue("expiredate", null, rowIndex);

                String lotNumber = this.getStringValue("lotnumber", rowIndex);
                if (StringUtils.isNotEmpty(lotNumber)) {
                    // Ids of 0 add no id filters, so the lot is looked up by number together with
                    // the row's item and aux property.
                    this.setLotInfoByLot(0, 0, lotNumber, rowIndex);
                }
                break;
            case "qty":
            case "unitid":
                InventoryReportHelper.calQtysByItemApproveQty(this.getModel(), rowIndex);
                break;
            case "assistqty":
                InventoryReportHelper.calQtysByItemAssistApproveQty(this.getModel(), rowIndex);
                break;
            case "reportchannelid":
                // Imports skip the dialog, so changing the channel on import never clears the
                // rows.
                if (!this.isFromImport()) {
                    DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
                    // Asks only when a previous channel existed and the grid has rows; the old id
                    // travels as the dialog's custom value so confirmCallBack can restore it.
                    if (oldValue != null && !CommonUtils.isNull(entryColl)) {
                        String oldChannelId = DynamicObjectUtils.getStrPkValue((DynamicObject) oldValue);
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(REPORTCHANNELCHANGE, this);
                        this.getView().showConfirm("上报渠道发生变更，确认删除分录吗？", "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, null, oldChannelId);
                    }
                }
                break;
            case  "warehouseid" :
                this.setDefaultLocationId(rowIndex);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        int rowIndex = e.getRow();
        switch (key) {
            case "reportchannelid":
                this.setReportchannelIdF7Select(e);
                break;
            case "itemid":
                this.setItemIdEntryF7Select(e);
                break;
            case "unitid":
                this.setUnitIdEntryF7Select(e, rowIndex);
                break;
            case "assistunitid":
                this.setAssistUnitIdEntryF7Select(e, rowIndex);
                break;
            case "warehouseid":
                // Warehouses are limited to those owned by the header report channel, so a channel
                // must be chosen first.
                if (!this.verifyReportChannel()) {
                    e.setCancel(true);
                    return;
                }
                F7Utils.addF7Filter(e, new QFilter("ownerchannelid", "=", DynamicObjectUtils.getPkValue(this.getF7Value("reportchannelid"))));
                break;
            case "locationid":
                if (!this.verifyWarehouse(rowIndex)) {
                    e.setCancel(true);
                    return;
                }
                // Locations are limited to the row's own warehouse.
                F7Utils.addF7Filter(e, new QFilter("warehouseid", "=", DynamicObjectUtils.getPkValue(this.getF7Value("warehouseid",rowIndex))));
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callKey = e.getCallBackId();
        if (REPORTCHANNELCHANGE.equals(callKey)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                this.getModel().deleteEntryData("entryentity");
                this.getModel().createNewEntryRow("entryentity");
            } else {
                String customVaule = e.getCustomVaule();
                this.setValue("reportchannelid", customVaule, false);
            }
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        String controlKey = ((Control) e.getSource()).getKey();
        // The lot list opens for the focused row only once an item is chosen; no number filter is
        // applied here.
        if ("lotnumber".equals(controlKey)) {
            int rowIndex = this.getCurrentRowIndex("entryentity");
            if (!this.verifyItem(rowIndex)) {
                return;
            }
            this.showLotInfoF7(null, rowIndex);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("lotnumber".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
            Object entryPk = rowInfo.getEntryPrimaryKeyValues()[0];
            Object pk = rowInfo.getPrimaryKeyValues()[0];
            int rowIndex = this.getCurrentRowIndex("entryentity");
            this.setLotInfoByLot(Long.parseLong(pk.toString()), Long.parseLong(entryPk.toString()), null, rowIndex);
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
        int size = entryColl.size();
        for (int i = 0; i < size; ++i) {
            DynamicObject entryDynObj = entryColl.get(i);
            this.setValueByImport("itemid", DynamicObjectUtils.getPkId(entryDynObj, "itemid"), i);
            this.setValueByImport("qty", DynamicObjectUtils.getPkId(entryDynObj, "qty"), i);
            this.setValueByImport("lotnumber", DynamicObjectUtils.getPkId(entryDynObj, "lotnumber"), i);
            this.setValueByImport("warehouseid", DynamicObjectUtils.getPkId(entryDynObj, "warehouseid"), i);
        }
    }

    /**
     * Mirrors propertyChanged for import-driven updates and is not gated by triggerChangeEvent.
     * setValueByImport always passes a null old value, so the reportchannelid branch never opens
     * the confirm dialog from this path.
     */
    private void propertyChangedByData(String propertyKey, int rowIndex,Object oldValue) {
        switch (propertyKey) {
            case "itemid":
                this.setEntryRowValueByItemChange(rowIndex);
                break;
            case "auxptyid":
                this.setValue("lotnumber", null, rowIndex);
                this.setValue("lotnumberid", null, rowIndex);
                break;
            case "lotnumber":
                // Uses setValueByImport rather than setValue, so in import mode a lot id or date
                // that is already present is not blanked before the lookup.
                this.setValueByImport("lotnumberid", null, rowIndex);
                this.setValueByImport("productdate", null, rowIndex);
				this.setValueByImport("expiredate", null, rowIndex);

                String lotNumber = this.getStringValue("lotnumber", rowIndex);
                if (StringUtils.isNotEmpty(lotNumber)) {
                    this.setLotInfoByLot(0, 0, lotNumber, rowIndex);
                }
                break;
            case "qty":
            case "unitid":
                InventoryReportHelper.calQtysByItemApproveQty(this.getModel(), rowIndex);
                break;
            case "assistqty":
                InventoryReportHelper.calQtysByItemAssistApproveQty(this.getModel(), rowIndex);
                break;
            case "reportchannelid":
                if (!this.isFromImport()) {
                    DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
                    if (oldValue != null && !CommonUtils.isNull(entryColl)) {
                        String oldChannelId = DynamicObjectUtils.getStrPkValue((DynamicObject) oldValue);
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(REPORTCHANNELCHANGE, this);
                        this.getView().showConfirm("上报渠道发生变更，确认删除分录吗？", "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, null, oldChannelId);
                    }
                }
                break;
            case  "warehouseid" :
                this.setDefaultLocationId(rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Copies material, base unit and assist unit from the item, and sets both owner and keeper to
     * the report channel with type ocdbd_channel. Outside import it also resets the row: stock
     * unit, fixed stock status and stock type ids, the channel's default warehouse and location,
     * and it clears aux property, lot, dates, quantity and serial sub-rows.
     */
    private void setEntryRowValueByItemChange(int rowIndex) {
        DynamicObject itemDynObj = this.getF7Value("itemid", rowIndex);
        this.setValueByImport("materialid", DynamicObjectUtils.getObjectLong(itemDynObj, "material"), rowIndex);
        this.setValueByImport("baseunitid", DynamicObjectUtils.getObjectLong(itemDynObj, "baseunit"), rowIndex);
        this.setValueByImport("assistunitid", DynamicObjectUtils.getObjectLong(itemDynObj, "assistunit"), rowIndex);
        DynamicObject reportchannel = this.getF7Value("reportchannelid");
        Object reportChannelPk = DynamicObjectUtils.getObjectLong(reportchannel, "id");
        this.setValueByImport("ownertype", "ocdbd_channel", rowIndex);
        this.setValueByImport("ownerid", reportChannelPk, rowIndex);
        this.setValueByImport("keepertype", "ocdbd_channel", rowIndex);
        this.setValueByImport("keeperid", reportChannelPk, rowIndex);
        if (!this.isFromImport()) {
            this.setValue("unitid", DynamicObjectUtils.getObjectLong(itemDynObj, "stockunit"), rowIndex);
            this.setValue("stockstatusid", 1042689155454212096L, rowIndex);
            this.setValue("stocktypeid", 1042808009622820864L, rowIndex);
            long warehouseId = InventoryReportHelper.getDefaultWareHouseId(DynamicObjectUtils.getPkValue(reportchannel));
            // A helper result of 0 or less leaves the warehouse empty; for example 0 becomes null
            // rather than an id of 0.
            this.setValue("warehouseid", ((warehouseId > 0L) ? Long.valueOf(warehouseId) : null), rowIndex);
            this.setValue("auxptyid", null, rowIndex);
            this.setValue("lotnumberid", null, rowIndex);
            this.setValue("lotnumber", null, rowIndex);
			this.setValue("productdate", null, rowIndex);
			this.setValue("expiredate", null, rowIndex);
            this.setValue("qty", null, rowIndex);
            // Called explicitly after the warehouse is set so the location follows the new
            // warehouse.
            this.setDefaultLocationId(rowIndex);
            this.clearAllSubEntryRows(rowIndex);
        }
    }

    /**
     * Builds every index of the row's chnloutbill_sn sub-entry and deletes them in one call; for
     * example 3 sub-rows give [0, 1, 2], and an empty sub-entry gives an empty array.
     */
    private void clearAllSubEntryRows(int rowIndex) {
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        DynamicObjectCollection subEntries = entryRowEntity.getDynamicObjectCollection("chnloutbill_sn");
        int rowCount = subEntries.getRowCount();
        List<Integer> rows = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; ++i) {
            rows.add(i);
        }
        int[] deleteIndexs = rows.stream().mapToInt(Integer::valueOf).toArray();
        this.getModel().deleteEntryRows("chnloutbill_sn", deleteIndexs);
    }

    private void setReportchannelIdF7Select(BeforeF7SelectEvent e) {
        // An organisation is required first; the channel list then keeps only enabled, audited,
        // authorised channels that have the storage function and invcontrolmode B, with all
        // conditions combined by AND.
        if (!this.verifyOrg()) {
            e.setCancel(true);
            return;
        }
        QFilter filter = new QFilter("channelfunctions.fbasedataid.id", "=", SystemPresetChannelFuction.STORAGE.toLong());
        filter.and(new QFilter("invcontrolmode", "=", "B"));
        filter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        filter.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
        filter.and(new QFilter("id", "in", this.getAuthorizedChannelIdList()));
        F7Utils.addF7Filter(e, filter);
    }

    private void setItemIdEntryF7Select(BeforeF7SelectEvent e) {
        // Items are filtered by the sale-control rules for the header org and report channel, so
        // the channel must be set first.
        if (!this.verifyReportChannel()) {
            e.setCancel(true);
            return;
        }
        long saleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("org"));
        long channelId = DynamicObjectUtils.getPkValue(this.getF7Value("reportchannelid"));
        List<QFilter> allQFilterList = ItemNSaleControlUtil.getItemFilterNosr(saleOrgId, channelId, null, null);

        F7Utils.addF7Filter(e, allQFilterList);
    }

    /**
     * Offers only units returned for the row's material and base unit with mode "1"; a missing
     * material or base unit is passed as 0.
     */
    private void setUnitIdEntryF7Select(BeforeF7SelectEvent e, int rowIndex) {
        if (!this.verifyItem(rowIndex)) {
            e.setCancel(true);
            return;
        }
        Object materialId = this.getEntryF7PKValue("entryentity", "materialid", rowIndex);
        Object baseUnitId = this.getEntryF7PKValue("entryentity", "baseunitid", rowIndex);
        List<Long> fixconunitlist = QueryUtil.getAssistMUListResult(
                materialId == null ? 0L : Long.valueOf(materialId.toString()),
                baseUnitId == null ? 0L : Long.valueOf(baseUnitId.toString()), "1");
        QFilter fixconFilter = new QFilter("id", "in", fixconunitlist);
        F7Utils.addF7Filter(e, fixconFilter);
    }

    /**
     * Same as the unit picker but with mode "2", giving the list for the assist unit.
     */
    private void setAssistUnitIdEntryF7Select(BeforeF7SelectEvent e, int rowIndex) {
        if (!this.verifyItem(rowIndex)) {
            e.setCancel(true);
            return;
        }
        Object materialId = this.getEntryF7PKValue("entryentity", "materialid", rowIndex);
        Object baseUnitId = this.getEntryF7PKValue("entryentity", "baseunitid", rowIndex);
        List<Long> floatconunitlist = QueryUtil.getAssistMUListResult(
                materialId == null ? 0L : Long.valueOf(materialId.toString()),
                baseUnitId == null ? 0L : Long.valueOf(baseUnitId.toString()), "2");
        QFilter floatconFilter = new QFilter("id", "in", floatconunitlist);
        F7Utils.addF7Filter(e, floatconFilter);
    }

    /**
     * Shows a tip and returns false when the row has no item; callers cancel the picker or stop.
     */
    private boolean verifyItem(int rowIndex) {
        Object itemId = this.getEntryF7PKValue("entryentity", "itemid", rowIndex);
        if (itemId == null) {
            this.getView().showTipNotification("请先选择商品。");
            return false;
        }
        return true;
    }

    /**
     * Header check used before the warehouse and item pickers open.
     */
    private boolean verifyReportChannel() {
        DynamicObject reportChannelDynObj = this.getF7Value("reportchannelid");
        if (reportChannelDynObj == null) {
            this.getView().showTipNotification("请先选择上报渠道。");
            return false;
        }
        return true;
    }

    /**
     * Header check used before the report channel picker opens.
     */
    private boolean verifyOrg() {
        DynamicObject orgDynObj = this.getF7Value("org");
        if (orgDynObj == null) {
            this.getView().showTipNotification("请先选择渠道库存组织。");
            return false;
        }
        return true;
    }

    /**
     * Row check used before the location picker opens.
     */
    private boolean verifyWarehouse(int rowIndex) {
        DynamicObject dynObj = this.getF7Value("warehouseid", rowIndex);
        if (dynObj == null) {
            this.getView().showTipNotification("请先选择仓库。");
            return false;
        }
        return true;
    }

    /**
     * Collects lot filters: item, enabled status and aux property from the row, plus any lot id,
     * lot date entry id or number given. With no filters at all nothing is queried. Exactly one
     * match fills the row. More than one match opens the list, pre-filtered by number. No match
     * leaves the lot fields as the caller cleared them. For example, number L01 shared by two lots
     * with different aux properties opens the list.
     */
    private void setLotInfoByLot(long lotId, long lotEntryId, String lotNumber, int rowIndex) {
        List<QFilter> filterList = this.getLotFilterByItemId(rowIndex);
        if (lotId > 0L) {
            filterList.add(new QFilter("id", "=", lotId));
        }

        if (lotEntryId > 0L) {
            filterList.add(new QFilter(String.join(".", "ococic_lotdate", "id"), "=", lotEntryId));
        }

        QFilter lotNumberFilter = null;
        if (StringUtils.isNotEmpty(lotNumber)) {
            lotNumberFilter = new QFilter("number", "=", lotNumber);
            filterList.add(lotNumberFilter);
        }

        DynamicObjectCollection lotDynObjColl = null;
        if (!CommonUtils.isNull(filterList)) {
            lotDynObjColl = QueryServiceHelper.query(
                    "ococic_lot",
                    String.join(",", "number", "id", "auxptyid", OcocicLotConst.EF_lotdate_productdate,OcocicLotConst.EF_lotdate_expiredate),
                    filterList.toArray(new QFilter[filterList.size()]));
        }

        if (lotDynObjColl != null && lotDynObjColl.size() == 1) {
            DynamicObject lotDynObj = lotDynObjColl.get(0);
            long auxptyId = lotDynObj.getLong("auxptyid");
            // Fills the aux property from the lot only when the row has none, so a value the user
            // chose is not overwritten.
            if (this.getF7PKValue("auxptyid", rowIndex) == null && auxptyId > 0L) {
                this.setValueByImport("auxptyid", auxptyId, rowIndex);
            }
            // Writes with false as isTriggerChangeEvent; in import mode a true flag would run the
            // lotnumber branch of propertyChangedByData and clear the lot id just written.
            this.setValueByImport("lotnumberid", lotDynObj.getLong("id"), rowIndex, false);
            this.setValueByImport("lotnumber", lotDynObj.getString("number"), rowIndex, false);
            this.setValueByImport("productdate",  lotDynObj.getDate(OcocicLotConst.EF_lotdate_productdate), rowIndex, false);
			this.setValueByImport("expiredate", lotDynObj.getDate(OcocicLotConst.EF_lotdate_expiredate), rowIndex, false);
        } else if (lotDynObjColl != null && lotDynObjColl.size() > 1) {
            // Without an item the number-only search can match lots of other items, so the list is
            // not opened until an item is set.
            if (!this.verifyItem(rowIndex)) {
                return;
            }
            this.showLotInfoF7(lotNumberFilter, rowIndex);
        }
    }

    /**
     * Opens the ococic_lot list with its lot date entries as the main rows, showing number and
     * dates. Standard plugins are replaced by one script plugin. The list is filtered like the lot
     * lookup plus the optional filter, and the close callback id lotnumber routes the choice to
     * closedCallBack.
     */
    private void showLotInfoF7(QFilter filter, int rowIndex){
        List<String> showFields = new ArrayList<>(10);
        showFields.add("number");
        showFields.add("productdate");
        showFields.add("expiredate");
        ListShowParameter listShowParam = ShowFormHelper.createShowListForm("ococic_lot", false, 2);
        listShowParam.setCustomParam("entity", "ococic_lot");
        listShowParam.setCustomParam("entry", "ococic_lotdate");
        listShowParam.setCustomParam("isEntryMain", true);
        listShowParam.setCustomParam("showFields", showFields);
        LspWapper lspWapper = new LspWapper(listShowParam);
        lspWapper.clearPlugins();
        lspWapper.registerScript("kingdee.occ.occba.mainpage.dynamicformlistscriptplugin");
        lspWapper.setMergeRow(false);
        listShowParam.setAppId("ococic");// 设置列表的 appId
        // 按商品和辅助属性过滤批号
        ListFilterParameter listFilter = new ListFilterParameter();
        List<QFilter> filterList = this.getLotFilterByItemId(rowIndex);
        if (filter != null) {
            filterList.add(filter);
        }
        listFilter.setQFilters(filterList);
        // 设置过滤条件
        listShowParam.setListFilterParameter(listFilter);
        listShowParam.setCaption("商品批号");
        CloseCallBack closeCallBack = new CloseCallBack(this, "lotnumber");
        listShowParam.setCloseCallBack(closeCallBack);
        this.getView().showForm(listShowParam);
    }

    /**
     * Returns a new mutable list on each call, so callers can append to it. With no item it stays
     * empty, which also drops the enabled-status filter; the aux filter is added only when the row
     * has an aux property.
     */
    private List<QFilter> getLotFilterByItemId(int rowIndex) {
        List<QFilter> filterList = new ArrayList<>(3);
        DynamicObject itemDynObj = this.getF7Value("itemid", rowIndex);
        long itemId = DynamicObjectUtils.getPkValue(itemDynObj);
        if (itemId == 0L) {
            return filterList;
        }
        filterList.add(new QFilter("itemid", "=", itemId));
        filterList.add(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        long auxptyId = DynamicObjectUtils.getPkValue(this.getF7Value("auxptyid", rowIndex));
        if (auxptyId > 0L) {
            filterList.add(new QFilter("auxptyid", "=", auxptyId));
        }
        return filterList;
    }

    /**
     * Picks the warehouse's first location row, or the first row flagged defaultlocation if there
     * is one. For example, rows A, B (default) and C (default) give B. A missing warehouse or no
     * location rows clears the location.
     */
    private void setDefaultLocationId(int rowIndex) {
        DynamicObject warehouseDynObj = this.getF7Value("warehouseid",rowIndex);
        DynamicObjectCollection locationColl = DynamicObjectUtils.getDynamicObjectCollection(warehouseDynObj, "entryentity");
        Object locationPK = null;
        if (!CommonUtils.isNull(locationColl)) {
            locationPK = locationColl.get(0).getPkValue();
            Iterator iterator = locationColl.iterator();

            while (iterator.hasNext()) {
                DynamicObject dynObj = (DynamicObject) iterator.next();
                if (dynObj.getBoolean("defaultlocation")) {
                    locationPK = dynObj.getPkValue();
                    break;
                }
            }

            this.setValueByImport("locationid", locationPK,rowIndex);
        } else {
            this.setValueByImport("locationid", locationPK,rowIndex);
        }
    }

    /**
     * A value whose text is "0", such as a Long id of 0, becomes null; BigDecimal 0.00 prints as
     * "0.00" and is kept. In import mode the field is written only when it is null or a zero
     * BigDecimal, and propertyChangedByData runs either way. Outside import this is a plain
     * setValue.
     */
    private void setValueByImport(String propertyKey, Object value, int rowIndex) {
        boolean isImport = this.isFromImport();
        if (value != null && value.toString().equals("0")) {
            value = null;
        }
        if (isImport) {
            if (this.getValue(propertyKey, rowIndex) == null || (this.getValue(propertyKey, rowIndex) instanceof BigDecimal && BigDecimalUtil.toBigDecimal(this.getValue(propertyKey, rowIndex)).compareTo(ZERO) == 0)) {
                this.setValue(propertyKey, value, rowIndex);
            }
            this.propertyChangedByData(propertyKey, rowIndex, null);
        } else {
            this.setValue(propertyKey, value, rowIndex);
        }
    }

    /**
     * Same as the three-argument form, but the flag is forwarded to setValue, and in import mode
     * it also decides whether propertyChangedByData runs.
     */
    private void setValueByImport(String propertyKey, Object value, int rowIndex, boolean isTriggerChangeEvent) {
        boolean isImport = this.isFromImport();
        if (value != null && value.toString().equals("0")) {
            value = null;
        }
        if (isImport) {
            if (this.getValue(propertyKey, rowIndex) == null || (this.getValue(propertyKey, rowIndex) instanceof BigDecimal && BigDecimalUtil.toBigDecimal(this.getValue(propertyKey, rowIndex)).compareTo(ZERO) == 0)) {
                this.setValue(propertyKey, value, rowIndex, isTriggerChangeEvent);
            }
            if (isTriggerChangeEvent) {
                this.propertyChangedByData(propertyKey, rowIndex, null);
            }
        } else {
            this.setValue(propertyKey, value, rowIndex, isTriggerChangeEvent);
        }
    }
}
