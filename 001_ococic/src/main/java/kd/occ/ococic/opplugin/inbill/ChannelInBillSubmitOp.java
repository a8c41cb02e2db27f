/*
 * Links saved lot and serial-number records to the lines of a channel inbound bill when it is
 * submitted. Before the transaction, the two validators added here check lot and serial data.
 * Inside the transaction, bills are split on their inway code. Bills with code "1" have lots and
 * serial records saved through the helpers, and the new ids are written back onto their lines. For
 * every other bill, lots are saved and each serial number is matched to an existing serial master
 * record by number.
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
import kd.occ.ococic.validator.inbill.StockinBillWriteLotIdValidator;
import kd.occ.ococic.validator.inbill.StockinBillWriteSNValidator;

/**
 * @apiNote  渠道入库单-供销类/端到端-提交
 */
public class ChannelInBillSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * Each field read or written later in beginOperationTransaction must be listed here. Examples
     * are inway, itemid, lotnumber, serialnumber, lotnumberid and serialid, plus the item's
     * enableserial flag. Without them the values may not be loaded on the bill objects.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("supplychannelid"); //供应商渠道
        e.getFieldKeys().add("itemid");          //物料

        e.getFieldKeys().add("lotnumberid");     //批号
        e.getFieldKeys().add("lotnumber");       //批号
        e.getFieldKeys().add("projectid");       //项目
        e.getFieldKeys().add("producedate");     //生产日期
        e.getFieldKeys().add("expirydate");      //失效日期

        e.getFieldKeys().add("serialqty");       //序列号数量
        e.getFieldKeys().add("serialnumber");    //序列号
        e.getFieldKeys().add("serialid");        //序列号
        e.getFieldKeys().add("auxptyid");        //辅助属性


        e.getFieldKeys().add("locationid");      //库位
        e.getFieldKeys().add("billtypeid");      // 单据类型
        e.getFieldKeys().add("intype");          //入库类型

        e.getFieldKeys().add("settlecurrencyid"); //结算币种

        e.getFieldKeys().add("materialid");     //物料分组
        e.getFieldKeys().add("instocktime");     //入库日期
        e.getFieldKeys().add("serialcomment");     //序列号备注
        e.getFieldKeys().add("billentry.seq");     //行号

        e.getFieldKeys().add("saleorg");
        e.getFieldKeys().add("sellorgchannel");
        e.getFieldKeys().add("inway");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Both validators run before beginOperationTransaction, so bills they reject never reach
        // the lot and serial handling below.
        e.addValidator(new StockinBillWriteLotIdValidator());
        e.addValidator(new StockinBillWriteSNValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    /**
     * The order matters within each path. Lots and serial records are saved first, because the ids
     * written onto the lines come from those save results or from lookups of saved records.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        //处理批号、序列号
        List<DynamicObject> BillEntities = new ArrayList<>();       //正向
        List<DynamicObject> RedBillEntities = new ArrayList<>();    //逆向
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Only inway "1" goes to the first list (marked forward). Any other value, including
            // null, goes to the second list.
            if (isOppositeDirection((String) dataEntity.get("inway"))) {
                BillEntities.add(dataEntity);
            } else {
                RedBillEntities.add(dataEntity);
            }
        }
        if (!CollectionUtils.isEmpty(BillEntities)) {
            //生成批号
            List<LotVO> lotVOS = LotHelper.saveLotByDynamicObjects(BillEntities, "ococic_channelinbill");
            //获取批号Map
            Map<Long, Map<String, Long>> itemIdAndLotMap = new HashMap<>();
            // Builds item id to (lot number to lot id). For example, item 1001 with lot "A1" saved
            // as id 5 gives {1001: {"A1": 5}}. If a lot number repeats for the same item, the
            // later id overwrites the earlier one.
            for (LotVO vo : lotVOS) {
                itemIdAndLotMap.putIfAbsent(vo.getItemID(), new HashMap<>());
                itemIdAndLotMap.get(vo.getItemID()).put(vo.getNumber(), vo.getLotID());
            }
            //生成序列号
            List<SnMainFileVO> snMainFileVOS = SnMainFileHelper.saveSnMainFileBySave(BillEntities, "ococic_channelinbill");
            //获取序列号Map
            Map<Long, Map<String, Long>> itemIdAndSNMap = new HashMap<>();
            for (SnMainFileVO vo : snMainFileVOS) {
                itemIdAndSNMap.putIfAbsent(vo.getItemID(), new HashMap<>());
                itemIdAndSNMap.get(vo.getItemID()).put(vo.getNumber(), vo.getSnMainFileID());
            }
            //给批号和序列号赋值
            if (!CollectionUtils.isEmpty(snMainFileVOS) || !CollectionUtils.isEmpty(lotVOS)) {
                for (DynamicObject entity : BillEntities) {
                    DynamicObjectCollection entries = entity.getDynamicObjectCollection("billentry");
                    for (DynamicObject entry : entries) {
                        //物料
                        Long itemId = (Long) entry.getDynamicObject("itemid").getPkValue();
                        String lotNumber = entry.getString("lotnumber");
                        Map<String, Long> lotNumberIdMap = itemIdAndLotMap.get(itemId);
                        if (!CollectionUtils.isEmpty(lotNumberIdMap)) {
                            //批号
                            Long lotId = lotNumberIdMap.get(lotNumber);
                            entry.set("lotnumberid_id", lotId);
                        }
                        Map<String, Long> snNumberIdMap = itemIdAndSNMap.get(itemId);
                        // Serial sub-entries are only rewritten for items that received saved
                        // serial records. Lines of other items keep their serialid as loaded.
                        if (!CollectionUtils.isEmpty(snNumberIdMap)) {
                            DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subentryentity");
                            for (DynamicObject subEntry : subEntries) {
                                //序列号
                                String snNumber = subEntry.getString("serialnumber");
                                Long snId = snNumberIdMap.get(snNumber);
                                subEntry.set("serialid_id", snId);
                            }
                        }
                    }
                }
            }
        }
        if (!CollectionUtils.isEmpty(RedBillEntities)) {
            // 批号
            LotHelper.saveLotByDynamicObjects(RedBillEntities, "ococic_channelinbill");
            // 序列号
            for (DynamicObject entity : RedBillEntities) {
                DynamicObjectCollection entryColl = entity.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : entryColl) {
                    DynamicObject item = entry.getDynamicObject("itemid");
                    if (null != item) {
                        // Only serial-enabled items have their serial sub-entries resolved. Lines
                        // with no item, or with serials disabled, are left as is.
                        if (item.getBoolean("enableserial")) {
                            DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subentryentity");
                            for (DynamicObject subEntry : subEntries) {
                                //序列号
                                String snNumber = subEntry.getString("serialnumber");
                                // One query runs per serial number. The id of the first record
                                // with that number is taken, so a record with that number must
                                // already exist.
                                DynamicObject[] sns = BusinessDataServiceHelper.load("ococic_snmainfile",
                                        "id",
                                        new QFilter[]{new QFilter("number", "=", snNumber)});
                                Long snId = (Long) sns[0].getPkValue();
                                subEntry.set("serialid_id", snId);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * @apiNote  正向入库还是反向入库
     */
    private boolean isOppositeDirection(String directionCode) {
        // Returns true only for exactly "1". Null and every other code return false.
        if ("1".equals(directionCode)) {
            return true;
        }
        return false;
    }
}
