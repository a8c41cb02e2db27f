/*
 * Recomputes a return order's return status from its entry quantities and saves it whenever a
 * return order source bill is audited or unaudited. beforeReadSourceBill adds the quantity and
 * status fields so they are read. afterSaveSourceBill then loads the affected return orders by
 * primary key through querySrcData. getReturnOrderSaveValues sums each order's entries, and
 * setSaleReturnStatus writes the status before one batch save.
 */
package kd.occ.ococic.formplugin.wb;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 出库单到销售退货单回写
 *
 */
public class StockOutToB2BReturnOrderWriteBackPlugin extends AbstractWriteBackPlugIn {
	
	@Override
	public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
		super.beforeReadSourceBill(e);
		
		// The three fields are appended only for the return order source type, so other source
		// bills keep their default field set.
		if("ocbsoc_returnorder".equals(e.getSrcMainType().getName())) {
			e.getFieldKeys().add("baseqty");
			e.getFieldKeys().add("sumsalereturnbaseqty");
			e.getFieldKeys().add("salereturnstatus");
		}
	}
	
	/**
	 * 保存后回写
	 */
	@Override
	public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
		BillEntityType srcSubMainType = e.getSrcSubMainType();
		String opType = this.getOpType();
		
		// Starts empty, so for any other source type or operation the save below is skipped.
		List<DynamicObject> saveValue = new ArrayList<>(16);
		
		if("ocbsoc_returnorder".equals(srcSubMainType.getName()) && 
							(opType.equalsIgnoreCase("audit") || 
							opType.equalsIgnoreCase("unaudit"))) {
			DynamicObject[] srcDataEntities = e.getSrcDataEntities();
			// The map is keyed by primary key, which getReturnOrderSaveValues uses to match each
			// source entity to its loaded copy.
			Map<Object, DynamicObject> returnOrderMap = this.querySrcData(srcDataEntities, "ocbsoc_returnorder");
		
			saveValue = this.getReturnOrderSaveValues(returnOrderMap, srcDataEntities);
		}
		if(!CollectionUtils.isEmpty(saveValue)) {
			DynamicObject[] saveValues = saveValue.toArray(new DynamicObject[saveValue.size()]);
			
			SaveServiceHelper.save(saveValues);
		}
	}
	
	/**
	 * 查询源单数据
	 * @param srcDataEntities
	 * @param sourceEntity
	 * @return
	 */
	private Map<Object, DynamicObject> querySrcData(DynamicObject[] srcDataEntities, String sourceEntity) {
		if(srcDataEntities == null) {
			return new HashMap<>(0);
		}
		// The set drops duplicate primary keys before the cache load.
		Set<Object> srcPkValues = new HashSet<>(srcDataEntities.length);
		
		for(DynamicObject srcDataEntity : srcDataEntities) {
			srcPkValues.add(srcDataEntity.getPkValue());
		}
		return BusinessDataServiceHelper.loadFromCache(srcPkValues.toArray(), MetadataServiceHelper.getDataEntityType(sourceEntity));
	}
	
	/**
	 * 按分录数量汇总计算退货单的退货状态
	 * @param returnOrderMap
	 * @param srcDataEntities
	 * @return
	 */
	private List<DynamicObject> getReturnOrderSaveValues(Map<Object, DynamicObject> returnOrderMap, DynamicObject[] srcDataEntities){
		// Nothing loaded means an empty list, so afterSaveSourceBill saves nothing.
		if(returnOrderMap == null || returnOrderMap.size() <= 0 ) {
			return new ArrayList<>(0);
		}
		List<DynamicObject> saveValue = new ArrayList<>(returnOrderMap.size());
		
		for(DynamicObject srcEntity : srcDataEntities) {
			// Each source entity is expected to have been loaded by querySrcData under the same
			// key.
			DynamicObject returnOrderDynObj = returnOrderMap.get(srcEntity.getPkValue());
			DynamicObjectCollection itementry = returnOrderDynObj.getDynamicObjectCollection("itementry");
			// Orders without entries are not added to the save list and keep their current status.
			if(!CollectionUtils.isEmpty(itementry)) {
				// Example: two entries with returned base quantities 3 and 2 and base quantities 5
				// and 5 give totals of 5 and 10, which setSaleReturnStatus turns into D.
				BigDecimal totalReturnInstockBaseQty = itementry.stream().map(m -> m.getBigDecimal("sumsalereturnbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
				BigDecimal totalBaseQty = itementry.stream().map(m -> m.getBigDecimal("baseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
				this.setSaleReturnStatus(totalReturnInstockBaseQty, totalBaseQty, returnOrderDynObj);
				saveValue.add(returnOrderDynObj);
			}
		}
		return saveValue;
	}

	/**
	 * 根据累计退货数量与基本数量设置退货状态
	 * @param totalReturnInstockBaseQty
	 * @param totalBaseQty
	 * @param returnOrderDynObj
	 */
	private void setSaleReturnStatus(BigDecimal totalReturnInstockBaseQty, BigDecimal totalBaseQty, DynamicObject returnOrderDynObj) {
		// A returned total of zero or less gives A. A positive total equal to the base total gives
		// E; for instance, compareTo treats 10.00 and 10 as equal. Any other positive total,
		// including one above the base total, gives D.
		if(totalReturnInstockBaseQty.compareTo(BigDecimal.ZERO) > 0) {
			if(totalReturnInstockBaseQty.compareTo(totalBaseQty) == 0) { //全部退回
				returnOrderDynObj.set("salereturnstatus", "E");
			}else {
				returnOrderDynObj.set("salereturnstatus", "D"); //部分退回
			}
		}else {
			returnOrderDynObj.set("salereturnstatus", "A"); //尚无退货数量
		}
	}
}
