/*
 * Validates allotment bills on save, submit and audit, with the base batch validator's checks
 * running before each step. On save, each bill's flat entry rows are first completed (blank keys,
 * allot type, calculation type and summed base quantity) and then checked; submit runs only the
 * checks. The checks follow one of two paths. If the nested source rows (sentryentity) have data,
 * the source rows and their detail rows are checked; otherwise the flat entry rows and their
 * channel sub-rows are checked. On audit, the org's allot control type decides whether a failed
 * handler pre-audit check blocks the bill or only warns.
 */
package kd.occ.ococic.validator.allotbill;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.enums.ControlType;
import kd.occ.ocbase.common.enums.allotbill.AllotType;
import kd.occ.ocbase.common.enums.allotbill.CalculateType;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.validator.BatchFastValidator;
import kd.occ.ococic.business.allotbill.AllotBillHandler;

/**
 * 调拨分配单校验插件
 */
public class AllotBillValidator extends BatchFastValidator {
    
    /**
     * Completion must come before checking, because the flat-path duplicate key includes ckey,
     * which handleDataFromImport fills in when it is blank.
     */
    @Override
    public void save(ExtendedDataEntity[] datas) {
        // Base save validation runs first, and the checks below still run for every bill whatever
        // it reports.
        super.save(datas);
        for (ExtendedDataEntity data : datas) {
            // 处理从导入进来的单据数据
            handleDataFromImport(data);
            // 数据校验
            checkAllotBill(data);
        }
    }
    
    /**
     * Submit does not fill blank keys, so the checks see the keys exactly as they were stored.
     */
    @Override
    public void submit(ExtendedDataEntity[] datas) {
        super.submit(datas);
        for (ExtendedDataEntity data : datas) {
            // 数据校验
            checkAllotBill(data);
        }
    }
    
