/*
 * Backs a physical-inventory lookup form: three multi-select filters (items, stock organizations,
 * warehouses) drive a bill list whose rows come from EntityInvQueryHelper rather than from a
 * stored table. The filters are prefilled from the view's custom parameters, and their selection
 * lists are narrowed by the sales organization and channel passed in the same way. Any filter
 * change refreshes the list once items and stock organizations are both chosen. Each list row
 * carries all of its result values packed into its primary key. On confirm, the selected keys are
 * unpacked into EntityInvQueryResult objects and handed back to the parent view.
 */
package kd.occ.ococic.formplugin.entityinv;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.enums.ococic.EntityInvQueryGroupByEnum;
import kd.occ.ocbase.common.pojo.ocic.EntityInvQueryBatchParam;
import kd.occ.ocbase.common.pojo.ocic.EntityInvQueryResult;
import kd.occ.ocbase.common.util.CustomParamUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.common.util.MultiBaseDataUtil;
import kd.occ.ocbase.common.util.OrgUtil;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ococic.business.helper.EntityInvQueryHelper;

/**
 * 物理实体库存
 */
public class EntityInvQueryPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener{

    /**
     * Separator used both to join a row's values into its id and to split them back in click;
     * split reads it as a regular expression, so it must stay a character with no regex meaning
     * and must not occur inside any joined value.
     */
    private static final String ID_REGEX = "#";


    @Override
    public void initialize() {
        super.initialize();

        // The data provider has to be attached here, before the list loads data, so that the list
        // never falls back to its default query.
        addExecutionListDataProvider();
    }




    @Override
    public void afterCreateNewData(EventObject e) {
        //商品
        initMultiBaseDataEditValues("itemscope");
        //库存组织
        initMultiBaseDataEditValues("stockorgscope");
        //仓库
        initMultiBaseDataEditValues("warehousescope");
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();

        // A value of 0 in all three parameters is treated as "no sales context", and the selection
        // lists then only get the enable filter.
        long saleOrgId = CustomParamUtil.getLongCustomParam(this.getView(), "saleorgid");
        long saleChannelId = CustomParamUtil.getLongCustomParam(this.getView(), "salechannelid");
        long orderChannelId = CustomParamUtil.getLongCustomParam(this.getView(), "orderchannelid");

        switch (fieldKey) {
        case "itemscope":
            if (saleOrgId == 0 && saleChannelId == 0 && orderChannelId == 0) {
                F7Utils.addF7Filter(e, F7Utils.getEnableFilter());
            } else {
                List<QFilter> allQFilters = ItemNSaleControlUtil.getItemFilterBySaleChannel(saleOrgId, saleChannelId, orderChannelId);
                // When the channel utility yields no filter list, a filter on id 0 is used so the
                // item list is still restricted instead of being left open.
                if (allQFilters == null) {
                    allQFilters = new ArrayList<>(1);
                    allQFilters.add(new QFilter("id", "=", 0));
                }
                F7Utils.addF7Filter(e, allQFilters);
            }
            break;
        case "stockorgscope":
            if (saleOrgId == 0 && saleChannelId == 0 && orderChannelId == 0) {
                F7Utils.addF7Filter(e, F7Utils.getEnableFilter());
            } else {
                // Only the sales organization is used here; the channel parameters do not affect
                // which stock organizations are offered.
                F7Utils.addF7Filter(e, new QFilter("id", "in", OrgUtil.getInventoryOrgFromSaleOrg(saleOrgId)));
            }
            break;
        case "warehousescope":
            // Warehouses can only be chosen within the stock organizations already selected on the
            // form.
            Set<Long> stockOrgIdSet = MultiBaseDataUtil.getMultiF7PKValueSet(this.getModel(), "stockorgscope");
            if (CollectionUtils.isEmpty(stockOrgIdSet)) {
                e.setCancel(true);
                this.getView().showTipNotification("请先选择库存组织。");
            }
            F7Utils.addF7Filter(e, new QFilter("id", "in", SaleOrderUtil.getWarehouseIdByStockOrgId(stockOrgIdSet)));
            break;
        default:
            break;
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the first entry of the change set is compared; a null new value always goes on to
        // the refresh logic.
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        if (null != newValue && newValue.equals(oldValue)) {
            return;
        }

        String propName = e.getProperty().getName();
        switch (propName) {
        case "stockorgscope":
            // Clearing the warehouses keeps them limited to the newly selected stock
            // organizations, matching the filter applied in beforeF7Select.
            this.getModel().setValue("warehousescope", null);
            break;
        default:
            break;
        }
        
        // The list is refreshed only when both items and stock organizations are selected;
        // warehouses are optional, and an empty warehouse set is still passed to the query.
        if (CollectionUtils.isEmpty(MultiBaseDataUtil.getMultiF7PKValueSet(this.getModel(), "itemscope")) || 
                CollectionUtils.isEmpty(MultiBaseDataUtil.getMultiF7PKValueSet(this.getModel(), "stockorgscope"))) {
            return;
        }
        
        BillList list = (BillList) this.getView().getControl("billlistap");
        list.refresh();
    }
    
    
    /**
     * 初始化多选基础资料字段的值
     */
    private void initMultiBaseDataEditValues(String key) {
        // Values passed in by the caller win; only when none are given does the stock organization
        // fall back to the sales organization, and only if that organization is an inventory
        // organization.
        Set<Long> idSet = CustomParamUtil.getLongSetCustomParam(this.getView(), key);
        long saleOrgId = CustomParamUtil.getLongCustomParam(this.getView(), "saleorgid");
        
        if (!CollectionUtils.isEmpty(idSet)) {
            this.getModel().setValue(key, idSet.toArray());
        } else if  ("stockorgscope".equals(key)) {
            if (saleOrgId > 0 && isInventoryOrg(saleOrgId)) {
                this.getModel().setValue(key, new Long[]{saleOrgId});
            }
        }
    }

    /**
     * Reads only the inventory flag of the organization; a missing organization counts as not an
     * inventory organization.
     */
    private boolean isInventoryOrg(long orgId) {
        boolean isInventoryOrg = false;
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "fisinventory");
        if (org != null) {
            isInventoryOrg = org.getBoolean("fisinventory");
        }
        return isInventoryOrg;
    }



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners("btnok", "btnquery");

