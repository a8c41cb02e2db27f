/*
 * Prepares channel inbound bills for saving by creating the lots and serial master files their
 * lines refer to, then writing the new ids back onto those lines. When the transaction starts, the
 * bills are split by their inway code. Bills coded "1" get lots and serial files generated through
 * the helpers, and each entry's lot id and each sub-entry's serial id are then filled in from
 * lookup maps keyed by item and number. All other bills get their lots saved, and for
 * serial-enabled items each sub-entry is linked to an existing serial master file found by its
 * number.
 */
package kd.occ.ococic.opplugin.inbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ococic.business.helper.LotHelper;
import kd.occ.ococic.business.helper.SnMainFileHelper;
import kd.occ.ococic.pojo.LotVO;
import kd.occ.ococic.pojo.SnMainFileVO;
import kd.occ.ococic.validator.inbill.ChannelInBillSNValidator;
import kd.occ.ococic.validator.inbill.StockinBillCommonValidator;
import kd.occ.ococic.validator.sn.SerialNumberSaveValidator;

/**
 * @description:渠道入货单-保存操作插件
 **/
public class ChannelInBillSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads the fields the validators and helpers read, including the serial sub-entry and the
        // inway code the transaction splits on.
        e.getFieldKeys().add("supplychannelid");//供应渠道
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
        e.getFieldKeys().add("auxptyid");//辅助属性
        e.getFieldKeys().add("billtypeid");//单据类型

        e.getFieldKeys().add("intype");
        e.getFieldKeys().add("settlecurrencyid");
        e.getFieldKeys().add("materialid");
        e.getFieldKeys().add("instocktime");
        e.getFieldKeys().add("serialcomment");
        e.getFieldKeys().add("ispresent");
        e.getFieldKeys().add("billentry.seq");
        e.getFieldKeys().add("saleorg");
        e.getFieldKeys().add("sellorgchannel");
        e.getFieldKeys().add("inway");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new StockinBillCommonValidator());
        e.addValidator(new ChannelInBillSNValidator());
        e.addValidator(new SerialNumberSaveValidator());
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        List<DynamicObject> BillEntities = new ArrayList<>();//红字入库单
        List<DynamicObject> RedBillEntities = new ArrayList<>();//蓝字入库单
        DynamicObject[] dataEntities = args.getDataEntities();

        // BillEntities receives only bills whose inway is exactly "1"; RedBillEntities receives
        // every other bill, including one whose inway is null.
        for (DynamicObject dataEntity : dataEntities) {
            //区分蓝、红入库单 inway=1为红字1、2为蓝字2
            if (isOppositeDirection((String) dataEntity.get("inway"))) {
                BillEntities.add(dataEntity); //红字
            } else {
                RedBillEntities.add(dataEntity);//蓝字
            }
        }
        //红字入库单生成独立制造串号+批次
        if (!CollectionUtils.isEmpty(BillEntities)) {
            //批次
            List<LotVO> lotVOS = LotHelper.saveLotByDynamicObjects(BillEntities, "ococic_channelinbill");
            // Builds a map from item id to lot number to lot id. For example, lots (item 100,
            // "L1", id 7) and (item 100, "L2", id 8) give {100: {L1: 7, L2: 8}}, so a line for
            // item 100 with lot number L2 is set to lot 8.
            Map<Long, Map<String, Long>> itemIdAndLotMap = new HashMap<>();
            for (LotVO vo : lotVOS) {
                // putIfAbsent creates the inner map only for an item's first lot, so later lots of
                // the same item are added to it; a repeated number for one item keeps the last id.
                itemIdAndLotMap.putIfAbsent(vo.getItemID(), new HashMap<>());
                itemIdAndLotMap.get(vo.getItemID()).put(vo.getNumber(), vo.getLotID());
            }
            //独立制造串号
            List<SnMainFileVO> snMainFileVOS = SnMainFileHelper.saveSnMainFileBySave(BillEntities, "ococic_channelinbill");
            // This map has the same shape for serial files: item id to serial number to serial
            // master file id.
            Map<Long, Map<String, Long>> itemIdAndSNMap = new HashMap<>();
            for (SnMainFileVO vo : snMainFileVOS) {
                itemIdAndSNMap.putIfAbsent(vo.getItemID(), new HashMap<>());
                itemIdAndSNMap.get(vo.getItemID()).put(vo.getNumber(), vo.getSnMainFileID());
            }

            // Lines are rewritten only when at least one lot or serial file was produced.
            if (!CollectionUtils.isEmpty(snMainFileVOS) || !CollectionUtils.isEmpty(lotVOS)) {
                for (DynamicObject entity : BillEntities) {
                    DynamicObjectCollection entries = entity.getDynamicObjectCollection("billentry");
                    for (DynamicObject entry : entries) {
                        // The entry's item primary key selects the inner maps built above.
                        Long itemId = (Long) entry.getDynamicObject("itemid").getPkValue();
                        String lotNumber = entry.getString("lotnumber");
                        Map<String, Long> lotNumberIdMap = itemIdAndLotMap.get(itemId);
                        // An entry whose item has no generated lots keeps its existing lot
                        // reference.
                        if (!CollectionUtils.isEmpty(lotNumberIdMap)) {
                            Long lotId = lotNumberIdMap.get(lotNumber);
                            entry.set("lotnumberid_id", lotId);
                        }
                        Map<String, Long> snNumberIdMap = itemIdAndSNMap.get(itemId);
                        // Serial ids are written for each sub-entry, matched by serial number
                        // within the entry's item.
                        if (!CollectionUtils.isEmpty(snNumberIdMap)) {
                            DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subentryentity");
                            for (DynamicObject subEntry : subEntries) {
                                String snNumber = subEntry.getString("serialnumber");
                                Long snId = snNumberIdMap.get(snNumber);
                                subEntry.set("serialid_id", snId);
                            }
                        }
                    }
                }
            }
        }
        //蓝字入库单：串号已存在，只在分录上关联串号档案
        if (!CollectionUtils.isEmpty(RedBillEntities)) {
            //批次
            LotHelper.saveLotByDynamicObjects(RedBillEntities, "ococic_channelinbill");

            //判断是否有串号
            for (DynamicObject entity : RedBillEntities) {
                // The lots saved for these bills are not written back onto their lines; only
                // serial ids are linked below.
                DynamicObjectCollection entryColl = entity.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : entryColl) {
                    DynamicObject item = entry.getDynamicObject("itemid");
                    if (null != item) {
                        // Sub-entries are linked only for items with serial tracking enabled;
                        // other lines are left unchanged.
                        if (item.getBoolean("enableserial")) {// 启用
                            DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subentryentity");
                            for (DynamicObject subEntry : subEntries) {
                                String snNumber = subEntry.getString("serialnumber");
                                // Each serial number is looked up by its number alone, with one
                                // query per sub-entry, and the first matching record's id is
                                // linked.
                                DynamicObject[] sns = BusinessDataServiceHelper.load("ococic_snmainfile", "id", new QFilter[]{new QFilter("number", "=", snNumber)});
                                Long snId = (Long) sns[0].getPkValue();
                                subEntry.set("serialid_id", snId);
                            }
                        }
                    }
                }
            }
        }

    }

    private boolean isOppositeDirection(String directionCode) {
        // Only the exact code "1" counts; null or any other code returns false, so such bills take
        // the other branch.
        if ("1".equals(directionCode)) {
            return true;
        }
        return false;
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

    }
}
