/*
 * Writes stock-in bill audit and unaudit results back to delivery records and sale orders. After
 * the framework saves a source bill, afterSaveSourceBill reloads the affected bills from cache and
 * recomputes their status fields. It then saves every changed bill in one call. For delivery
 * records it also sets or clears a sign flag on serial-number sub-entries, matching serial numbers
 * found on channel in-bills. For sale orders it also rolls downstream entry quantities up into the
 * upstream sale orders they were pushed from, and recomputes those orders' status.
 */
package kd.occ.ococic.formplugin.wb;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.pagemodel.OcocicChannelinbill;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.UserUtil;

/**
 * @Description 入库单回写：
 * 1.送货通知：更新 单据状态、签收人、签收时间、序列号签收标识
 * 2.销售订单：更新 累计入库基本数量 累计签收基本数量 签收状态 单据状态
 */
public class StockInBillWriteBackPlugin extends AbstractWriteBackPlugIn {
    /**
     * Compared against the source type name to pick the delivery-record branch, and also used as
     * the srcbillentity filter value when querying in-bills.
     */
    private static final String SOURCEENTITY_DELIVERYRECORD = "ocbsoc_delivery_record";
    private static final String SOURCEENTITY_SO = "ocbsoc_saleorder";
    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        super.beforeReadSourceBill(e);
        // Extra keys are added only for the matching source type, so each branch reads just the
        // fields of its own bill type.
        if (SOURCEENTITY_DELIVERYRECORD.equals(e.getSrcMainType().getName())) {
            //添加需要读取到内存中的字段信息，有利于后续操作数据对象中字段属性赋值的，需要使用到该字段的值
            e.getFieldKeys().add("signqty");
            e.getFieldKeys().add("refuseqty");
            e.getFieldKeys().add("deliverqty");
            e.getFieldKeys().add("closestatus");
            e.getFieldKeys().add("billstatus");

        }
        if (SOURCEENTITY_SO.equals(e.getSrcMainType().getName())) {
            //添加需要读取到内存中的字段信息，有利于后续操作数据对象中字段属性赋值的，需要使用到该字段的值
            e.getFieldKeys().add("approvebaseqty");
            e.getFieldKeys().add("totalinstockbaseqty");
            e.getFieldKeys().add("signstatus");
            e.getFieldKeys().add("billstatus");

        }
    }
    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        final BillEntityType srcSubMainType = e.getSrcSubMainType();
        // Only audit and unaudit change anything here; any other operation leaves saveValue empty.
        final String opType = getOpType();

        List<DynamicObject> saveValue = new ArrayList<>(16);

        boolean isAudit =  opType.equalsIgnoreCase("audit");
        boolean isUnAudit =  opType.equalsIgnoreCase("unaudit");

        // Order matters here. Record status is computed first, then setDeliverySubEntrySignValue
        // edits the serial sub-entries of those same objects, so both changes go out in the single
        // save at the end.
        if (SOURCEENTITY_DELIVERYRECORD.equals((srcSubMainType.getName())) && (isAudit || isUnAudit)){
            final DynamicObject[] srcDataEntities = e.getSrcDataEntities();
            Map<Object, DynamicObject> deliveryRecordMap = querySrcData(srcDataEntities, SOURCEENTITY_DELIVERYRECORD);
            saveValue = getDeliveryRecSaveValues(deliveryRecordMap, srcDataEntities);

            //获取送货通知单ID集合，查询出入库接口
            Set<Long> deliveryIdSet = Arrays.asList(srcDataEntities).stream()
                    .map(m -> m.getLong("id"))
                    .collect(Collectors.toSet());
            setDeliverySubEntrySignValue(saveValue, deliveryIdSet, isAudit);
        }
        if (SOURCEENTITY_SO.equals((srcSubMainType.getName())) && (isAudit || isUnAudit)){
            final DynamicObject[] srcDataEntities = e.getSrcDataEntities();
            Map<Object, DynamicObject> saleOrderMap = querySrcData(srcDataEntities,SOURCEENTITY_SO);
            saveValue = getSaleOrderSaveValues(saleOrderMap, srcDataEntities);

        }
        // Delivery records, current sale orders and any upstream sale orders touched above are all
        // saved in this one call.
        final DynamicObject[] saveValues = saveValue.toArray(new DynamicObject[saveValue.size()]);
        SaveServiceHelper.save(saveValues);
    }

    /**
     * Collects the distinct primary keys of the saved source bills and reloads full objects
     * through the cache as a map keyed by pk. A null array yields an empty map without any load
     * call.
     */
    private Map<Object, DynamicObject> querySrcData(DynamicObject[] srcDataEntities, String sourceEntity) {
        if (srcDataEntities == null) {
            return new HashMap<>(0);
        }
        final Set<Object> srcPkValues = new HashSet<>(srcDataEntities.length);
        for (DynamicObject srcDataEntity : srcDataEntities) {
            srcPkValues.add(srcDataEntity.getPkValue());
        }
        return BusinessDataServiceHelper.loadFromCache(srcPkValues.toArray(), MetadataServiceHelper.getDataEntityType(sourceEntity));
    }

    /**
     * Recomputes header status, signer and sign time for each delivery record from its line
     * totals. Example: signqty 0 and 2 with refuseqty 0 and 0 gives a sign total of 2. The record
     * then gets the current user and time, and status D if the source's closestatus is A, else C.
     * With all quantities at 0 it gets B, and signer and sign time are cleared.
     */
    private List<DynamicObject> getDeliveryRecSaveValues(Map<Object,DynamicObject> deliveryRecordMap, DynamicObject[] srcDataEntities) {
        if (deliveryRecordMap == null || deliveryRecordMap.size() <= 0) {
            return new ArrayList<>(0);
        }
        final List<DynamicObject> saveValue = new ArrayList<>(deliveryRecordMap.size());
        // Iterates the source array rather than the map, so output follows the source order; each
        // source pk is expected to be present in the map.
        for (DynamicObject srcEntity : srcDataEntities) {
            DynamicObject record = deliveryRecordMap.get(srcEntity.getPkValue());
            DynamicObjectCollection deliverydetails = record.getDynamicObjectCollection("deliverydetail");
            BigDecimal allsignSum = deliverydetails.stream().map(m -> m.getBigDecimal("signqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal allrefuseSum = deliverydetails.stream().map(m -> m.getBigDecimal("refuseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (allsignSum.compareTo(BigDecimal.ZERO) <= 0 && allrefuseSum.compareTo(BigDecimal.ZERO) <= 0){
                record.set("billstatus", "B");
                record.set("signer", null);
                record.set("signtime", null);

            }

            else {
                // closestatus is read from the framework's source entity, not from the cached
                // record.
                if ("A".equals(srcEntity.getString("closestatus"))){
                    record.set("billstatus", "D");
                }
                else {
                    record.set("billstatus", "C");
                }
                record.set("signer", UserUtil.getCurrUserId());
                record.set("signtime", TimeServiceHelper.now());
            }
            saveValue.add(record);
        }
        return saveValue;
    }

    /**
     * Returns each matched sale order with its status recomputed, followed by any upstream sale
     * orders that setTotalBaseQty updated. Orders for which CommonUtils.isNull holds on the entry
     * collection are skipped.
     */
    private List<DynamicObject> getSaleOrderSaveValues(Map<Object,DynamicObject> saleOrderMap, DynamicObject[] srcDataEntities) {
        if (saleOrderMap == null || saleOrderMap.size() <= 0) {
            return new ArrayList<>(0);
        }
        final List<DynamicObject> saveValue = new ArrayList<>(saleOrderMap.size());
        for (DynamicObject srcEntity : srcDataEntities) {
            DynamicObject saleOrder = saleOrderMap.get(srcEntity.getPkValue());
            DynamicObjectCollection itementry = saleOrder.getDynamicObjectCollection("itementry");
            if (!CommonUtils.isNull(itementry)){
                setStatus(saleOrder);
                saveValue.add(saleOrder);

                List<DynamicObject> dynamicObjects = setTotalBaseQty(saleOrder);
                if (!CollectionUtils.isEmpty(dynamicObjects)) {
                    saveValue.addAll(dynamicObjects);
                }
            }
        }
        return saveValue;
    }

    /**
     * Rolls downstream quantities into upstream sale orders. Example: upstream entry 100 was
     * pushed into two entries with totalinstockbaseqty 3 and 5, and totalsignedbaseqty 2 and 5.
     * The query groups both rows under 100, so the upstream entry is set to 8 and 7.
     */
    private List<DynamicObject> setTotalBaseQty(DynamicObject srcDataEntity) {
        List<DynamicObject> updateList = new ArrayList<>(16);
        DynamicObjectCollection itemEntrys = srcDataEntity.getDynamicObjectCollection("itementry");
        if (CollectionUtils.isEmpty(itemEntrys)){
            return updateList;
        }
        DynamicObject dynObj = itemEntrys.get(0).getDynamicObject("srcbillentity");
        // The upstream type is decided from the first entry alone, by the primary key of its
        // srcbillentity reference.
        if (dynObj != null && SOURCEENTITY_SO.equals(dynObj.getPkValue())){
            //获取源头单据ID
            Set<Long> srcBillIdSet = itemEntrys.stream().map(obj->obj.getLong("srcbillid")).collect(Collectors.toSet());
            //关联源头单据的全部销售订单分录，按源头单据分录id进行分组
            Map<Long,List<DynamicObject>> itemEntryMap = QueryServiceHelper.query(SOURCEENTITY_SO,
                    "itementry.srcbillentryid as srcbillentryid,itementry.totalinstockbaseqty as totalinstockbaseqty,itementry.totalsignedbaseqty as totalsignedbaseqty",
                    new QFilter("itementry.srcbillid", "in", srcBillIdSet).and("itementry.srcbillentity", "=", SOURCEENTITY_SO).toArray())
                    .stream().collect(Collectors.groupingBy(obj->obj.getLong("srcbillentryid")));
            // Upstream orders are loaded fresh here, while the sums come from a query over stored
            // rows rather than the in-memory objects of this call.
            DynamicObject[] saleOrderDynObjs = BusinessDataServiceHelper.load(srcBillIdSet.toArray(),MetadataServiceHelper.getDataEntityType(SOURCEENTITY_SO));
            //遍历源头销售订单
            for (DynamicObject saleOrderDynObj : saleOrderDynObjs) {
                DynamicObjectCollection orderEntryColl = saleOrderDynObj.getDynamicObjectCollection("itementry");
                //标记是否需要保存
                boolean isSave = false;
                for (DynamicObject entryDynObj : orderEntryColl) {
                    //获取销售单分录ID
                    long entryId = entryDynObj.getLong("id");
                    List<DynamicObject> list = itemEntryMap.get(entryId);
                    //若无对应分录，则跳过不处理
                    if (CollectionUtils.isEmpty(list)) {
                        continue;
                    }
                    //汇总出入库
                    BigDecimal allInStockBaseQty = list.stream().map(m->m.getBigDecimal("totalinstockbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    entryDynObj.set("totalinstockbaseqty",allInStockBaseQty);

                    //汇总签收
                    BigDecimal allSignBaseQty = list.stream().map(m->m.getBigDecimal("totalsignedbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    entryDynObj.set("totalsignedbaseqty",allSignBaseQty);

                    isSave = true;
                }
                // Only upstream orders with at least one matched entry get their status recomputed
                // from the new totals and are returned for saving.
                if (isSave){
                    setStatus(saleOrderDynObj);
                    updateList.add(saleOrderDynObj);
                }
            }
        }
        return updateList;
    }

    /**
     * Derives signstatus and billstatus from entry totals, counting only rows whose
     * combinationid_id is 0 or whose combineparentid is above 0. Example: approved 10, in-stock 4
     * and out-stock 10 give C and E. Out-stock 6 instead gives billstatus D, and in-stock 10 gives
     * D and F.
     */
    private void setStatus(DynamicObject saleOrder) {
        DynamicObjectCollection itementry = saleOrder.getDynamicObjectCollection("itementry");
        //过滤组合品套组
        List<DynamicObject> itemEntryDynObjList = itementry.stream().filter(m -> m.getLong("combinationid_id") == 0 || m.getLong("combineparentid") > 0).collect(Collectors.toList());
        //汇总出入库
        BigDecimal totalInstockBaseQty = itemEntryDynObjList.stream().map(m -> m.getBigDecimal("totalinstockbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        //汇总审核后基本数量
        BigDecimal totalApproveBaseQty = itemEntryDynObjList.stream().map(m -> m.getBigDecimal("approvebaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        //汇总出库基本数量
        BigDecimal totalOutstockBaseQty = itemEntryDynObjList.stream().map(m -> m.getBigDecimal("totaloutstockbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);

        if (totalInstockBaseQty.compareTo(BigDecimal.ZERO) > 0){
            //签收状态 = 汇总出入库基本数量 > 0 ，汇总出入库基本数量 = 汇总审核后基本数量，则为完全签收，否则为部分签收
            if (totalInstockBaseQty.compareTo(totalApproveBaseQty) == 0){
                saleOrder.set("signstatus", "D");
            }
            else {
                saleOrder.set("signstatus", "C");
            }
        }
        else {
            saleOrder.set("signstatus", "B");
        }

        //单据状态 汇总出入库 = 汇总审核后基本数量，则为已入库  汇总发货 = 汇总审核后基本数量，则为已发货  汇总发货>0&到汇总发货<汇总审核后基本数量,则为部分发货
        if (totalInstockBaseQty.compareTo(totalApproveBaseQty) == 0){
            saleOrder.set("billstatus","F");
        } else if (totalOutstockBaseQty.compareTo(totalApproveBaseQty) == 0) {
            saleOrder.set("billstatus","E");
        }
        else if (totalOutstockBaseQty.compareTo(BigDecimal.ZERO) > 0  && totalOutstockBaseQty.compareTo(totalApproveBaseQty) < 0){
            saleOrder.set("billstatus","D");
        }
    }

    //出入库序列号已签收
    private void setDeliverySubEntrySignValue(List<DynamicObject> deliveryDynObjList,Set<Long> deliveryIdSet,boolean isAudit){
        //根据送货通知单id查出入库接口
        QFilter qFilter = new QFilter(OcocicChannelinbill.EF_billentry_sourceid, "in", deliveryIdSet);
        // Restricting srcbillentity to delivery records keeps in-bill rows from other source types
        // whose ids equal a delivery id out of the match.
        qFilter.and(OcocicChannelinbill.EF_billentry_srcbillentity,"=", SOURCEENTITY_DELIVERYRECORD);
        //审核取已审核的入库单，反审核取未审核的入库单
        qFilter.and("billstatus", isAudit ? "=" : "!=", "C");
        // Only the id, serial sub-entry id and serial number columns are read.
        DynamicObjectCollection channelSerialDynObjColl = QueryServiceHelper.query("ococic_channelinbill", String.join(",",
                "id", OcocicChannelinbill.E_subsnentryentity_id, OcocicChannelinbill.EF_subsnentryentity_serialnumber), qFilter.toArray());

        if (!CommonUtils.isNull(channelSerialDynObjColl)){
            //序列号集合
            Set<String> serialNumberSet = channelSerialDynObjColl.stream().map(obj->obj.getString(OcocicChannelinbill.EF_subsnentryentity_serialnumber)).collect(Collectors.toSet());
            // The serial set is pooled over all matched in-bills. A number found on any of them
            // sets issign on every sub-entry carrying that number, in any record of the batch.
            // These edits land on the objects that afterSaveSourceBill saves next.
            for (DynamicObject deliveryDynObj : deliveryDynObjList) {
                DynamicObjectCollection deliveryEntryColl = deliveryDynObj.getDynamicObjectCollection("deliverydetail");
                //遍历送货单分录行
                for (DynamicObject deliveryEntryDynObj : deliveryEntryColl) {
                    //获取送货单子分录序列号
                    DynamicObjectCollection deliverySubEntryColl = deliveryEntryDynObj.getDynamicObjectCollection("subentryentity");
                    //遍历序列号，若存在则更新状态
                    for (DynamicObject subEntryDynObj : deliverySubEntryColl) {
                        if (serialNumberSet.contains(subEntryDynObj.getString("serialnumber"))){
                            //审核则设置为true，反审核设置为false
                            subEntryDynObj.set("issign", isAudit);
                        }
                    }
                }
            }
        }
    }

}
