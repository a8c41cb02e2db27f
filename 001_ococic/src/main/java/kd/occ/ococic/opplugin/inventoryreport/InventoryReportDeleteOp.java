/*
 * After the delete transaction ends, removes the lot records tied to the deleted brand inventory
 * reports by passing their ids to the lot helper.
 */
package kd.occ.ococic.opplugin.inventoryreport;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.occ.ococic.business.helper.LotHelper;

/**
 * @apiNote : 品牌库存报告-删除OP
 */
public class InventoryReportDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 删除批号
        DynamicObject[] billDynObjs = e.getDataEntities();
        // A null or empty batch skips the helper, so deleteLot is never called with an empty id
        // list.
        if (billDynObjs != null && billDynObjs.length > 0) {
            List<Long> billIdList = new ArrayList<>(billDynObjs.length);
            for (DynamicObject billDynObj : billDynObjs) {
                billIdList.add(billDynObj.getLong("id"));
            }
            LotHelper.deleteLot(billIdList, "ococic_inventoryreport");
        }
    }
}
