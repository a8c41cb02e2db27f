/*
 * Writes inbound stock bill changes back to B2B return orders and to the upstream return orders
 * they were pushed from. On audit or unaudit, afterSaveSourceBill reloads the affected return
 * orders and recomputes their purchase-return status from entry totals. It also rolls the
 * cumulative purchase-return quantities up into upstream return orders. On save or delete it only
 * rolls the linked purchase-return quantities up. All changed orders are saved in one call, and
 * nothing is saved when the list is empty.
 */
package kd.occ.ococic.formplugin.wb;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.servicehelper.operation.SaveServiceHelper;

//入库通知回写B2B退货单
public class StockInToB2BReturnOrderWriteBackPlugin extends AbstractWriteBackPlugIn {

    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        super.beforeReadSourceBill(e);
        // Keys are added only for the return order type. baseqty and sumpurreturnbaseqty feed the
        // status test, and the join fields are what the save and delete path rolls up.
        if ("ocbsoc_returnorder".equals(e.getSrcMainType().getName())){
            //添加需要读取到内存中的字段信息，有利于后续操作数据对象中字段属性赋值的，需要使用到该字段的值
            e.getFieldKeys().add("baseqty");
            e.getFieldKeys().add("sumpurreturnbaseqty");
            e.getFieldKeys().add("sumpurreturnassistqty");
            e.getFieldKeys().add("purreturnstatus");
            e.getFieldKeys().add("joinpurreturnbaseqty");
            e.getFieldKeys().add("joinpurreturnassistqty");
        }
    }


    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {

        final BillEntityType srcSubMainType = e.getSrcSubMainType();
        final String opType = getOpType();

        List<DynamicObject> saveValue = new ArrayList<>(16);

        if ("ocbsoc_returnorder".equals((srcSubMainType.getName()))){
            // Audit and unaudit share the true path, and save and delete share the false path. Any
            // other operation leaves saveValue empty, so the guard below skips saving.
            if (opType.equalsIgnoreCase("audit") || opType.equalsIgnoreCase("unaudit")){
                final DynamicObject[] srcDataEntities = e.getSrcDataEntities();
                Map<Object, DynamicObject> returnOrderMap = querySrcData(srcDataEntities, "ocbsoc_returnorder");
                saveValue = getReturnOrderSaveValues(returnOrderMap, srcDataEntities,true);

            }
            else if (opType.equalsIgnoreCase("save") || opType.equalsIgnoreCase("delete")){
                final DynamicObject[] srcDataEntities = e.getSrcDataEntities();
                Map<Object, DynamicObject> returnOrderMap = querySrcData(srcDataEntities, "ocbsoc_returnorder");
                saveValue = getReturnOrderSaveValues(returnOrderMap, srcDataEntities,false);

            }
        }

        if (!CollectionUtils.isEmpty(saveValue)){
            final DynamicObject[] saveValues = saveValue.toArray(new DynamicObject[saveValue.size()]);
            SaveServiceHelper.save(saveValues);
        }
    }


    /**
     * Deduplicates the source primary keys and reloads the bills through the cache as a map keyed
     * by pk. A null array gives an empty map.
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
     * Looks each source return order up by pk and skips orders with no entries. The audit path
     * returns the order itself plus updated upstream orders. The other path returns only upstream
     * orders, since it changes no field on the current order.
     */
    private List<DynamicObject> getReturnOrderSaveValues(Map<Object, DynamicObject> returnOrderMap, DynamicObject[] srcDataEntities,boolean isAudit) {
        if (returnOrderMap == null || returnOrderMap.size() <= 0) {
            return new ArrayList<>(0);
        }
        final List<DynamicObject> saveValue = new ArrayList<>(returnOrderMap.size());
        for (DynamicObject srcEntity : srcDataEntities) {
            DynamicObject returnOrderDynObj = returnOrderMap.get(srcEntity.getPkValue());
            DynamicObjectCollection itementry = returnOrderDynObj.getDynamicObjectCollection("itementry");
            if (CollectionUtils.isEmpty(itementry)){
                continue;
            }

            // Example: entries with baseqty 6 and 4 and sumpurreturnbaseqty 6 and 0 give totals 10
            // and 6, so setPurReturnStatus sets D. After a full return of 10 it sets E.
            if (isAudit){
                //采购退货基本数量累计
                BigDecimal totalReturnOutstockBaseQty = itementry.stream().map(m->m.getBigDecimal("sumpurreturnbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);

                //基本数量累计
                BigDecimal totalBaseQty = itementry.stream().map(m->m.getBigDecimal("baseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                //采购退货状态
                setPurReturnStatus(totalReturnOutstockBaseQty,totalBaseQty,returnOrderDynObj);
                saveValue.add(returnOrderDynObj);
                //回写源头退货单累计采购退货数量
                List<DynamicObject> dynamicObjects = setTotalPurReturnBaseQty(returnOrderDynObj);
                if (!CollectionUtils.isEmpty(dynamicObjects)){
                    saveValue.addAll(dynamicObjects);
                }
            }
            else {
                //回写源头退货单关联采购退货数量
                List<DynamicObject> dynamicObjects = setJoinPurReturnBaseQty(returnOrderDynObj);
                if (!CollectionUtils.isEmpty(dynamicObjects)){
                    saveValue.addAll(dynamicObjects);
                }
            }
        }
        return saveValue;
    }

    /**
     * Maps the two totals to a status code. A total at or below zero gives A, a positive total
     * equal to the base total gives E, and any other positive total gives D, including one above
     * the base total.
     */
    private void setPurReturnStatus(BigDecimal totalReturnOutstockBaseQty, BigDecimal totalBaseQty,DynamicObject returnOrderDynObj) {

        //sumpurreturnbaseqty汇总 > 0 ：等于baseqty汇总则为全部入库，否则为部分入库；否则为未入库
        if (totalReturnOutstockBaseQty.compareTo(BigDecimal.ZERO) > 0){
            if (totalReturnOutstockBaseQty.compareTo(totalBaseQty) == 0){
                returnOrderDynObj.set("purreturnstatus", "E");
            }
            else {
                returnOrderDynObj.set("purreturnstatus", "D");
            }
        }
        else {
            returnOrderDynObj.set("purreturnstatus", "A");
        }
    }


    /**
     * Rolls cumulative purchase-return quantities into upstream return orders, identified by the
     * first entry's srcbillentity string. Rows from every return order that references the same
     * upstream ids are grouped by upstream entry id, and both base and assist quantities are
     * summed. Example: upstream entry 200 feeds entries with sumpurreturnbaseqty 3 and 4, so it is
     * set to 7.
     */
    private List<DynamicObject> setTotalPurReturnBaseQty(DynamicObject srcDataEntity) {
        List<DynamicObject> updateList = new ArrayList<>(16);
        DynamicObjectCollection itemEntrys = srcDataEntity.getDynamicObjectCollection("itementry");
        if (CollectionUtils.isEmpty(itemEntrys)){
            return updateList;
        }
        String srcBillEntity = itemEntrys.get(0).getString("srcbillentity");
        if ("ocbsoc_returnorder".equals(srcBillEntity)){
            //获取源头单据ID
            Set<Long> srcBillIdSet = itemEntrys.stream().map(obj->obj.getLong("srcbillid")).collect(Collectors.toSet());
            //关联源头单据的全部退货单分录，按源头单据分录id进行分组
            Map<Long,List<DynamicObject>> itemEntryMap = QueryServiceHelper.query("ocbsoc_returnorder",
                    "itementry.srcbillentryid as srcbillentryid,itementry.sumpurreturnbaseqty as sumpurreturnbaseqty,itementry.sumpurreturnassistqty as sumpurreturnassistqty",
                    new QFilter("itementry.srcbillid", "in", srcBillIdSet).and("itementry.srcbillentity", "=", "ocbsoc_returnorder").toArray())
                    .stream().collect(Collectors.groupingBy(obj->obj.getLong("srcbillentryid")));
            // Upstream orders are loaded directly, while the sums come from the query over stored
            // rows.
            DynamicObject[] returnOrderDynObjs = BusinessDataServiceHelper.load(srcBillIdSet.toArray(),MetadataServiceHelper.getDataEntityType("ocbsoc_returnorder"));
            //循环源头单据
            for (DynamicObject returnOrderDynObj : returnOrderDynObjs) {
                DynamicObjectCollection orderEntryColl = returnOrderDynObj.getDynamicObjectCollection("itementry");
                //标记是否需要保存
                boolean isSave = false;
                //遍历退货单分录
                for (DynamicObject entryDynObj : orderEntryColl) {
                    //获取退货单分录ID
                    long entryId = entryDynObj.getLong("id");
                    List<DynamicObject> list = itemEntryMap.get(entryId);
                    //若无对应分录，则跳过不处理
                    if (CollectionUtils.isEmpty(list)) {
                        continue;
                    }
                    //汇总采购退货累计数量
                    BigDecimal sumpurreturnbaseqty = list.stream().map(m->m.getBigDecimal("sumpurreturnbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    entryDynObj.set("sumpurreturnbaseqty",sumpurreturnbaseqty);

                    BigDecimal sumpurreturnassistqty = list.stream().map(m->m.getBigDecimal("sumpurreturnassistqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    entryDynObj.set("sumpurreturnassistqty",sumpurreturnassistqty);

                    isSave = true;
                }
                // Status is recomputed over every upstream entry. Entries with no match still
                // count, using their loaded quantities.
                if (isSave){
                    //设置采购退货状态
                    BigDecimal totalReturnOutstockBaseQty = orderEntryColl.stream().map(m->m.getBigDecimal("sumpurreturnbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);

                    //基本数量累计
                    BigDecimal totalBaseQty = orderEntryColl.stream().map(m->m.getBigDecimal("baseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    //采购退货状态
                    setPurReturnStatus(totalReturnOutstockBaseQty,totalBaseQty,returnOrderDynObj);
                    updateList.add(returnOrderDynObj);
                }
            }
        }
        return updateList;
    }

    /**
     * Same roll-up as setTotalPurReturnBaseQty, but for the join base and assist quantities, and
     * used on save and delete. It leaves purreturnstatus untouched and returns only upstream
     * orders with at least one matched entry.
     */
    private List<DynamicObject> setJoinPurReturnBaseQty(DynamicObject srcDataEntity) {
        List<DynamicObject> updateList = new ArrayList<>(16);
        DynamicObjectCollection itemEntrys = srcDataEntity.getDynamicObjectCollection("itementry");
        if (CollectionUtils.isEmpty(itemEntrys)){
            return updateList;
        }
        String srcBillEntity = itemEntrys.get(0).getString("srcbillentity");
        if ("ocbsoc_returnorder".equals(srcBillEntity)){
            //获取源头单据ID
            Set<Long> srcBillIdSet = itemEntrys.stream().map(obj->obj.getLong("srcbillid")).collect(Collectors.toSet());
            //关联源头单据的全部退货单分录，按源头单据分录id进行分组
            Map<Long,List<DynamicObject>> itemEntryMap = QueryServiceHelper.query("ocbsoc_returnorder",
                    "itementry.srcbillentryid as srcbillentryid,itementry.joinpurreturnbaseqty as joinpurreturnbaseqty,itementry.joinpurreturnassistqty as joinpurreturnassistqty",
                    new QFilter("itementry.srcbillid", "in", srcBillIdSet).and("itementry.srcbillentity", "=", "ocbsoc_returnorder").toArray())
                    .stream().collect(Collectors.groupingBy(obj->obj.getLong("srcbillentryid")));
            DynamicObject[] returnOrderDynObjs = BusinessDataServiceHelper.load(srcBillIdSet.toArray(),MetadataServiceHelper.getDataEntityType("ocbsoc_returnorder"));
            //循环源头单据
            for (DynamicObject returnOrderDynObj : returnOrderDynObjs) {
                DynamicObjectCollection orderEntryColl = returnOrderDynObj.getDynamicObjectCollection("itementry");
                //标记是否需要保存
                boolean isSave = false;
                //遍历退货单分录
                for (DynamicObject entryDynObj : orderEntryColl) {
                    //获取退货单分录ID
                    long entryId = entryDynObj.getLong("id");
                    List<DynamicObject> list = itemEntryMap.get(entryId);
                    //若无对应分录，则跳过不处理
                    if (CollectionUtils.isEmpty(list)) {
                        continue;
                    }
                    //汇总关联采购退货数量
                    BigDecimal joinpurreturnbaseqty = list.stream().map(m->m.getBigDecimal("joinpurreturnbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    entryDynObj.set("joinpurreturnbaseqty",joinpurreturnbaseqty);

                    BigDecimal joinpurreturnassistqty = list.stream().map(m->m.getBigDecimal("joinpurreturnassistqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    entryDynObj.set("joinpurreturnassistqty",joinpurreturnassistqty);

                    isSave = true;
                }

                if (isSave){
                    updateList.add(returnOrderDynObj);
                }
            }
        }
        return updateList;
    }
}
