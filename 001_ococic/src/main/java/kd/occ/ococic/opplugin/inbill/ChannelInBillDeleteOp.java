/*
 * Cleans up after channel inbound bills are deleted. It removes the serial-number master files and
 * lots tied to the bills. For bills sourced from delivery records, it also clears the bill link on
 * the serial master files that point at them. The field list loads each entry's source entity so
 * that source can be checked, and no validators are added beyond the inherited ones.
 */
package kd.occ.ococic.opplugin.inbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ococic.business.helper.LotHelper;
import kd.occ.ococic.business.helper.SnMainFileHelper;

/**
 * @description:渠道入货单-删除操作插件
 **/
public class ChannelInBillDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("itemid");//物料
        e.getFieldKeys().add("lotnumberid");//批号
        e.getFieldKeys().add("lotnumber");//批次号
        e.getFieldKeys().add("projectid");//项目(编码)
        e.getFieldKeys().add("producedate");//生产日期
        e.getFieldKeys().add("expirydate");//有效期至
        e.getFieldKeys().add("serialqty");//数量
        e.getFieldKeys().add("serialnumber");//串号
        e.getFieldKeys().add("serialid");//串码档案(编码)
        e.getFieldKeys().add("srcbillentity");//来源实体
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] inBillDynObjs = args.getDataEntities();
        // Nothing needs cleaning up when no bills reach this point.
        if (inBillDynObjs == null || inBillDynObjs.length <= 0) {
            return;
        }
        //渠道入库单id
        List<Long> billIdList = new ArrayList<>(inBillDynObjs.length);
        //来源渠道交货单id
        List<Long> haveSrcBillList = new ArrayList<>(inBillDynObjs.length);
        for (DynamicObject billDynObj : inBillDynObjs) {
            // Only the first entry's source entity is checked, so a bill counts as
            // delivery-sourced when its first line came from a delivery record.
            DynamicObjectCollection entry = billDynObj.getDynamicObjectCollection("billentry");
            if ("ocbsoc_delivery_record".equals(entry.get(0).getString("srcbillentity"))) {
                haveSrcBillList.add(billDynObj.getLong("id"));
            }
            billIdList.add(billDynObj.getLong("id"));
        }
        //删除独立制造串号
        if (billIdList != null && billIdList.size() > 0) {
            // Serial master files and lots are both found by inbound bill id under this bill's
            // entity name.
            SnMainFileHelper.deleteSnMainFile(billIdList, "ococic_channelinbill");
            //删除批次
            LotHelper.deleteLot(billIdList, "ococic_channelinbill");
        }
        //如果删除的是带有来源渠道交货单的渠道入库单则清空串号档案的hbillid
        if (haveSrcBillList != null && haveSrcBillList.size() > 0) {
            // Only id and hbillid are loaded, which is all the update needs; a record matches when
            // its hbillid equals one of the delivery-sourced bill ids.
            String selectField = String.join(",", "id", "hbillid");
            QFilter filter = new QFilter("hbillid", "in", haveSrcBillList);
            DynamicObject[] snlist = BusinessDataServiceHelper.load("ococic_snmainfile", selectField, filter.toArray());
            if (snlist != null && snlist.length > 0) {
                for (DynamicObject sn : snlist) {
                    // Setting 0 keeps the serial record but unlinks it; for example, a record
                    // whose hbillid was deleted bill 42 is saved with hbillid 0.
                    sn.set("hbillid", 0L);
                }
                SaveServiceHelper.save(snlist);
            }
        }

    }
}
