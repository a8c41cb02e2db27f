/*
 * Adapts the inventory report edit form to the B2B portal. A new report gets the logged-in
 * channel, that channel's sales org and a default bill type. On binding, an empty billtypedata is
 * filled from billtypeid, then made mandatory and org is locked. Before any operation,
 * billtypedata is written back into billtypeid, keeping the two fields aligned.
 */
package kd.occ.ococic.formplugin.inventoryreport;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.pagemodel.ococic.OcocicInventoryreport;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ococic.business.helper.InventoryReportHelper;

/**
 * 库存上报单：(B2B门户) 编辑插件
 *
 */
public class InventoryReportB2BEdit extends InventoryReportEdit {

    /**
     * 已授权渠道商（按角色获取）
     */
    @Override
    protected List<Long> getAuthorizedChannelIdList() {
        // The authorized channel list is looked up by a fixed role id.
        return CUserHelper.getAuthorizedChannelIdListByRole(1252179574154954752L);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //=== 设置默认值：上报渠道商、组织、单据类型 ===
        long channelId = B2BUserHelper.getLoginChannelId();
        // The returned channel record supplies both the id and the saleorg used as defaults below.
        DynamicObject reportChannelDynObj = InventoryReportHelper.verifyChannelStockFunc(channelId);

        setValue("reportchannelid", DynamicObjectUtils.getObjectLong(reportChannelDynObj, "id"));
        setValue("org", DynamicObjectUtils.getObjectLong(reportChannelDynObj, "saleorg"));
        setValue("billtypedata", OcocicInventoryreport.BILLTYPE_DEFALUT);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //单据类型必填，为空时取单据上的单据类型
        Object billtypeData = this.getF7Value("billtypedata");
        if (billtypeData == null) {
            this.setValue("billtypedata", this.getF7Value("billtypeid"));

            // On an existing bill the copied value is not a user edit, so clearing the dirty flag
            // keeps the loaded bill marked unchanged.
            if (!this.isNewCreate()) {
                getModel().setDataChanged(false);
            }
        }
        setMustInput("billtypedata", true);

        //组织不可编辑
        setUnEnable("org");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);

        //处理单据类型
        this.getModel().getDataEntity().set("billtypeid", this.getValue("billtypedata"));
    }
}
