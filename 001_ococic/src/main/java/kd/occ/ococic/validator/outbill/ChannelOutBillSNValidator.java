/*
 * Checks the serial numbers entered on channel out-bill entries against the serial master file
 * (ococic_snmainfile) and records a validation error for each problem it finds. validate first
 * flags serials repeated within a bill. It then loads every entered serial in one query, grouped
 * by an item, auxiliary property, lot, project and date key. Finally it walks each bill entry,
 * querying the master file once per serial to compare item data, stock status and stock location
 * and ownership fields. The "outdirection" value selects the rules: "1" needs serials that exist
 * in the master file and are in stock, and "2" rejects serials already in stock. The grouped map
 * is read by the later per-entry status check, so its key and the entry key must be built the same
 * way.
 */
package kd.occ.ococic.validator.outbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ococic.enums.SnStatusEnum;
import kd.occ.ococic.util.DateUtils;
import kd.occ.ococic.util.StringUtils;

/**
 * Declares no fields; all working state is local to validate, and errors go to the inherited
 * validateResult.
 */
public class ChannelOutBillSNValidator extends AbstractValidator {

    @Override
    public void validate() {
        // dataEntities is inherited from AbstractValidator; a null or empty batch raises no errors
        // and runs no queries.
        ExtendedDataEntity[] billDataEntities = dataEntities;
        if (billDataEntities == null || billDataEntities.length == 0) {
            return;
        }

        // 检查序列号录入是否重复
        checkSNNumberDuplication(billDataEntities);

        // One batch query covering all bills, run before the loop; its map is read only for
        // entries whose quantity equals their distinct serial count.
        Map<String, List<DynamicObject>> snDynObjMap = getSNDynObjMap(billDataEntities);

        // 序列号主档
        DynamicObject[] snDynObjs = null;
        // Working variables are declared once and reused across bills and entries; seq, subSeq,
        // snCount and snNumberSet are reset at the matching loop level before use.
        DynamicObject snDynObj = null;
        String snNumber = "";
        String snStatus = "";
        String key = "";
        // 商品信息
        long itemId = 0L;
        long auxptyId = 0L;
        String lotNum = "";
        long projectId = 0L;
        Date productDate = null;
        Date effectDate = null;

        String outWay = "";
        BigDecimal snQty = null;
        String tipMsg = "";
        int seq = 0;
        int subSeq = 0;
        String itemNumber = "";
        int snCount = 0;
        List<DynamicObject> snDynObjList = null;
        // Holds the distinct non-empty serials counted for the current entry; it is cleared for
        // each entry.
        Set<String> snNumberSet = new HashSet<>();

        for (ExtendedDataEntity dataEntity : billDataEntities) {
            DynamicObject billDynObj = dataEntity.getDataEntity();
            // Bills whose billstatus is "C" skip every check in this loop, though
            // checkSNNumberDuplication and getSNDynObjMap still read them.
            if ("C".equalsIgnoreCase(billDynObj.getString("billstatus"))) {
                continue;
            }
            DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("billentry");
            if (CollectionUtils.isEmpty(entryColl)) {
                continue;
            }
            // 取出发方向
            seq = 0;
            // seq was reset just above for each bill and advances only for entries that carry an
            // item, so row numbers in messages count item entries, not all entries.
            outWay = billDynObj.getString("outdirection");
            for (DynamicObject entryDynObj : entryColl) {
                DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
                // Entries without an item, or with an item id of 0, are skipped entirely and do
                // not advance seq.
                if (null == itemDynObj || (itemDynObj.getLong("id")) == 0L) {
                    continue;
                }
                // 商品、辅助属性、批次、项目、生产日期、效期
                itemId = entryDynObj.getLong("itemid_id");
                auxptyId = entryDynObj.getLong("auxptyid_id");
                lotNum = entryDynObj.getString("lotnumber");
                projectId = entryDynObj.getLong("projectid_id");
                // getDataFormat gets true for the production date and false for the expiry date;
                // getSNDynObjMap and snKey below use the same flags, so equal dates give equal
                // keys.
                productDate = DateUtils.getDataFormat(entryDynObj.getDate("productdate"),true);
                effectDate = DateUtils.getDataFormat(entryDynObj.getDate("expiredate"),false);
                // Joins item, auxiliary property, lot number, project and the two dates with "_";
                // it is compared with snKey and used to look up snDynObjMap, so all three must
                // keep the same fields in the same order.
                key = StringUtils.join("_", itemId, auxptyId, lotNum, projectId, productDate, effectDate);
                snQty = entryDynObj.getBigDecimal("snquantity");
                // 子分录校验
                DynamicObjectCollection snEntryColl = entryDynObj.getDynamicObjectCollection("chnloutbill_sn");
                // snCount counts every counted serial including repeats, while snNumberSet keeps
                // distinct ones; comparing the two detects repeats.
                snCount = 0;
                snNumberSet.clear();
                subSeq = 0;
                // subSeq advances for every sub-entry, including those with an empty serial, which
                // no check here inspects.
                for (DynamicObject snEntryDynObj : snEntryColl) {
                    snNumber = snEntryDynObj.getString("serialnumber");
                    if (StringUtils.isNotEmpty(snNumber)) {
                        // One master-file query per non-empty serial; only the first returned
                        // record is used below.
                        snDynObjs = BusinessDataServiceHelper.load("ococic_snmainfile",
                                String.join(",", "id", "number", "snstatus", "lotid", "lotnum",
                                        "itemid", "auxptyid", "auxptyid", "projectid", "productdate", "effectivedate",
                                        "channelstockid", "channellocationid", "channelstockstatusid",
                                        "channelstocktypeid", "ownertype", "ownerid", "keepertype", "keeperid"),
                                new QFilter[] {new QFilter("number", "=", snNumber)});
                        // 在销售渠道序列号主档中找不到序列号
                        if (snDynObjs.length == 0 && "1".equals(outWay)) {
                            // For direction "1" a missing serial raises errorcode_001 but is still
                            // counted and added to the set, so it does not also break the quantity
                            // match.
                            tipMsg = String.format("第%s行分录商品的序列号子分录，第%s行不存在。", seq + 1, subSeq + 1);
                            // 获取错误信息对象
                            ValidationErrorInfo erroInfo = new ValidationErrorInfo("", billDynObj.getPkValue(),
                                dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_001", "序列号检查",
                                tipMsg,ErrorLevel.Error);
                            validateResult.addErrorInfo(erroInfo);
                            snNumberSet.add(snNumber);
                            snCount++;
                        }
                        // 序列号与商品或者辅助属性不一致
                        if (snDynObjs.length > 0 && "1".equals(outWay)) {
                            // For direction "1" the master record's key is built like key; any
                            // differing field, such as another lot number, raises errorcode_002.
                            snDynObj = snDynObjs[0];
                            String snKey = StringUtils.join("_", snDynObj.getLong("itemid_id"),
                                snDynObj.getLong("auxptyid_id"),snDynObj.getString("lotnum"),
                                snDynObj.getLong("projectid_id"), DateUtils.getDataFormat(snDynObj.getDate("productdate"),true),
                                DateUtils.getDataFormat(snDynObj.getDate("effectivedate"),false));
                            if (!key.equals(snKey)) {
                                tipMsg = String.format("第%s行，序列号与商品或辅助属性不一致，请检查。", subSeq + 1);
                                // 获取错误信息对象
                                ValidationErrorInfo erroInfo = new ValidationErrorInfo("", billDynObj.getPkValue(),
                                    dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_002", "序列号检查",
                                    tipMsg,ErrorLevel.Error);
                                validateResult.addErrorInfo(erroInfo);
                            }
                            snNumberSet.add(snNumber);
                            snCount++;
                        } else if (snDynObjs.length > 0 && "2".equals(outWay)) {
                            // 序列号重复入库
                            snDynObj = snDynObjs[0];
                            // For direction "2" a serial whose master status equals the INSTOCK
                            // value is rejected, since it cannot be received again.
                            if (SnStatusEnum.INSTOCK.getValue().equals(snDynObj.getString("snstatus"))) {
                                tipMsg = String.format("第%s行，序列号%s状态为“在库”，不允许重复入库，请检查。",
                                    subSeq + 1,snDynObj.getString("number"));
                                // 获取错误信息对象
                                ValidationErrorInfo erroInfo = new ValidationErrorInfo("", billDynObj.getPkValue(),
                                    dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_003", "序列号检查",
                                    tipMsg,ErrorLevel.Error);
                                validateResult.addErrorInfo(erroInfo);
                            }
                            snNumberSet.add(snNumber);
                            snCount++;
                        } else if (snDynObjs.length == 0 && "2".equals(outWay)) {
                            // Serials absent from the master file are accepted for direction "2"
                            // and only counted. For a direction other than "1" or "2" no branch
                            // counts serials, so a positive snquantity fails the quantity check.
                            snNumberSet.add(snNumber);
                            snCount++;
                        }
                        // 序列号与分录信息不一致，如仓库、仓位、库存状态、库存类型、货主、保管者等
                        if (snDynObjs.length > 0) {
                            // Runs for any direction whenever the serial exists; ids are compared
                            // as longs, and owner and keeper types as strings.
                            snDynObj = snDynObjs[0];
                            // String.join builds property names such as "stockid_id", the id of
                            // the referenced record.
                            if (entryDynObj.getLong(String.join("_", "stockid", "id"))
                                    != snDynObj.getLong(String.join("_", "channelstockid", "id"))
                                    || entryDynObj.getLong(String.join("_", "stockaddrid", "id"))
                                    != snDynObj.getLong(String.join("_", "channellocationid", "id"))
                                    || entryDynObj.getLong(String.join("_", "stockstatusid", "id"))
                                    != snDynObj.getLong(String.join("_", "channelstockstatusid", "id"))
                                    || entryDynObj.getLong(String.join("_", "stocktypeid", "id"))
                                    != snDynObj.getLong(String.join("_", "channelstocktypeid", "id"))
                                    || !snDynObj.getString("ownertype").equals(entryDynObj.getString("ownertype"))
                                    || entryDynObj.getLong(String.join("_", "ownerid", "id"))
                                    != snDynObj.getLong(String.join("_", "ownerid", "id"))
                                    || !snDynObj.getString("keepertype").equals(entryDynObj.getString("keepertype"))
                                    || entryDynObj.getLong(String.join("_", "keeperid", "id"))
                                    != snDynObj.getLong(String.join("_", "keeperid", "id"))) {
                                // One message covers all eight fields, so it does not say which of
                                // them differed.
                                tipMsg = String.format("第%s行，序列号%s中的仓库、仓位、库存状态、库存类型、货主类型、货主、保管者类型、保管者与分录行录入数据不一致，请检查。",
                                    subSeq + 1, snDynObj.getString("number"));
                                // 获取错误信息对象
                                ValidationErrorInfo erroInfo = new ValidationErrorInfo("", billDynObj.getPkValue(),
                                    dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errordatacode_003", "序列号检查",
                                    tipMsg, ErrorLevel.Error);
                                validateResult.addErrorInfo(erroInfo);
                            }
                        }
                    }
                    subSeq++;
                }
                // seq advances before the entry-level messages, so they print seq directly, while
                // the sub-entry messages above used seq + 1 for the same row.
                seq++;
                itemNumber = itemDynObj.getString("number");
                // 序列号数量与序列号记录条数校验
                if (snQty.compareTo(BigDecimal.valueOf(snNumberSet.size())) != 0) {
                    // Example: snquantity 3 with serials A and B gives a set size of 2, so
                    // errorcode_002 is raised for the entry.
                    tipMsg = String.format("第%s行分录中商品编码为%s的序列号数量与和序列号表记录条数不一致。", seq, itemNumber);
                    // 获取错误信息对象
                    ValidationErrorInfo erroInfo = new ValidationErrorInfo("", billDynObj.getPkValue(),
                        dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_002", "序列号检查", tipMsg,
                        ErrorLevel.Error);
                    validateResult.addErrorInfo(erroInfo);
                }

                // 序列号重复校验
                if (snNumberSet.size() < snCount) {
                    // Serials A, A and B give snCount 3 but a set size of 2, so this fires; with
                    // snquantity 3 the quantity check above fires too.
                    tipMsg = String.format("第%s行分录中商品编码为%s的序列号存在重复。", seq, itemNumber);
                    // 获取错误信息对象
                    ValidationErrorInfo erroInfo = new ValidationErrorInfo("", billDynObj.getPkValue(),
                        dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_004", "序列号检查", tipMsg,
                        ErrorLevel.Error);
                    validateResult.addErrorInfo(erroInfo);
                }

                // 序列号数量
                if (snQty.compareTo(BigDecimal.ZERO) <= 0 || snQty.compareTo(BigDecimal.valueOf(snNumberSet.size())) != 0) {
                    // The status checks below run only when the quantity is positive and equals
                    // the distinct serial count.
                    continue;
                }
                // 不存在有效序列号
                if (CollectionUtils.isEmpty(snDynObjMap) && "1".equals(outWay)) {
                    // The map is empty only when none of the serials in the whole batch was found,
                    // not just those of this entry.
                    tipMsg = "第%s行分录中商品编码为%s的序列号不存在。";
                    tipMsg = String.format(tipMsg, seq, itemNumber);
                    // 获取错误信息对象
                    ValidationErrorInfo erroInfo = new ValidationErrorInfo("", billDynObj.getPkValue(),
                        dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_005", "序列号检查", tipMsg,
                        ErrorLevel.Error);
                    validateResult.addErrorInfo(erroInfo);
                }

                // 是否唯一确定
                if (CollectionUtils.isEmpty(snDynObjMap)) {
                    continue;
                }
                // The group holds every batch-loaded record with the same item, property, lot,
                // project and dates, so it can include serials entered on other entries or bills,
                // and each one is status-checked here.
                snDynObjList = snDynObjMap.get(key);
                if (snDynObjList == null) {
                    // No record matches this entry's key; for direction "1" such mismatches were
                    // already reported as errorcode_002.
                    continue;
                }
                for (DynamicObject dynObj : snDynObjList) {
                    snStatus = dynObj.getString("snstatus");
                    snNumber = dynObj.getString("number");
                    // 商品对应的序列号不在库中
                    if ("1".equals(outWay) && !SnStatusEnum.INSTOCK.getValue().equals(snStatus)) {
                        tipMsg = String.format("第%s行分录中商品编码为%s的序列号%s不在库。", seq, itemNumber, snNumber);
                        // 获取错误信息对象
                        ValidationErrorInfo erroInfo = new ValidationErrorInfo("", billDynObj.getPkValue(),
                            dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_006", "序列号检查", tipMsg,
                            ErrorLevel.Error);
                        validateResult.addErrorInfo(erroInfo);
                    }
                    if ("2".equals(outWay) && SnStatusEnum.INSTOCK.getValue().equals(snStatus)) {
                        tipMsg = String.format("第%s行分录中商品编码为%s的序列号%s已在库。", seq, itemNumber, snNumber);
                        // 获取错误信息对象
                        ValidationErrorInfo erroInfo = new ValidationErrorInfo("", billDynObj.getPkValue(),
                            dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_007", "序列号检查", tipMsg,
                            ErrorLevel.Error);
                        validateResult.addErrorInfo(erroInfo);
                    }
                }
            }
        }
    }

