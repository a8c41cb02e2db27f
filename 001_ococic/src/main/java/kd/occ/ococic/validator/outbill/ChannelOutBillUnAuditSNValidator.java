/*
 * Blocks unaudit of channel outbound bills whose serial numbers have already been used by later
 * business. validate first builds, once for the whole batch, the set of serial file ids whose
 * newest ococic_snmovetrack record points somewhere other than the bill entry being checked, and
 * keeps it in a field. checkCanNotUnAuditEntity then walks each bill's entries and reports one
 * error for each serial line whose id is in that set. The track table is queried once per batch,
 * not once per bill.
 */
package kd.occ.ococic.validator.outbill;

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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ChannelOutBillUnAuditSNValidator extends AbstractValidator {
    /**
     * Shared state between the two passes: validate replaces it on every call, and
     * checkCanNotUnAuditEntity only reads it.
     */
    private Set<Long> notUnAuditSnFileIdSet = new HashSet<>();

    @Override
    public void validate() {
        notUnAuditSnFileIdSet = this.getNotUnAuditSnFileIdSet(this.dataEntities);
        if (this.dataEntities == null || this.dataEntities.length == 0) {
            return;
        }
        // Every bill is checked against the same batch-wide set. If bills A and B both list one
        // serial and its newest track record is A's entry, B's pass adds the id, so A is reported
        // too.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            this.checkCanNotUnAuditEntity(dataEntity);
        }
    }

    /**
     * 渠道出库反审核时：检查是否已有后续业务
     */
    private void checkCanNotUnAuditEntity(ExtendedDataEntity dataEntity) {
        DynamicObject billDynObj = dataEntity.getDataEntity();
        DynamicObjectCollection entryColl =
                billDynObj.getDynamicObjectCollection("billentry");
        if (CollectionUtils.isEmpty(entryColl)) {
            return;
        }

        DynamicObject itemDynObj = null;
        DynamicObjectCollection snEntryColl = null;
        long snFileId = 0L;
        String tipMsg = "";
        String itemNumber = "";
        for (DynamicObject entryDynObj : entryColl) {
            itemDynObj = entryDynObj.getDynamicObject("itemid");
            // Rows with no item, or an item id of 0, carry no serial lines to check. The set is
            // built with the same skip rule, so both passes look at the same rows.
            if (null == itemDynObj || itemDynObj.getLong("id") == 0L) {
                continue;
            }

            snEntryColl = entryDynObj.getDynamicObjectCollection("chnloutbill_sn");
            itemNumber = itemDynObj.getString("number");

            for (DynamicObject snEntryDynObj : snEntryColl) {
                snFileId = snEntryDynObj.getLong("serialid_id");
                // A serial is absent from the set when it has no track records or when its newest
                // record is this very entry. Unaudit is allowed in either case.
                if (!notUnAuditSnFileIdSet.contains(snFileId)) {
                    continue;
                }
                tipMsg = String.format("商品编码为%s的序列号已发生后续业务。", itemNumber);
                // The error carries the bill's pk, data entity index and row index. The message
                // names only the item number, so two flagged serials under one item give two
                // identical messages.
                ValidationErrorInfo erroInfo =
                        new ValidationErrorInfo("", billDynObj.getPkValue(),
                                dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(),
                                "errorcode_001", "序列号检查", tipMsg, ErrorLevel.Error);
                this.validateResult.addErrorInfo(erroInfo);
            }
        }
    }

    /**
     * 获取渠道出库单反审核没有通过的序列号
     * 组装序列号ID集合
     * 通过序列号ID查询单据流转记录表
     * 判断历史流转单据是否是本身
     * 组装反审核已有后续业务的序列号ID集合
     */
    private Set<Long> getNotUnAuditSnFileIdSet(ExtendedDataEntity[] billDataEntities) {
        DynamicObject billDynObj = null;
        DynamicObjectCollection entryColl = null;
        DynamicObject itemDynObj = null;
        DynamicObjectCollection snEntryColl = null;
        long snFileId = 0L;

        Set<Long> billSNSet = new HashSet<>();

        // 组装序列号ID集合
        for (ExtendedDataEntity dataEntity : billDataEntities) {
            billDynObj = dataEntity.getDataEntity();
            entryColl = billDynObj.getDynamicObjectCollection("billentry");
            // Bills with no entries add no serial ids.
            if (null == entryColl || entryColl.size() <= 0) {
                continue;
            }
            for (DynamicObject entryDynObj : entryColl) {
                itemDynObj = entryDynObj.getDynamicObject("itemid");
                if (null == itemDynObj || itemDynObj.getLong("id") == 0L) {
                    continue;
                }

                snEntryColl = entryDynObj.getDynamicObjectCollection("chnloutbill_sn");
                for (DynamicObject snEntryDynObj : snEntryColl) {
                    snFileId = snEntryDynObj.getLong("serialid_id");
                    // Ids of zero or below mean the serial line has no linked serial file, so they
                    // are kept out of the query.
                    if (snFileId <= 0) {
                        continue;
                    }
                    billSNSet.add(snFileId);
                }
            }
        }
        Set<Long> notUnAuditSnFileIdSet = new HashSet<>();
        // With no serial ids there is nothing to look up, so the empty set is returned and no bill
        // is blocked.
        if (CollectionUtils.isEmpty(billSNSet)) {
            return notUnAuditSnFileIdSet;
        }
        // 查询单据流转时使用
        QFilter snFileIdFilter = new QFilter("snmainfileid", "in", billSNSet.toArray());
        DynamicObject[] trackDynObjs = BusinessDataServiceHelper.load("ococic_snmovetrack",
                String.join(",", "id", "snmainfileid", "billid", "billentryid", "billentityid"),
                new QFilter[]{snFileIdFilter});

        List<DynamicObject> snDynObjTrackList = new ArrayList<>();
        DynamicObject trackDynObj = null;
        if (null == trackDynObjs || trackDynObjs.length <= 0) {
            return notUnAuditSnFileIdSet;
        }
        for (DynamicObject snTrackDynObj : trackDynObjs) {
            snDynObjTrackList.add(snTrackDynObj);
        }
        // Track records are grouped by serial file id, so each serial line finds its history with
        // one map lookup.
        Map<Long, List<DynamicObject>> snTrackDynObjMap =
                snDynObjTrackList.stream().collect(Collectors.groupingBy(snTrackDynObj -> snTrackDynObj.getLong("snmainfileid_id")));

        for (ExtendedDataEntity dataEntity : billDataEntities) {
            billDynObj = dataEntity.getDataEntity();
            entryColl = billDynObj.getDynamicObjectCollection("billentry");
            if (null == entryColl || entryColl.size() <= 0) {
                continue;
            }
            for (DynamicObject entryDynObj : entryColl) {
                itemDynObj = entryDynObj.getDynamicObject("itemid");
                if (null == itemDynObj || itemDynObj.getLong("id") == 0L) {
                    continue;
                }
                snEntryColl = entryDynObj.getDynamicObjectCollection("chnloutbill_sn");
                for (DynamicObject snEntryDynObj : snEntryColl) {
                    snFileId = snEntryDynObj.getLong("serialid_id");
                    // A serial with no track records is never added to the set.
                    snDynObjTrackList = snTrackDynObjMap.get(snFileId);
                    if (null == snDynObjTrackList) {
                        continue;
                    }
                    // Sorting by id ascending and taking the last element picks the record with
                    // the largest id. For example, records 101, 205 and 150 sort to 101, 150, 205,
                    // and 205 is chosen.
                    snDynObjTrackList = snDynObjTrackList.stream()
                            .sorted(Comparator.comparing(snTrackDynObj -> snTrackDynObj.getLong("id")))
                            .collect(Collectors.toList());
                    trackDynObj = snDynObjTrackList.get(snDynObjTrackList.size() - 1);
                    // The serial passes only when the chosen record matches this bill id, this
                    // entry id and this bill's entity type name. If any one of the three differs,
                    // another document holds the latest movement, so the serial id is added.
                    if (trackDynObj.getLong("billid") == billDynObj.getLong("id")
                            && trackDynObj.getLong("billentryid") == entryDynObj.getLong("id")
                            && billDynObj.getDataEntityType().getName().equals(trackDynObj.getString("billentityid_id"))) {
                        continue;
                    }
                    notUnAuditSnFileIdSet.add(snFileId);
                }
            }
        }
        return notUnAuditSnFileIdSet;
    }
 }