    @Override
    public void audit(ExtendedDataEntity[] datas) {
        super.audit(datas);
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            // The bill's org primary key is the input for looking up the allot control type.
            long saleOrgId = DynamicObjectUtils.getDynamicObjectLPkValue(bill, "org");
            // 控制类型
            ControlType controlType = CustomerParamsUtil.getAllotControlType(saleOrgId);
            // Only STRONG_CONTROL and WARNNING call checkBeforeAudit; any other control type lets
            // the audit pass without calling it.
            switch (controlType) {
                case STRONG_CONTROL:
                    if (!AllotBillHandler.checkBeforeAudit(bill)) {
                        // A fatal error stops the audit of this bill, whereas the WARNNING branch
                        // only asks the user whether to continue.
                        addFatalErrorMessage(data, "更新可销量结果表会产生负可用量,审核失败。");
                    }
                    break;
                case WARNNING:
                    if (!AllotBillHandler.checkBeforeAudit(bill)) {
                        addWarningMessage(data, "更新可销量结果表会产生负可用量,是否继续?");
                    }
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * 单据数据校验
     */
    private void checkAllotBill(ExtendedDataEntity data) {
        // Reports problems through addErrorMessage and does not stop at the first one, so one bill
        // can collect several messages.
        DynamicObject bill = data.getDataEntity();
        DynamicObjectCollection sEntries = bill.getDynamicObjectCollection("sentryentity");
        // The path depends only on whether sentryentity is empty; when it has rows, entryentity is
        // not checked at all.
        if (!CollectionUtils.isEmpty(sEntries)) {
            // 分摊组织+渠道模式
            // 校验：同一个分配主体下的库存组织、仓库、物料、辅助属性不能重复
            // {skey:List<DynamicObject>}
            Map<String, List<DynamicObject>> groupedSEntries = sEntries.stream()
                    .collect(Collectors.groupingBy(r -> String.join("#",
                            DynamicObjectUtils.getDynamicObjectSPkValue(r, "stockorg1"),
                            DynamicObjectUtils.getDynamicObjectSPkValue(r, "warehouse1"),
                            DynamicObjectUtils.getDynamicObjectSPkValue(r, "material1"),
                            DynamicObjectUtils.getDynamicObjectSPkValue(r, "auxpty1"))));
            
            // Groups that contain more than one row are duplicates. For example, if source rows 1
            // and 3 share a key and rows 2 and 5 share another, a single message lists "(1,3)
            // (2,5)".
            List<List<DynamicObject>> filterSEntries = groupedSEntries.values().stream()
                    .filter(r -> r.size() > 1).collect(Collectors.toList());
            
            if (!CollectionUtils.isEmpty(filterSEntries)) {
                addErrorMessage(data,
                        MessageFormat.format("分配源 第{0}行,库存组织、仓库、 物料、 辅助属性 重复,请修正。",
                                String.join(" ",
                                        filterSEntries.stream()
                                                .map(r -> MessageFormat.format("({0})",
                                                        String.join(",", r.stream()
                                                                .map(y -> y.getString("seq"))
                                                                .collect(Collectors.toList()))))
                                                .collect(Collectors.toList()))));
            }
            
            // compareTo ignores scale, so an allotted quantity of 10 matches an available quantity
            // of 10.00; each mismatching source row gets its own error.
            for (DynamicObject sEntry : sEntries) {
                // 校验：已分配基本数量== 可用基本数量
                // 同一个分配主体下，已分配基本数量需等于可用基本数量
                if (sEntry.getBigDecimal("allotbaseqty1")
                        .compareTo(sEntry.getBigDecimal("sumbaseqty1")) != 0) {
                    addErrorMessage(
                            data, MessageFormat.format("分配源 第{0}行 已分配基本数量需等于可用基本数量,请修正.",
                                    sEntry.getString("seq")));
                }
                
                // Each detail row with a blank ckey2 gets its own error. Those rows are then left
                // out of the duplicate grouping below, so they are not reported a second time as
                // duplicates.
                DynamicObjectCollection pEntries = sEntry.getDynamicObjectCollection("pentryentity");
                
                // 校验：分配明细的渠道范围不能为空
                pEntries.stream().filter(r -> StringUtils.isEmpty(r.getString("ckey2")))
                        .forEach(r -> addErrorMessage(data,
                                MessageFormat.format("分配源 第{0}行下分配明细第{1}行,渠道范围 为空,请修正。",
                                        sEntry.getString("seq"), r.getString("seq"))));
                
                // The duplicate key is item2 plus ckey2, so the same item under different channel
                // scopes is allowed.
                Map<String, List<DynamicObject>> groupedPEntries = pEntries.stream()
                        .filter(r -> StringUtils.isNotEmpty(r.getString("ckey2")))
                        .collect(Collectors.groupingBy(
                                r -> String.join("#", DynamicObjectUtils.getDynamicObjectSPkValue(r, "item2"),
                                        r.getString("ckey2"))));
                
                List<List<DynamicObject>> filterPEntries = groupedPEntries.values().stream()
                        .filter(r -> r.size() > 1).collect(Collectors.toList());
                
                // The first placeholder is the source row's seq, and the second lists every
                // duplicate group of detail-row seqs, such as "(2,4)".
                if (!CollectionUtils.isEmpty(filterPEntries)) {
                    addErrorMessage(data,
                            MessageFormat.format("分配源 第{0}行下分配明细第{1}行,商品、渠道范围 重复,请修正。",
                                    sEntry.getString("seq"),
                                    String.join(" ",
                                            filterPEntries.stream()
                                                    .map(r -> MessageFormat.format("({0})",
                                                            String.join(",", r.stream()
                                                                    .map(y -> y.getString("seq"))
                                                                    .collect(Collectors.toList()))))
                                                    .collect(Collectors.toList()))));
                }
            }
        } else {
            // 非分摊组织+渠道模式
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            // 值为空
            if (CollectionUtils.isEmpty(entries)) {
                // Neither collection has rows, so this single error is the only one the bill gets
                // from this method.
                addErrorMessage(data, "分配源、分配明细、渠道范围为空。");
            } else {
                // 校验：相同的:库存组织+渠道，下面不能有重复的商品
                // 相同的：分配源+分配明细+渠道范围，不能重复
                Map<String, List<DynamicObject>> groupedEntries = entries.stream()
                        .collect(Collectors.groupingBy(r -> String.join("#",
                                DynamicObjectUtils.getDynamicObjectSPkValue(r, "stockorg"),
                                DynamicObjectUtils.getDynamicObjectSPkValue(r, "warehouse"),
                                
                                DynamicObjectUtils.getDynamicObjectSPkValue(r, "material"),
                                DynamicObjectUtils.getDynamicObjectSPkValue(r, "auxpty"),
                                DynamicObjectUtils.getDynamicObjectSPkValue(r, "baseunit"),
                                
                                DynamicObjectUtils.getDynamicObjectSPkValue(r, "item"),
                                
                                r.getString("ckey"))));
                // The flat key combines stockorg, warehouse, material, auxpty, baseunit, item and
                // ckey. Only one generic error is added, however many duplicate groups exist.
                List<List<DynamicObject>> filterEntries = groupedEntries.values().stream()
                        .filter(r -> r.size() > 1).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(filterEntries)) {
                    addErrorMessage(data, "分配源,分配明细,渠道范围 存在重复数据.");
                }
                
                // 校验：渠道范围不能为空
                boolean isChannelScopeEmpty = false;
                // 校验：一个分配源下的的渠道范围不能重复
                boolean isChannelScopeRepeat = false;
                // The two flags make sure each channel-scope error is added at most once per bill.
                // Only the first row with an empty sub-collection skips the repeat check; later
                // empty rows pass through it with zero channels and zero rows, so they never count
                // as repeats.
                for (DynamicObject entry : entries) {
                    DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subentryentity");
                    
                    if (!isChannelScopeEmpty && CollectionUtils.isEmpty(subEntries)) {
                        isChannelScopeEmpty = true;
                        continue;
                    }
                    if (!isChannelScopeRepeat) {
                        Set<Long> channelIdSet = subEntries.stream()
                                .map(r -> DynamicObjectUtils.getDynamicObjectLPkValue(r, "channel"))
                                .collect(Collectors.toSet());
                        // Channel ids are collected into a set, so fewer distinct ids than rows
                        // means a repeat. For example, channels 7, 7 and 9 give a set of size 2
                        // against 3 rows.
                        if (channelIdSet.size() != subEntries.size()) {
                            isChannelScopeRepeat = true;
                        }
                    }
                }
                if (isChannelScopeEmpty) {
                    addErrorMessage(data, "渠道范围 存在 空数据.");
                }
                if (isChannelScopeRepeat) {
                    addErrorMessage(data, "渠道范围 存在 重复数据.");
                }
            }
        }
        
    }
    
    /**
     * 处理从导入进来的单据数据
     */
    private void handleDataFromImport(ExtendedDataEntity data) {
        // Works in two passes over the flat rows. The first pass fills blank fields and totals
        // baseqty per skey; the second pass writes those totals into rows whose sum is unset.
        DynamicObject bill = data.getDataEntity();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        
        // 汇总基本数量没有被赋值时,按分配源汇总基本数量
        // 需要提前赋值
        
        // key:skey value:sumbaseqty
        Map<String, BigDecimal> sKey2SumBaseQtyMap = new HashMap<>(entries.size());
        for (DynamicObject entry : entries) {
            DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subentryentity");
            
            // 分配源key
            if (StringUtils.isEmpty(entry.getString("skey"))) {
                // Derived keys are set only when the field is blank, so values that were imported
                // explicitly are kept.
                entry.set("skey", AllotBillHandler.getSKey(entry));
            }
            
            // 渠道范围key            
            if (StringUtils.isEmpty(entry.getString("ckey"))) {
                entry.set("ckey", AllotBillHandler.getCkey(subEntries));
            }
            
            // 商品key
            if (StringUtils.isEmpty(entry.getString("pkey"))) {
                entry.set("pkey", AllotBillHandler.getPKey(entry));
            }            
            // 调拨方式
            if (StringUtils.isEmpty(entry.getString("allottype"))) {
                AllotType allotType = AllotBillHandler.getAllotType(subEntries);
                // When the handler cannot derive an allot type, the field is left blank.
                if (allotType != null) {
                    entry.set("allottype", allotType.toString());
                }
            }
            
            // skey is read after it may have been derived above, so rows whose keys were derived
            // are totalled alongside rows whose keys were given.
            String sKey = entry.getString("skey");
            // Totals baseqty per skey. For example, two rows with skey A and baseqty 5 and 3 give
            // A a total of 8.
            if (sKey2SumBaseQtyMap.containsKey(sKey)) {
                sKey2SumBaseQtyMap.put(sKey,
                        sKey2SumBaseQtyMap.get(sKey).add(entry.getBigDecimal("baseqty")));
            } else {
                sKey2SumBaseQtyMap.put(sKey, entry.getBigDecimal("baseqty"));
            }
            
            int percent = entry.getInt("percent");
            BigDecimal baseQty = entry.getBigDecimal("baseqty");
            // The stored calculation type is parsed so it can be compared with the enum constants
            // below.
            CalculateType calculateType = CalculateType.parse(entry.getString("calculatetype"));
            
            // 计算方式为比例,且比例为0后,切换为数量
            if (CalculateType.BY_PERCENT == calculateType && percent == 0 && baseQty != null
                    && baseQty.compareTo(BigDecimal.ZERO) != 0) {
                // For example, a row set to calculate by percent with percent 0 and baseqty 20 is
                // switched to by-quantity. A row whose baseqty is 0 or null keeps by-percent.
                entry.set("calculatetype", CalculateType.BY_QTY.toString());
            }
            
        }
        // This second pass is needed because a source's total is known only after every row has
        // been visited in the first pass.
        for (DynamicObject entry : entries) {
            BigDecimal sumBaseQty = entry.getBigDecimal("sumbaseqty");
            // 汇总基本数量没有被赋值
            if (sumBaseQty == null || sumBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                String sKey = entry.getString("skey");
                // Zero counts as unassigned, so an explicit zero is replaced with the source
                // total. A row that already holds a non-zero sum keeps it, even if it differs from
                // the computed total.
                entry.set("sumbaseqty", sKey2SumBaseQtyMap.get(sKey));
            }
        }
    }
}
