/*
 * Keeps sale order statuses in step with outbound stock bills. beforeReadSourceBill adds the
 * quantity and status fields for sale order sources. On unaudit, afterExcessCheck marks a row as
 * excess with a message when a delivery record in status C points at that sale order and outbound
 * entry. On audit or unaudit, afterSaveSourceBill loads the sale orders by key, derives billstatus
 * and signstatus from their outbound quantities and saves every loaded order.
 */
package kd.occ.ococic.formplugin.wb;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 出库单到销售订单回写
 *
 */
public class StockOutWriteBackSaleOrderPlugin extends AbstractWriteBackPlugIn {
	private static final Log log = LogFactory.getLog(StockOutWriteBackSaleOrderPlugin.class);
	
	@Override
	public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
		super.beforeReadSourceBill(e);
		
		// Only sale order sources get the two quantity totals and both status fields added to the
		// read.
		if("ocbsoc_saleorder".equals(e.getSrcMainType().getName())) {
			e.getFieldKeys().add("approvebaseqty");
			e.getFieldKeys().add("totaloutstockbaseqty");
			e.getFieldKeys().add("totalsignedbaseqty");
			e.getFieldKeys().add("signstatus");
			e.getFieldKeys().add("billstatus");
		}
	}
	
	/**
	 * 出库单行被签收后,销售订单不允许反审核
	 */
	@Override
	public void afterExcessCheck(AfterExcessCheckEventArgs e) {
		super.afterExcessCheck(e);
		
		String opType = this.getOpType();
		BillEntityType srcSubMainType = e.getSrcSubMainType();
		
		if("ocbsoc_saleorder".equals(srcSubMainType.getName()) && opType.equalsIgnoreCase("unaudit")) {
			DynamicObject srcActiveRow = e.getSrcActiveRow();
			DynamicObject targetActiveRow = e.getTargetActiveRow(); //出库单
			DynamicObject outBill= (DynamicObject)targetActiveRow.getParent();
			// The parent of the source row's parent is taken as the sale order, and its key
			// filters the delivery records.
			DynamicObject saleOrder = (DynamicObject)((DynamicObject)srcActiveRow.getParent()).getParent();
			// Matches delivery records on the sale order id, on the entity name and on the
			// outbound entry id stored as srcbillentryid. Only records whose billstatus is C
			// count.
			QFilter qFilter = new QFilter("deliverydetail.mainbillid", "=", saleOrder.getPkValue());
			qFilter.and("deliverydetail.mainbillentity", "=", "ocbsoc_saleorder");
			qFilter.and("deliverydetail.srcbillentryid", "=", targetActiveRow.getPkValue());
			qFilter.and("billstatus", "=", "C");
			boolean exists = QueryServiceHelper.exists("ocbsoc_delivery_record", qFilter.toArray());
			if (exists) {
				e.setExcess(true);
				e.setMessage("出库已签收，不允许反审核。");
			}
		}
	}
	
	@Override
	public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
		super.afterSaveSourceBill(e);
		
		BillEntityType srcSubMainType = e.getSrcSubMainType();
		String opType = this.getOpType();
		
		if("ocbsoc_saleorder".equals(srcSubMainType.getName()) && 
				(opType.equalsIgnoreCase("audit") ||
				 opType.equalsIgnoreCase("unaudit"))) {
			
			DynamicObject[] srcDataEntities = e.getSrcDataEntities();
			// Keys are taken from the source entities in order and passed to a full load of the
			// sale order type.
			List<Object> ids = Arrays.asList(srcDataEntities).stream().map(m -> m.getPkValue()).collect(Collectors.toList());
			DynamicObject[] saleOrders = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("ocbsoc_saleorder"));
		
			List<DynamicObject> saveValue = new ArrayList<>(srcDataEntities.length);
			for(DynamicObject srcDataEntity : saleOrders) {
				DynamicObjectCollection itemEntrys = srcDataEntity.getDynamicObjectCollection("itementry");
				// Each loaded order is queued for saving whatever its quantities turn out to be.
				saveValue.add(srcDataEntity);
				
				// Example: approved 10 and 5 against outbound 10 and 2 sum to 12. The second entry
				// still has 5 greater than 2, so billstatus becomes D and signstatus B. With
				// outbound 10 and 5, no entry exceeds its approved quantity, so billstatus becomes
				// E.
				BigDecimal allstockSum = itemEntrys.stream().map(m -> m.getBigDecimal("totaloutstockbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
				if(allstockSum.compareTo(BigDecimal.ZERO) > 0) {
					// 仍有分录的审批数量大于累计出库数量时为 D，否则为 E
					long count = itemEntrys.stream().filter(m -> m.getBigDecimal("approvebaseqty").compareTo(m.getBigDecimal("totaloutstockbaseqty")) > 0).count();
					srcDataEntity.set("billstatus", count > 0 ? "D" : "E");
					srcDataEntity.set("signstatus", "B");
				}else {
					// A total outbound of zero or less resets billstatus to C and signstatus to A.
					srcDataEntity.set("billstatus", "C");
					srcDataEntity.set("signstatus", "A");
				}
			}
			DynamicObject[] saveValues = saveValue.toArray(new DynamicObject[saveValue.size()]);
			
			// All orders are saved in one call, including those whose status did not change.
			SaveServiceHelper.save(saveValues);
		}
	}
}
