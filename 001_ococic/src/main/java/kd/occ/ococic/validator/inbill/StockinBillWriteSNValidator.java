/*
 * Matches the serial numbers on each stock-in bill row's serial sub-entries against serial master
 * records (ococic_snmainfile) and writes the matching master's id into serialid_id; no validation
 * errors are raised. getSNMainFileDynObjs first gathers every serial number across all bills and
 * loads those masters in one query, and validate then walks bills and rows against that array. A
 * row is written back only if its serial quantity equals both its distinct and its total count of
 * sub-entries, has no duplicates, and each master's status fits the bill's inway. When inway is
 * "2", each serial must also have a master carrying the row's lot number, checked by isSnInLot. A
 * missing serial/lot pairing, or a master whose item, auxiliary property, lot, project and dates
 * differ from the row, ends validate with return, so later rows and bills are not processed.
 */
package kd.occ.ococic.validator.inbill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ococic.enums.SnStatusEnum;
import kd.occ.ococic.util.DateUtils;
import kd.occ.ococic.util.StringUtils;

public class StockinBillWriteSNValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Masters are loaded once for the whole batch so the per-row loops need no further queries
        // except isSnInLot.
        if(dataEntities!=null && dataEntities.length!=0 ){
            //查出单据中所有sn对应的序列号主档（ococic_snmainfile）数据
            DynamicObject[] snDynObjs = this.getSNMainFileDynObjs(dataEntities);
            // These working variables are shared across all rows; snNumberSet is cleared for each
            // row and cleared again for each matched master below.
            DynamicObjectCollection snEntryColl = null;
            DynamicObject billDynObj = null;
            DynamicObjectCollection entryColl = null;
            DynamicObject entryDynObj = null;
            DynamicObject itemDynObj = null;
            BigDecimal snQty = null;
            int seq = 0;
            String snNumber = "";
            int snCount = 0;
            String inWay ="";
            String itemNumber = "";
            Set<String> snNumberSet = new HashSet<>();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                billDynObj = dataEntity.getDataEntity();
                //单据分录
                entryColl = billDynObj.getDynamicObjectCollection("billentry");
                if(entryColl == null || entryColl.size()<=0){
                    continue;
                }
                for(int j=0;j<entryColl.size();j++){
                    entryDynObj = entryColl.get(j);
                    itemDynObj = entryDynObj.getDynamicObject("itemid");
                    // Same skip rule as in getSNMainFileDynObjs, so every row examined here had
                    // its serial numbers included in the loaded masters.
                    if(itemDynObj == null || itemDynObj.getLong("id") == 0){
                        continue;
                    }
                    //单据分录行的序列号数量
                    snQty = entryDynObj.getBigDecimal("serialqty");
                    //单据分录行的序列号子单据体集合
                    snEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
                    // snNumberSet keeps distinct non-empty serial numbers while snCount counts
                    // every non-empty one. Example: sub-entries "A", "A", "B", "" give set size 2,
                    // snCount 3 and a collection size of 4.
                    snCount =0;
                    snNumberSet.clear();
                    if(snEntryColl!=null){
                        for(DynamicObject snEntryDynObj :snEntryColl){
                            snNumber = snEntryDynObj.getString("serialnumber");
                            if(StringUtils.isNotEmpty(snNumber)){
                                snNumberSet.add(snNumber);
                                snCount ++;
                            }
                        }
                    }
                    seq++;
                    itemNumber = itemDynObj.getString("number");
                    //校验分录行的序列号数量是否等于子单据体中不重复的序列号数量
                    if(snQty.compareTo( BigDecimal.valueOf(snNumberSet.size()))!=0){
                        continue;
                    }
                    //校验sn序列号对应的批号（sn号+批号）是否有主文件
                    String lotNumber = entryDynObj.getString("lotnumber");
                    // Only for inway "2" with a lot number on the row; the first serial with no
                    // master under that lot number ends the whole validation through return.
                    if (lotNumber!=null && billDynObj.getString("inway").equals("2")) {
                        for(String serialnumber: snNumberSet){
                            boolean snOnlyLotNumStatus = this.isSnInLot(serialnumber,lotNumber);
                            if(!snOnlyLotNumStatus){
                                return;
                            }
                        }
                    }
                    //校验子单据体中序列号唯一性
                    if(snNumberSet.size() !=  snCount) {
                        continue;
                    }
                    //校验分录行的序列号子单据体集合是否等于分录行的序列号数量
                    int snSize = snEntryColl == null ? 0: snEntryColl.size();
                    if(snQty.compareTo(BigDecimal.valueOf(snSize))!=0){
                        continue;
                    }
                    //序列号主档（ococic_snmainfile）与单据中序列号相同时，校验物料、辅助属性、批号、项目、生产日期、有效期至是否与单据分录一致，并回写序列号id
                    if(snQty.compareTo(BigDecimal.ZERO)>0){
                        inWay = billDynObj.getString("inway");
                        for(DynamicObject snDynObj :snDynObjs){
                            // All loaded masters are scanned for every row, and only those whose
                            // number appears on this row are handled.
                            if(snEntryColl.stream().noneMatch(snEntry -> snDynObj.getString("number").equals(snEntry.getString("serialnumber")))){
                                continue;
                            }
                            String snStatus = snDynObj.getString("snstatus");
                            snNumber = snDynObj.getString("number");
                            //入库方式为1时序列号状态不能为在库；入库方式为2时序列号状态必须为在库
                            if( "1".equals(inWay) && SnStatusEnum.INSTOCK.getValue().equals(snStatus)){
                                    continue;
                            }
                            if( "2".equals(inWay) && !SnStatusEnum.INSTOCK.getValue().equals(snStatus)){
                                continue;
                            }
                            // The set is reused to record which sub-entries received this master's
                            // id; the match is by serial number string.
                            snNumberSet.clear();
                            for(DynamicObject snEntryDynObj :snEntryColl){
                                if(snNumber.equals(snEntryDynObj.getString("serialnumber"))){
                                    snEntryDynObj.set("serialid_id",snDynObj.getLong("id"));
                                    snNumberSet.add(snEntryDynObj.getString("serialnumber"));
                                }
                            }
                            if(snNumberSet.size() >0 ){
                                 {
                                    long itemId = entryDynObj.getLong("itemid_id");
                                    long auxptyId = entryDynObj.getLong("auxptyid_id");
                                    String lotNum = entryDynObj.getString("lotnumber");
                                    long projectId = entryDynObj.getLong("projectid_id");
                                    Date productDate = DateUtils.getDataFormat(entryDynObj.getDate("producedate"),true);
                                    Date effectDate = DateUtils.getDataFormat(entryDynObj.getDate("expirydate"),false);
                                    // Row and master keys join the same six values in the same
                                    // order, with both dates normalized by DateUtils.getDataFormat
                                    // using the same flag per date, so equal data gives equal
                                    // strings.
                                    String billEntryKey = StringUtils.join("_",itemId,auxptyId,lotNum,projectId,productDate,effectDate);

                                    String snKey = StringUtils.join("_",
                                        snDynObj.getLong("itemid_id"),
                                        snDynObj.getLong("auxptyid_id"),
                                        snDynObj.getString("lotnum"),
                                        snDynObj.getLong("projectid_id"),
                                        DateUtils.getDataFormat(snDynObj.getDate("productdate"),true),
                                        DateUtils.getDataFormat(snDynObj.getDate("effectivedate"),false)
                                    );
                                    // The id has already been written to the sub-entries before
                                    // this comparison, and a mismatch stops all remaining
                                    // processing.
                                    if(!billEntryKey.equals(snKey)){
                                        return;
                                    }
                                }

                            }
                        }
                    }
                }

            }
        }

    }

    //sn号与批号查询
    private boolean isSnInLot(String serialnumber, String lotNum) {
        // A match needs both the serial number and the lot number on the same master record.
        Boolean status = Boolean.FALSE;
        QFilter snfilter = new QFilter("number", "=", serialnumber);
        QFilter lotnumfilter = new QFilter("lotnum", "=", lotNum);
        DynamicObject[] result = BusinessDataServiceHelper.load("ococic_snmainfile", "id",
            new QFilter[]{lotnumfilter,snfilter});
        if(null!=result && result.length>0){
            status = Boolean.TRUE;
        }
        return status;
    }

    /**
     * 收集单据中所有的SN编号，然后把这些段数据一次性查出来
     */
    private DynamicObject[] getSNMainFileDynObjs(ExtendedDataEntity[] billDataEntities ) {
        DynamicObjectCollection snEntryColl = null;
        DynamicObject billDynObj = null;
        DynamicObjectCollection entryColl = null;
        DynamicObject entryDynObj = null;
        DynamicObject itemDynObj = null;
        String snNumber = "";

        // The set removes serial numbers repeated within or across bills, so each is sent to the
        // query once.
        Set<String> billSNSet = new HashSet<>();
        for (ExtendedDataEntity dataEntity : billDataEntities) {
            billDynObj = dataEntity.getDataEntity();
            //单据分录
            entryColl = billDynObj.getDynamicObjectCollection("billentry");
            if(entryColl == null || entryColl.size()<=0){
                continue;
            }
            for(int j=0;j<entryColl.size();j++){
                entryDynObj = entryColl.get(j);
                itemDynObj = entryDynObj.getDynamicObject("itemid");
                if(itemDynObj == null || itemDynObj.getLong("id") == 0){
                    continue;
                }
                //单据分录行的序列号子单据体集合
                snEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
                for(DynamicObject snEntryDynObj :snEntryColl){
                    snNumber = snEntryDynObj.getString("serialnumber");
                    if(StringUtils.isNotEmpty(snNumber)){
                        billSNSet.add(snNumber);
                    }
                }

            }

        }
        // One in-filter query returns every master whose number occurs anywhere in the batch, with
        // the fields validate compares and writes back.
        QFilter filter = new QFilter("number","in",billSNSet.toArray());
        return BusinessDataServiceHelper.load("ococic_snmainfile",
                String.join(",", "id","number","snstatus","lotid","lotnum","itemid","auxptyid","auxptyid",
                    "projectid","productdate","effectivedate"),
                new QFilter[]{filter});
    }
}
