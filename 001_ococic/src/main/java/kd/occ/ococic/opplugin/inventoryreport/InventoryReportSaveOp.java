/*
 * On save, creates lot records for a brand inventory report's lines and writes each lot's id into
 * the line's lot field. Lots are saved through the helper first. The result is then turned into a
 * lookup keyed by item and lot number, and each line is matched against it. The subclass used for
 * submit inherits this same behaviour.
 */
package kd.occ.ococic.opplugin.inventoryreport;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ococic.business.helper.LotHelper;
import kd.occ.ococic.pojo.LotVO;

/**
 * @apiNote : 品牌库存报告-保存OP
 */
public class InventoryReportSaveOp extends AbstractOperationServicePlugIn {
    /**
     * The lot helper and the line loop read these fields, so they must be loaded on the report
     * objects.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("lotnumber");
        e.getFieldKeys().add("itemid");
        e.getFieldKeys().add("unitid");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("auxptyid");
        e.getFieldKeys().add("lotnumberid");
        e.getFieldKeys().add("productdate");
        e.getFieldKeys().add("expiredate");
        e.getFieldKeys().add("reportchannelid");
        e.getFieldKeys().add("reportdate");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("warehouseid");
        e.getFieldKeys().add("locationid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<DynamicObject> dynObjList = DynamicObjectUtils.convertDynamicObjList(e.getDataEntities());
        //批号处理
        List<LotVO> lotVOList = LotHelper.saveLotByDynamicObjects(dynObjList, "ococic_inventoryreport");
        // When no lots come back, lines keep their loaded lotnumberid values and the entity array
        // is left unchanged.
        if (CollectionUtils.isEmpty(lotVOList)) {
            return;
        }
        //获取批号Map
        Map<String, Long> itemIdAndLotMap = lotVOList.stream().collect(Collectors.toMap(obj -> StringUtils.join("_", obj.getItemID(), obj.getNumber()), LotVO::getLotID, (k1, k2) -> k1));
        for (DynamicObject entity : dynObjList) {
            DynamicObjectCollection entryColl = entity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDynObj : entryColl) {
                long itemId = DynamicObjectUtils.getPkValue(entryDynObj, "itemid");
                String lotNumber = entryDynObj.getString("lotnumber");
                // A line with no matching lot is set to 0, which replaces any lot id it had
                // before.
                long logId = 0L;
                String strkey = StringUtils.join("_", itemId, lotNumber);
                if (itemIdAndLotMap.containsKey(strkey)) {
                    logId = itemIdAndLotMap.get(strkey);
                }
                DynamicObjectUtils.setDynamicObjectLPkValue(entryDynObj, "lotnumberid", logId);
            }
        }
        // The rebuilt list is set back as the operation's data entities, so later steps see the
        // updated lines.
        e.setDataEntities(dynObjList.toArray(new DynamicObject[dynObjList.size()]));
    }
}
