/*
 * Blocks reversing the audit of an inbound bill when the latest move track of one of its serials
 * belongs to a different bill or entry. getNotUnAuditSnFileIdSet gathers the main file ids stored
 * in serialid_id on the batch's sub-entry rows, loads their move track records, and keeps each id
 * whose latest track, taken as the highest track id, does not point back to the same bill, entry
 * and entity type. validate then reports an error for each sub-entry row whose id is in that set.
 */
package kd.occ.ococic.validator.inbill;

import java.util.ArrayList;
import java.util.Comparator;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 入库单反审核检查序列号是否发生了后续业务
 */
public class ChannelInBillUnAuditSNValidator extends AbstractValidator {

    /**
     * Errors are raised per row, so an entry with three blocked serials yields three identical
     * messages naming the item, since the message holds no serial number. Rows whose serialid_id
     * is 0 are never in the set and pass.
     */
    @Override
    public void validate() {
        if (dataEntities == null || dataEntities.length == 0)
        {
            return;
        }
        // Built once for the batch and shared across bills, so an id blocked because of one bill's
        // entry also raises an error on any other bill in the batch that lists the same id.
        Set<Long> notUnAuditSnFileIdSet = getNotUnAuditSnFileIdSet(this.dataEntities);
        long snFileId = 0;
        String tipMsg  = "";
        String itemNumber = "";
        for (ExtendedDataEntity dataEntity : this.dataEntities)
        {
            DynamicObject billDynObj = dataEntity.getDataEntity();

            //分录
            DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("billentry");

            if ((entryColl == null) || (entryColl.size() <= 0)) {
                continue;
            }

            for (DynamicObject entryDynObj : entryColl)
            {
                DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
                if ((itemDynObj == null) || (itemDynObj.getLong("id") == 0L)) {
                    continue;
                }

                DynamicObjectCollection snEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
                itemNumber = itemDynObj.getString("number");
                for (DynamicObject snEntryDynObj : snEntryColl)
                {
                    snFileId = snEntryDynObj.getLong("serialid_id");
                    if(notUnAuditSnFileIdSet.contains(snFileId)){
                        tipMsg = String.format("商品编码为%s的序列号已发生后续业务。", itemNumber);
                        ValidationErrorInfo erroInfo = new ValidationErrorInfo("", billDynObj.getPkValue(),
                                dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_001",
                                "序列号检查", tipMsg, ErrorLevel.Error);
                        this.validateResult.addErrorInfo(erroInfo);
                    }
                }
            }
        }
    }

    /**
     * 查找最新移动轨迹不属于本单分录、因而不能反审核的序列号主档id
     */
    private Set<Long> getNotUnAuditSnFileIdSet(ExtendedDataEntity[] billDataEntities){
        // Only positive serialid_id values are collected, so rows never linked to a main file
        // record are left out of the track query.
        long snFileId = 0;
        Set<Long> billSNSet = new HashSet<>();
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
                        snFileId = snEntryDynObj.getLong("serialid_id");
                        if(snFileId > 0){
                            billSNSet.add(snFileId);
                        }
                    }
                }
            }
        }
        Set<Long> notUnAuditSnFileIdSet = new HashSet<>();
        // With no linked serials the track query is skipped and nothing is blocked.
        if(billSNSet.size() == 0){
            return notUnAuditSnFileIdSet;
        }
        QFilter snFileIdFilter = new QFilter("snmainfileid", "in", billSNSet.toArray());
        DynamicObject[] trackDynObjs = BusinessDataServiceHelper.load("ococic_snmovetrack",
                String.join(",","id","snmainfileid",
                        "billid","billentryid","billentityid"), new QFilter[]{snFileIdFilter});
        List<DynamicObject> snDynObjTrackList = new ArrayList<>();
        if(trackDynObjs != null && trackDynObjs.length > 0){
            for (DynamicObject snTrackDynObj : trackDynObjs){
                snDynObjTrackList.add(snTrackDynObj);
            }
            // Groups the tracks by main file id so each row looks up only its own serial's
            // history.
            Map<Long, List<DynamicObject>> snTrackDynObjMap = snDynObjTrackList.stream().collect(Collectors.groupingBy(snTrackDynObj -> snTrackDynObj.getLong("snmainfileid_id")));

            DynamicObject trackDynObj = null;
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
                            snFileId = snEntryDynObj.getLong("serialid_id");
                            // A serial with no track records is absent from the map and is
                            // therefore never blocked.
                            snDynObjTrackList = snTrackDynObjMap.get(snFileId);
                            if(snDynObjTrackList != null) {
                                // Sorting by id ascending and taking the last element treats the
                                // highest track id as the latest movement; for tracks 10 and 25 of
                                // one serial, track 25 decides. The sort is repeated for every row
                                // that references the serial.
                                snDynObjTrackList = snDynObjTrackList.stream().sorted(Comparator.comparing(snTrackDynObj -> snTrackDynObj.getLong("id"))).collect(Collectors.toList());
                                trackDynObj = snDynObjTrackList.get(snDynObjTrackList.size() - 1);
                                // The latest track must name this bill's id, this entry's id and
                                // this bill's entity type name; if any one of the three differs,
                                // the serial's id is added to the blocked set.
                                if (trackDynObj.getLong("billid") == billDynObj.getLong("id") &&
                                        trackDynObj.getLong("billentryid") == entryDynObj.getLong("id") &&
                                        billDynObj.getDataEntityType().getName().equals(trackDynObj.getString("billentityid_id"))) {
                                    continue;
                                }
                                notUnAuditSnFileIdSet.add(snFileId);
                            }
                        }
                    }
                }
            }
        }
        return notUnAuditSnFileIdSet;
    }
}
