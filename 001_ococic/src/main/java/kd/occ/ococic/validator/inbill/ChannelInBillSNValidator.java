/*
 * Checks the serial numbers listed under each inbound bill entry and reports every problem found
 * as an error against its bill. It first loads, in one query, the serial main file records for
 * every non-empty serial number across all bills in the batch. validate then walks each bill's
 * entries and checks serial counts against the entry's serial quantity, repeats, lot membership,
 * stock status by the bill's inway value, and whether the entry's item dimensions match the main
 * file record. Each matching main file id is written back into its sub-entry rows as serialid_id,
 * and a final pass flags numbers that occur more than once anywhere in the batch.
 */
package kd.occ.ococic.validator.inbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ococic.enums.SnStatusEnum;
import kd.occ.ococic.util.DateUtils;
import kd.occ.ococic.util.StringUtils;

/**
 * Keeps no state of its own between calls; every finding goes into the validateResult inherited
 * from AbstractValidator.
 */
public class ChannelInBillSNValidator  extends AbstractValidator {
    @Override
    public void validate() {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Loaded once for the whole batch so the per-serial checks below scan this array instead
        // of querying per row; records are matched to rows by serial number alone.
        DynamicObject[] snDynObjs = getSNMainFileDynObjs(dataEntities);
        //序列号
        String snNumber = "";
        String snStatus = "";
        String tipMsg = "";
        String inWay = "";
        String itemNumber = "";
        long itemId = 0;
        long auxptyId = 0;
        String lotNum = "";
        long projectId = 0;
        Date productDate = null;
        Date effectDate = null;
        int seq = 0;
        BigDecimal snQty;
        int snSize;
        // snList keeps every non-empty serial of every checked entry, repeats included, for the
        // batch-wide count at the end. snBillMap maps each serial to the last bill that listed it,
        // which is the bill the duplicate error is attached to. snNumberSet is reset per entry and
        // later reused for matched rows.
        List<String> snList = new ArrayList<>();
        Map<String, ExtendedDataEntity> snBillMap = new HashMap<>();
        DynamicObject alertbillDynObj = null;
        Set<String> snNumberSet = new HashSet<>();
        for (ExtendedDataEntity dataEntity : this.dataEntities)
        {
            DynamicObject billDynObj = dataEntity.getDataEntity();
            alertbillDynObj = billDynObj;
            //分录
            DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("billentry");
            if (entryColl == null || entryColl.size() <= 0) {
                continue;
            }
            // seq restarts for each bill and only advances for entries with a nonzero item id, so
            // the row number in messages skips entries that have no item.
            seq = 0;
            for(DynamicObject entryDynObj : entryColl) {
                //商品
                DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
                if(itemDynObj != null && itemDynObj.getLong("id") != 0){
                    Boolean enableserial =itemDynObj.getBoolean("enableserial");
                    // Forcing serialqty to 0 makes any serial rows left on an item without serial
                    // management fail the count check below: one serial row gives 0 against 1
                    // distinct number and raises errorcode_002.
                    if(!enableserial){
                        //如果商品 序列号管理未勾选，序列号数量置为0 防止出现脏数据
                        entryDynObj.set("serialqty",0L);
                    }
                    //序列号数量
                    snQty = entryDynObj.getBigDecimal("serialqty");
                    //序列号s
                    DynamicObjectCollection snEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
                    int snCount = 0;
                    // snCount counts non-empty numbers including repeats while the set keeps only
                    // distinct ones; comparing the two further down detects repeats inside this
                    // entry.
                    snNumberSet.clear();
                    if (snEntryColl != null && snEntryColl.size() > 0) {
                        for(DynamicObject snEntryDynObj : snEntryColl) {
                            snNumber = snEntryDynObj.getString("serialnumber");
                            if(StringUtils.isNotEmpty(snNumber)){
                                snList.add(snNumber);
                                snBillMap.put(snNumber, dataEntity);
                                snNumberSet.add(snNumber);
                                snCount++;
                            }
                        }
                    }
                    seq +=1;
                    itemNumber = itemDynObj.getString("number");
                    // Compared with the distinct count, so serialqty 2 with rows A and A gives 2
                    // against 1 and is reported here as well as by the repeat check below.
                    if(snQty.compareTo(BigDecimal.valueOf(snNumberSet.size())) != 0){
                        tipMsg = String.format("第%s行分录中商品编码为%s的序列号数量和序列号表记录条数不一致。",seq, itemNumber);
                        ValidationErrorInfo erroInfo = new ValidationErrorInfo("", billDynObj.getPkValue(),
                                dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_002",
                                "序列号检查", tipMsg, ErrorLevel.Error);
                        validateResult.addErrorInfo(erroInfo);
                    }
                    String lotNumber =  entryDynObj.getString("lotnumber");
                    // Applies only to inway "2" entries that carry a lot number; each distinct
                    // serial costs one query through isSnInLot, and each one not found under that
                    // lot gets its own error.
                    if(null != lotNumber &&  billDynObj.getString("inway").equals("2")){
                        for(String number: snNumberSet){
                            boolean belongsToLot = isSnInLot(number,lotNumber);
                            if(!belongsToLot){
                                tipMsg =String.format("第%s行分录中商品编码为%s的序列号%s不属于此批号，请检查。",seq, itemNumber, number);
                                ValidationErrorInfo erroInfo = new ValidationErrorInfo("", billDynObj.getPkValue(),
                                        dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_005",
                                        "序列号检查", tipMsg, ErrorLevel.Error);
                                validateResult.addErrorInfo(erroInfo);
                            }
                        }
                    }
                    //同商品序列号是否重复
                    if(snNumberSet.size() != snCount){
                        tipMsg = String.format("第%s行分录中商品编码为%s的序列号存在重复。",seq, itemNumber);
                        ValidationErrorInfo erroInfo = new ValidationErrorInfo("", billDynObj.getPkValue(),
                                dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_001",
                                "序列号检查", tipMsg, ErrorLevel.Error);
                        validateResult.addErrorInfo(erroInfo);
                        // Skipping the rest of the entry after a repeat means no status or
                        // dimension checks run and serialid_id stays unset for these rows.
                        continue;
                    }
                    //序列号的数量是否与序列号的个数相等
                    snSize = snEntryColl == null ? 0 :snEntryColl.size();
                    // snSize counts every row, blank numbers included, so serialqty 2 with rows A,
                    // B and one blank passes the distinct check above but fails here with 2
                    // against 3.
                    if(snQty.compareTo(BigDecimal.valueOf(snSize)) != 0){
                        tipMsg = String.format("第%s行分录中商品编码为%s的序列号数量和序列号表记录条数不一致。",seq, itemNumber);
                        ValidationErrorInfo erroInfo = new ValidationErrorInfo("", billDynObj.getPkValue(),
                                dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_002",
                                "序列号检查", tipMsg, ErrorLevel.Error);
                        validateResult.addErrorInfo(erroInfo);
                        continue;
                    }
                    // A zero quantity that gets this far means the entry has no serial rows at
                    // all, because the row count check above has just passed.
                    if(snQty.compareTo(BigDecimal.ZERO) > 0){
                        inWay = billDynObj.getString("inway");
                        // 检查序列号主档是否存在
                        if ("2".equals(inWay)) {
                            // For inway "2" every row's number must match a loaded main file
                            // record; the inner loop scans the whole array without stopping at the
                            // first match.
                            for (DynamicObject eachSubEntry : snEntryColl) {
                                String eachNumber = eachSubEntry.getString("serialnumber");
                                boolean flag = false;
                                for (DynamicObject snDynObj : snDynObjs) {
                                    if (eachNumber.equals(snDynObj.getString("number"))) {
                                        flag = true;
                                    }
                                }
                                if(!flag){
                                    tipMsg = String.format("第%s行分录中商品编码为%s的序列号不在库，请检查",seq, eachNumber);
                                    ValidationErrorInfo erroInfo = new ValidationErrorInfo("", billDynObj.getPkValue(),
                                            dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_002",
                                            "序列号检查", tipMsg, ErrorLevel.Error);
                                    validateResult.addErrorInfo(erroInfo);
                                }
                            }
                        }


                        // Only loaded records whose number appears in this entry are visited, so a
                        // number with no main file record never reaches the status checks or gets
                        // a serialid_id here.
                        for (DynamicObject snDynObj : snDynObjs) {
                            if (snEntryColl.stream().noneMatch(snEntry -> snDynObj.getString("number").equals(snEntry.getString("serialnumber")))) {
                                continue;
                            }
                            // Status rules: for inway "1" the serial must not be in stock and must
                            // be on the way or out of channel stock; for inway "2" it must be in
                            // stock. Each failure moves to the next record, so a failed serial
                            // gets neither serialid_id nor a dimension check.
                            snStatus = snDynObj.getString("snstatus");
                            snNumber = snDynObj.getString("number");
                            String billstatus = billDynObj.getString("billstatus");
                            // Bills with billstatus "C" skip the status checks and also the
                            // write-back of serialid_id for every record.
                            if (billstatus.equals("C")) {
                                continue;
                            }
                            //检查序列号状态
                            if ("1".equals(inWay) && SnStatusEnum.INSTOCK.getValue().equals(snStatus)) {
                                tipMsg = String.format("第%s行分录中商品编码为%s的序列号%s已在库。", seq, itemNumber, snNumber);
                                ValidationErrorInfo erroInfo = new ValidationErrorInfo("", billDynObj.getPkValue(),
                                        dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_004",
                                        "序列号检查", tipMsg, ErrorLevel.Error);
                                validateResult.addErrorInfo(erroInfo);
                                continue;
                            } else if ("1".equals(inWay) && !SnStatusEnum.ONWAY.getValue().equals(snStatus) && !SnStatusEnum.CHANNELOUTSTOCK.getValue().equals(snStatus)) {
                                tipMsg = String.format("第%s行分录中商品编码为%s的序列号%s不为在途或渠道出库状态，请检查。", seq, itemNumber, snNumber);
                                ValidationErrorInfo erroInfo = new ValidationErrorInfo("", billDynObj.getPkValue(),
                                        dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_004",
                                        "序列号检查", tipMsg, ErrorLevel.Error);
                                validateResult.addErrorInfo(erroInfo);
                                continue;
                            } else if ("2".equals(inWay) && !SnStatusEnum.INSTOCK.getValue().equals(snStatus)) {
                                tipMsg = String.format("第%s行分录中商品编码为%s的序列号%s不在库。", seq, itemNumber, snNumber);
                                ValidationErrorInfo erroInfo = new ValidationErrorInfo("", billDynObj.getPkValue(),
                                        dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_005",
                                        "序列号检查", tipMsg, ErrorLevel.Error);
                                validateResult.addErrorInfo(erroInfo);
                                continue;
                            }
                            //记录序列号主档id
                            snNumberSet.clear();
                            for (DynamicObject snEntryDynObj : snEntryColl) {
                                if (snNumber.equals(snEntryDynObj.getString("serialnumber"))) {
                                    snEntryDynObj.set("serialid_id", snDynObj.getLong("id"));
                                    snNumberSet.add(snEntryDynObj.getString("serialnumber"));
                                }
                            }
                            if (snNumberSet.size() > 0) {
                                //校验分录中的商品、辅助属性、批号、项目号、生产日期、有效日期与序列号主档是否一致
                                //单据商品维度
                                itemId = entryDynObj.getLong("itemid_id");
                                auxptyId = entryDynObj.getLong("auxptyid_id");
                                lotNum = entryDynObj.getString("lotnumber");
                                projectId = entryDynObj.getLong("projectid_id");
                                // Both keys are joined with "_" from the same six parts in the
                                // same order, and dates go through the same formatting (true for
                                // the production date, false for the expiry date), so the keys are
                                // equal only when all six parts agree.
                                productDate = DateUtils.getDataFormat(entryDynObj.getDate("producedate"), true);
                                effectDate = DateUtils.getDataFormat(entryDynObj.getDate("expirydate"), false);
                                String billEntryKey = StringUtils.join("_", itemId, auxptyId, lotNum,
                                        projectId, productDate, effectDate);
                                //序列号主档维度
                                String snKey = StringUtils.join("_", snDynObj.getLong("itemid_id"), snDynObj.getLong("auxptyid_id"),
                                        snDynObj.getString("lotnum"), snDynObj.getLong("projectid_id"),
                                        DateUtils.getDataFormat(snDynObj.getDate("productdate"), true),
                                        DateUtils.getDataFormat(snDynObj.getDate("effectivedate"), false));

                                // A difference in any single part, such as the lot number alone,
                                // fails the whole comparison; the message names the serial but not
                                // which part differed.
                                if (!billEntryKey.equals(snKey)) {
                                    tipMsg = "第%s行分录中商品编码为%s的序列号%s与商品、辅助属性、批号、项目号、生产日期、有效日期至不一致。";
                                    tipMsg = String.format(tipMsg, seq, itemNumber, snNumber);
                                    ValidationErrorInfo erroInfo = new ValidationErrorInfo("", billDynObj.getPkValue(),
                                            dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_003",
                                            "序列号检查", tipMsg, ErrorLevel.Error);
                                    validateResult.addErrorInfo(erroInfo);
                                }
                            }
                        }
                    }
                }
            }
        }
        //单据的重复序列号校验
        Map<String, Long> result =
                snList.stream().collect( Collectors.groupingBy(Function.identity(), Collectors.counting()));
        // Counts each serial across all bills in the batch: A listed once in each of two bills
        // gives 2 and one error, attached to the bill snBillMap holds for A. Repeats inside one
        // entry are counted here too, so they are reported a second time.
        for (Iterator<Map.Entry<String, Long>> entries = result.entrySet().iterator(); entries.hasNext();)
        {
            Map.Entry<String, Long> entry = entries.next();
            if ((entry.getValue().compareTo(1L) > 0) &&
                    (alertbillDynObj != null)) {
                tipMsg = String.format("分录中序列号%s, 出现%s次，请检查。", entry.getKey(), entry.getValue());
                ExtendedDataEntity snBill = snBillMap.get(entry.getKey());
                ValidationErrorInfo erroInfo = new ValidationErrorInfo("", snBill.getDataEntity().getPkValue(),
                        snBill.getDataEntityIndex(), snBill.getRowIndex(), "errorcode_004",
                        "序列号检查", tipMsg, ErrorLevel.Error);
                this.validateResult.addErrorInfo(erroInfo);
            }
        }
    }