    /**
     * 检查序列号录入是否重复
     * @param billDataEntities  单据实体
     */
    private void checkSNNumberDuplication(ExtendedDataEntity[] billDataEntities) {
        // One set per bill, cleared for each bill, so a serial repeated across entries of one bill
        // is flagged, but the same serial on two bills is not.
        Set<String> snNumberSet = new HashSet<>();
        for (ExtendedDataEntity billDataEntity : billDataEntities) {
            DynamicObjectCollection entries = billDataEntity.getDataEntity().getDynamicObjectCollection("billentry");
            snNumberSet.clear();
            // i counts every entry, including skipped ones, so the message row is the entry's
            // 1-based position in the bill.
            int i = 0;
            for (DynamicObject entry : entries) {
                i++;
                DynamicObject item = entry.getDynamicObject("itemid");
                // Only items with enableserial set are checked; entries without an item are
                // skipped.
                if (null == item || !item.getBoolean("enableserial")) {
                    continue;
                }
                DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("chnloutbill_sn");
                for (DynamicObject subEntry : subEntries) {
                    String snNumber = subEntry.getString("serialnumber");
                    // The first occurrence passes and each later one raises errorcode_008 for its
                    // own entry; serial A on entry 1 and twice on entry 3 gives two errors, both
                    // for row 3.
                    if (StringUtils.isNotEmpty(snNumber) && snNumberSet.contains(snNumber)) {
                        String tipMsg = String.format("第%s行分录中商品的序列号%s重复。", i, snNumber);
                        // 获取错误信息对象
                        ValidationErrorInfo erroInfo = new ValidationErrorInfo("",
                            billDataEntity.getDataEntity().getPkValue(), billDataEntity.getDataEntityIndex(),
                            billDataEntity.getRowIndex(), "errorcode_008", "序列号检查", tipMsg, ErrorLevel.Error);
                        validateResult.addErrorInfo(erroInfo);
                    }
                    // Empty serials are added as well, but the isNotEmpty test keeps them from
                    // ever raising an error.
                    snNumberSet.add(snNumber);
                }
            }
        }
    }

