/*
 * Runs the delete operation of the channel outbound bill. It loads the lot and serial fields and
 * adds no validators of its own. After the transaction it passes the deleted bill ids first to the
 * serial-number helper and then to the lot helper.
 */
package kd.occ.ococic.opplugin.outbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.occ.ococic.business.helper.LotHelper;
import kd.occ.ococic.business.helper.SnMainFileHelper;

/**
 * 渠道出库单删除服务插件
 */
public class ChannelOutBillDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * @param e 方法参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only these fields are requested. Unlike audit, no channel or quantity keys are added,
        // because the cleanup below works from bill ids.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("itemid"); // 物料内码
        e.getFieldKeys().add("lotid");
        e.getFieldKeys().add("lotnumber");
        e.getFieldKeys().add("projectid");
        e.getFieldKeys().add("productdate");
        e.getFieldKeys().add("expiredate");
        e.getFieldKeys().add("snquantity");
        e.getFieldKeys().add("snunit");
        e.getFieldKeys().add("serialid");
    }

    /**
     * 操作校验器注册事件
     * @param e 方法参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The base handler runs before the cleanup calls. An empty or missing batch returns early,
        // so the helpers are never called with an empty id list.
        super.endOperationTransaction(e);
        // 获取单据数组
        DynamicObject[] outBillDynObjs = e.getDataEntities();
        if(outBillDynObjs == null || outBillDynObjs.length <= 0) {
            return;
        }

        List<Long> billIdList = new ArrayList<>(outBillDynObjs.length);

        //获取单据Id
        for(DynamicObject billDynObj : outBillDynObjs) {
            billIdList.add(billDynObj.getLong("id"));
        }

        //删除序列号主档
        SnMainFileHelper.deleteSnMainFile(billIdList, "ococic_channeloutbill");

        //删除批号档案
        LotHelper.deleteLot(billIdList, "ococic_channeloutbill");
    }
}