    /**
     * Returns true when at least one serial main file record has both this number and this lot
     * number; each call issues its own query.
     */
    private boolean isSnInLot(String serialnumber,String lotNum)
    {
        boolean status = false;
        QFilter snfilter = new QFilter("number", "=", serialnumber);
        QFilter lotnumfilter = new QFilter("lotnum", "=",lotNum);
        DynamicObject[] result = BusinessDataServiceHelper.load("ococic_snmainfile", "id", new QFilter[] { lotnumfilter, snfilter });
        if ((null != result) && (result.length > 0)) {
            status = true;
        }
        return status;
    }

    /**
     * Gathers the distinct non-empty serial numbers of all entries with a nonzero item id across
     * every bill, and loads the main file records with the fields the checks in validate read.
     */
    private DynamicObject[] getSNMainFileDynObjs(ExtendedDataEntity[] billDataEntities){
        String snNumber = "";
        Set<String> billSNSet = new HashSet<>();
        for(ExtendedDataEntity dataEntity : billDataEntities)
        {
            DynamicObject billDynObj = dataEntity.getDataEntity();
            //分录
            DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("billentry");
            if (entryColl == null || entryColl.size() <= 0) {
                continue;
            }
            for(DynamicObject entryDynObj : entryColl) {
                //商品
                DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
                if(itemDynObj != null && itemDynObj.getLong("id") != 0){
                    //序列号s
                    DynamicObjectCollection snEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
                    for(DynamicObject snEntryDynObj : snEntryColl) {
                        snNumber = snEntryDynObj.getString("serialnumber");
                        if(StringUtils.isNotEmpty(snNumber)){
                            billSNSet.add(snNumber);
                        }
                    }
                }
            }
        }
        // The filter has no item condition, so any main file record carrying a listed number is
        // returned.
        QFilter filter = new QFilter("number", "in", billSNSet.toArray());
        return BusinessDataServiceHelper.load("ococic_snmainfile",
                String.join(",","id","number","snstatus","lotid","lotnum",
                        "itemid","auxptyid","auxptyid","projectid",
                        "productdate","effectivedate"), new QFilter[]{filter});
    }

}