    /**
     * 获取按唯一确定条件分组的序列号字典形式数据
     * @param billDataEntities 单据实体
     * @return 按唯一确定条件分组的序列号字典形式数据
     */
    private Map<String, List<DynamicObject>> getSNDynObjMap(ExtendedDataEntity[] billDataEntities) {
        // 序列号主档
        DynamicObject[] snDynObjs = null;
        String snNumber = "";

        // 待检查序列号集合
        Set<String> billSNSet = new HashSet<>();

        // Collects distinct non-empty serials from all bills, including bills with billstatus "C"
        // and items without enableserial; entries without an item or with item id 0 are skipped.
        for (ExtendedDataEntity dataEntity : billDataEntities) {
            DynamicObject billDynObj = dataEntity.getDataEntity();
            DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("billentry");
            if (null == entryColl || entryColl.size() <= 0) {
                continue;
            }
            for (DynamicObject entryDynObj : entryColl) {
                DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
                if (null == itemDynObj || (itemDynObj.getLong("id")) == 0L) {
                    continue;
                }
                // 子分录校验
                DynamicObjectCollection snEntryColl = entryDynObj.getDynamicObjectCollection("chnloutbill_sn");
                for (DynamicObject snEntryDynObj : snEntryColl) {
                    snNumber = snEntryDynObj.getString("serialnumber");
                    if (StringUtils.isNotEmpty(snNumber)) {
                        billSNSet.add(snNumber);
                    }
                }
            }
        }

        // 查询序列号主档所有序列号对应信息
        QFilter filter = new QFilter("number", "in", billSNSet.toArray());
        // A single "in" query over the collected serials; it loads no stock or ownership fields,
        // which validate reads only from its per-serial queries.
        snDynObjs = BusinessDataServiceHelper.load("ococic_snmainfile",
            String.join(",", "id", "number", "snstatus", "lotid", "lotnum", "itemid",
                "auxptyid", "auxptyid", "projectid", "productdate", "effectivedate"),
            new QFilter[] {filter});
        List<DynamicObject> snDynObjList = new ArrayList<DynamicObject>();
        // Copies the loaded array into a list for streaming; a null or empty result yields an
        // empty map. The grouping key below uses the same fields, order and date flags as key in
        // validate, and changing one without the other makes lookups miss.
        if (null != snDynObjs && snDynObjs.length > 0) {
            for (DynamicObject snDynObj : snDynObjs) {
                snDynObjList.add(snDynObj);
            }
        }
        // 根据商品、辅助属性、批次、项目、生产日期、效期字段分组，获取按商品唯一标识分组后的子分录字典型数据
        return snDynObjList.stream().collect(Collectors.groupingBy(snDynObj ->
                            StringUtils.join("_",
                                    snDynObj.getLong("itemid_id"),
                                    snDynObj.getLong("auxptyid_id"),
                                    snDynObj.getString("lotnum"),
                                    snDynObj.getLong("projectid_id"),
                                    DateUtils.getDataFormat(snDynObj.getDate("productdate"),true),
                                    DateUtils.getDataFormat(snDynObj.getDate("effectivedate"),false)
                            )
            )
        );
    }
}
