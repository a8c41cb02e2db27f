/*
 * Checks lot numbers for outbound bills whose status is "A", in two passes that share state
 * through fields. The first pass reports entries with no item and entries with no lot number, and
 * builds an "itemId,auxId,lotNumber" key for each other lot-enabled entry. One query loads every
 * ococic_lot row matching any of those keys. The rows become two maps from lot number to
 * "itemId-auxId" strings, one for all lots and one for disabled lots only. The second pass rejects
 * disabled lots in any direction. For direction "1" it also requires the entry's item and
 * auxiliary pair to appear under its lot number.
 */
package kd.occ.ococic.validator.outbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ChannelOutBillLotValidatorNew extends AbstractValidator {

    /**
     * Rebuilt on each validate call and filled by queryLotMainFileByEntities, with one key per
     * lot-enabled entry that has a lot number.
     */
    private List<String> searchKeys;

    /**
     * Entries already reported for a blank lot number, so the second pass does not also report
     * them as missing.
     */
    private Set<DynamicObject> emptyLotNumberEntries = new HashSet<>(1);

    @Override
    public void validate() {
        // Counts entries of every bill, whatever its status, only to size the collections below.
        int size = 0;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection entries = dataEntity.getDataEntity().getDynamicObjectCollection("billentry");
            size += entries.size();
        }
        searchKeys = new ArrayList<>(size);
        Map<String, List<String>> allLotNumberAndItemidsMap = new HashMap<>(size);
        Map<String, List<String>> disAbleLotNumberAndItemidsMap = new HashMap<>(size);
        queryLotMainFileByEntities(dataEntities, allLotNumberAndItemidsMap, disAbleLotNumberAndItemidsMap);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            String billStatus = entity.getString("billstatus");
            // Only bills in status "A" are checked. The first pass uses the same filter, so the
            // maps cover exactly these entries.
            if ("A".equalsIgnoreCase(billStatus)) {
                // Only outdirection "1" gets the existence and consistency checks. Other
                // directions still get the disabled-lot check.
                boolean isForwardDirection = "1".equals(entity.getString("outdirection"));
                DynamicObjectCollection entries = entity.getDynamicObjectCollection("billentry");
                int i = 0;
                for (DynamicObject entry : entries) {
                    // The counter advances before use and also for skipped entries, so it matches
                    // the row numbers used in the first pass.
                    i++;
                    DynamicObject item = entry.getDynamicObject("itemid");
                    // Entries with no item were already reported in the first pass and are skipped
                    // silently here.
                    if (null == item || !item.getBoolean("enablelot")) {
                        continue;
                    }
                    // Both lists are found by lot number alone and hold every itemId-auxId pair
                    // loaded for that number, or null when none was loaded.
                    List<String> allItemIds = allLotNumberAndItemidsMap.get(entry.getString("lotnumber"));
                    List<String> disableItemIds = disAbleLotNumberAndItemidsMap.get(entry.getString("lotnumber"));
                    // 当前分录的 商品ID-辅助属性ID
                    long currentItemId = item.getLong("id");
                    // 0 stands for "no auxiliary property", matching the 0 placed in the search
                    // key. For example, item 1001 without one gives the value "1001-0".
                    long auxId = 0;
                    DynamicObject aux = entry.getDynamicObject("auxptyid");
                    if (null != aux) {
                        auxId = aux.getLong("id");
                    }
                    String value = currentItemId + "-" + auxId;
                    // 判断是否在禁用的批号中
                    if (!CollectionUtils.isEmpty(disableItemIds) && disableItemIds.contains(value)) {
                        this.addErrorMessage(dataEntity, String.format("第%s行，存在禁用的批号，请检查。", i));
                        continue;
                    }
                    if (isForwardDirection) {
                        // 判断批号是否存在主数据中
                        if (CollectionUtils.isEmpty(allItemIds)) {
                            if (emptyLotNumberEntries.contains(entry)) {
                                continue;
                            }
                            this.addErrorMessage(dataEntity, String.format("第%s行，批号不存在，请检查。", i));
                            continue;
                        }
                        // 过滤是否存在主数据中
                        if (allItemIds.contains(value)) {
                            continue;
                        }
                        this.addErrorMessage(dataEntity, String.format("第%s行，批号不一致，请检查。", i));
                    }
                }
            }
        }
    }

    private void queryLotMainFileByEntities(ExtendedDataEntity[] dataEntities, Map<String, List<String>> allLotNumberAndItemidsMap,
                                            Map<String, List<String>> disAbleLotNumberAndItemidsMap) {
        StringBuilder stringBuilder = new StringBuilder();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            String billStatus = entity.getString("billstatus");
            if ("A".equalsIgnoreCase(billStatus)) {
                DynamicObjectCollection entries = entity.getDynamicObjectCollection("billentry");
                int i = 0;
                for (DynamicObject entry : entries) {
                    i++;
                    DynamicObject item = entry.getDynamicObject("itemid");
                    // Reported here once; the second pass skips such entries.
                    if (null == item) {
                        this.addErrorMessage(dataEntity, String.format("第%s行，未选择商品，请检查。", i));
                        continue;
                    }
                    if (item.getBoolean("enablelot")) {
                        String lotNumber = entry.getString("lotnumber");
                        if (StringUtils.isEmpty(lotNumber)) {
                            emptyLotNumberEntries.add(entry);
                            this.addErrorMessage(dataEntity, String.format("第%s行，未填写批号，请检查。", i));
                            continue;
                        }
                        // 查询键格式：商品ID,辅助属性ID,批号
                        Long itemId = (Long)item.getPkValue();
                        stringBuilder.append(itemId);
                        Object auxpty = entry.get("auxptyid");
                        // When the auxiliary property is not an object, 0 is written, matching
                        // auxId in validate.
                        if (auxpty instanceof DynamicObject) {
                            Long auxptyId = (Long)((DynamicObject)auxpty).getPkValue();
                            stringBuilder.append(',').append(auxptyId);
                        } else {
                            stringBuilder.append(',').append(0);
                        }
                        String lotNo = entry.getString("lotnumber");
                        stringBuilder.append(',').append(lotNo);
                        searchKeys.add(stringBuilder.toString());
                        // Clears the shared builder so the next key starts empty.
                        stringBuilder.setLength(0);
                    }
                }
            }
        }
        // The query runs only when there is a key, because searchLotMainFiles reads the first key
        // without checking.
        if (!CollectionUtils.isEmpty(searchKeys)) {
            searchLotMainFiles(searchKeys, allLotNumberAndItemidsMap, disAbleLotNumberAndItemidsMap);
        }
    }

    private void searchLotMainFiles(List<String> searchKeys, Map<String, List<String>> allLotNumberAndItemidsMap,
                                    Map<String, List<String>> disAbleLotNumberAndItemidsMap) {
        // A limit of 3 keeps commas inside a lot number. For example, "1001,0,A,B" splits into
        // 1001, 0 and "A,B".
        QFilter master = new QFilter("itemid", "=", Long.valueOf(searchKeys.get(0).split(",", 3)[0]))
            .and("auxptyid", "=", Long.valueOf(searchKeys.get(0).split(",", 3)[1]))
            .and("number", "=", searchKeys.get(0).split(",", 3)[2]);
        for (int i = 1; i < searchKeys.size(); i++) {
            String[] keySplit = searchKeys.get(i).split(",", 3);
            // Each further key is joined by or to the first key's condition, so one query covers
            // all entries.
            master.or(new QFilter("itemid", "=", Long.valueOf(keySplit[0]))
                .and("auxptyid", "=", Long.valueOf(keySplit[1]))
                .and("number", "=", keySplit[2]));
        }
        DynamicObject[] lots = BusinessDataServiceHelper.load("ococic_lot", "id,number,itemid,enable,auxptyid", master.toArray());
        if (null != lots && lots.length > 0) {
            String key;
            for (DynamicObject lot : lots) {
                key = lot.getString("number");
                // Built in the same "itemId-auxId" form that validate compares against.
                String value = lot.getString("itemid_id") + "-" + lot.getString("auxptyid_id");
                boolean isEnable = lot.getBoolean("enable");
                // One lot number can map to several pairs when it exists for different items or
                // auxiliary properties.
                allLotNumberAndItemidsMap.putIfAbsent(key, new ArrayList<>());
                allLotNumberAndItemidsMap.get(key).add(value);
                // A disabled lot is listed in both maps. The disabled map is checked first in
                // validate, so it is reported as disabled.
                if (!isEnable) {
                    disAbleLotNumberAndItemidsMap.putIfAbsent(key, new ArrayList<>());
                    disAbleLotNumberAndItemidsMap.get(key).add(value);
                }
            }
        }
    }

}