        // Attaches this plugin as the before-selection listener of the three filter fields, so
        // that beforeF7Select can narrow their choices.
        this.addF7Listener(this, "itemscope", "stockorgscope", "warehousescope");
    }

    @Override
    public void click(EventObject e) {
        Control control = (Control) e.getSource();
        String key = control.getKey();
        // Only the confirm button is handled here; every other clicked key falls through without
        // effect.
        if ("btnok".equalsIgnoreCase(key)) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows != null && selectedRows.size() > 0) {
                List<EntityInvQueryResult> returnData = selectedRows.stream().map(r -> {
                    String id = r.getPrimaryKeyValue().toString();
                    // The parts come in the order built in getData: item, material, auxiliary
                    // property, stock org, warehouse, inventory type, unit, qty, reserve qty,
                    // available qty, base unit, base qty, reserve base qty, available base qty,
                    // then a row counter that is ignored here. For example
                    // "11#12#0#21#31#41#51#5#1#4#52#10#2#8#0" gives item 11, qty 5 and available
                    // base qty 8.
                    String[] ids = id.split(ID_REGEX);
                    EntityInvQueryResult result = new EntityInvQueryResult();
                    result.setItemId(Long.parseLong(ids[0]));
                    result.setMaterialId(Long.parseLong(ids[1]));
                    result.setAuxptyId(Long.parseLong(ids[2]));
                    result.setStockOrgId(Long.parseLong(ids[3]));
                    result.setWarehouseId(Long.parseLong(ids[4]));
                    result.setInvTypeId(Long.parseLong(ids[5]));
                    result.setUnitId(Long.parseLong(ids[6]));
                    // Quantities were written with toPlainString, so they parse back to BigDecimal
                    // without exponent notation.
                    result.setQty(new BigDecimal(ids[7]));
                    result.setReserveQty(new BigDecimal(ids[8]));
                    result.setAvbbQty(new BigDecimal(ids[9]));
                    result.setBaseUnitId(Long.parseLong(ids[10]));
                    result.setBaseQty(new BigDecimal(ids[11]));
                    result.setReserveBaseQty(new BigDecimal(ids[12]));
                    result.setAvbbBaseQty(new BigDecimal(ids[13]));
                    return result;
                }).collect(Collectors.toList());
                // Data is returned before the view closes, so the parent receives it while this
                // view is still open.
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            } else {
                this.getView().showTipNotification("请至少选中一条数据后，再返回数据.");
            }
        }
    }

    /**
     * Fields whose control cannot be found are skipped rather than causing an error.
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7 = null;
        int len = f7Name.length;
        for (int i = 0; i < len; i++) {
            f7 = (BasedataEdit) this.getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    /***
     * 添加加载数据监听
     */
    private void addExecutionListDataProvider() {
        BillList list = (BillList) this.getView().getControl("billlistap");
        // Without the list control there is nothing to feed, so no provider is registered.
        if (list == null) {
            return;
        }
        list.addCreateListDataProviderListener(new CreateListDataProviderListener() {
            @Override
            public void createListDataProvider(BeforeCreateListDataProviderArgs e) {
                e.setListDataProvider(new ListDataProvider() {
                    @Override
                    public DynamicObjectCollection getData(int start, int limit) {
                        // The base call is used only to obtain a collection with the list's row
                        // type; its content is discarded, and start and limit are ignored, so
                        // every query result is returned in a single page.
                        DynamicObjectCollection rows = super.getData(1, 1);
                        rows.clear();
                        
                        DynamicObjectType rowType = rows.getDynamicObjectType();
                        EntityInvQueryBatchParam param = new EntityInvQueryBatchParam(
                                MultiBaseDataUtil.getMultiF7PKValueSet(EntityInvQueryPlugin.this.getModel(), "itemscope"),
                                MultiBaseDataUtil.getMultiF7PKValueSet(EntityInvQueryPlugin.this.getModel(), "stockorgscope"),
                                MultiBaseDataUtil.getMultiF7PKValueSet(EntityInvQueryPlugin.this.getModel(), "warehousescope")
                                );
                        // The current filter sets are read on each load, so a refresh picks up
                        // whatever the user has selected at that moment.
                        List<EntityInvQueryResult> results = EntityInvQueryHelper.queryEntityInventory(param, EntityInvQueryGroupByEnum.ISWAIUB);
                        int index = 0;
                        for (EntityInvQueryResult result : results) {
                            DynamicObject row = new DynamicObject(rowType);
                            // Reference fields are set by primary key only; the display data for
                            // them is filled in by the loadRefence call after the loop.
                            DynamicObjectUtils.setDynamicObjectLPkValue(row, "item", result.getItemId());
                            DynamicObjectUtils.setDynamicObjectLPkValue(row, "auxpty", result.getAuxptyId());
                            DynamicObjectUtils.setDynamicObjectLPkValue(row, "stockorg", result.getStockOrgId());
                            DynamicObjectUtils.setDynamicObjectLPkValue(row, "warehouse", result.getWarehouseId());
                            DynamicObjectUtils.setDynamicObjectLPkValue(row, "invtype", result.getInvTypeId());
                            DynamicObjectUtils.setDynamicObjectLPkValue(row, "unit", result.getUnitId());
                            DynamicObjectUtils.setDynamicObjectLPkValue(row, "baseunit", result.getBaseUnitId());
                            row.set("qty", result.getQty());
                            row.set("reserveqty", result.getReserveQty());
                            row.set("avbbqty", result.getAvbbQty());
                            row.set("baseqty", result.getBaseQty());
                            row.set("reservebaseqty", result.getReserveBaseQty());
                            row.set("avbbbaseqty", result.getAvbbBaseQty());
                            // The running index is appended last so that two results with
                            // identical values still get distinct row ids, e.g. the first row ends
                            // in "#0" and the second in "#1".
                            row.set("id", String.join(ID_REGEX,
                                    String.valueOf(result.getItemId()),
                                    String.valueOf(result.getMaterialId()),
                                    String.valueOf(result.getAuxptyId()), 
                                    String.valueOf(result.getStockOrgId()), 
                                    String.valueOf(result.getWarehouseId()), 
                                    String.valueOf(result.getInvTypeId()), 
                                    String.valueOf(result.getUnitId()),
                                    result.getQty().toPlainString(),
                                    result.getReserveQty().toPlainString(),
                                    result.getAvbbQty().toPlainString(),
                                    String.valueOf(result.getBaseUnitId()),
                                    result.getBaseQty().toPlainString(),
                                    result.getReserveBaseQty().toPlainString(),
                                    result.getAvbbBaseQty().toPlainString(),
                                    String.valueOf(index++)
                                    ));
                            rows.add(row);
                        }
                        // Loads the referenced base data for all rows in one call, so that items,
                        // organizations, warehouses and units show more than bare ids in the list.
                        BusinessDataServiceHelper.loadRefence(rows.stream().collect(Collectors.toList()).toArray(), rowType);
                        return rows;
                    }
                });
            }
        });
    }
}
