/*
 * Checks each entry row of an outbound bill on save. Quantity must be positive, an auxiliary
 * property is required when the item's material uses them, and a location is required when the
 * stock enables locations. validate hands each row and its zero-based index to the three checks.
 * Each check reports against the whole bill and writes index plus one as the row number in its
 * message.
 */
package kd.occ.ococic.validator.outbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 库存出库数据保存校验器
 */
public class StockoutBillSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		// Rows are checked independently and every check runs, so a single row can add up to three
		// messages.
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject entity = dataEntity.getDataEntity();
			DynamicObjectCollection entries = entity.getDynamicObjectCollection("billentry");
			for(int i=0;i<entries.size();i++){
				DynamicObject entry = entries.get(i);
				this.validateEntryData(dataEntity, entry, i);
			}
		}
	}

	private void validateEntryData(ExtendedDataEntity dataEntity, DynamicObject entry, int i) {
		this.checkItemQuantity(dataEntity, entry, i);
		this.checkAssistantProperties(dataEntity, entry, i);
		this.checkStockLocation(dataEntity, entry, i);
	}

	/**
	 * A location is demanded only when the row's stock has enablelocation set. A row with no stock
	 * passes.
	 */
	private void checkStockLocation(ExtendedDataEntity entity, DynamicObject rowEntity, int i) {
		if(null != rowEntity){
			DynamicObject stock = rowEntity.getDynamicObject("stockid");
			if(null != stock){
				boolean enablelocation = stock.getBoolean("enablelocation");
				if(enablelocation){
					DynamicObject stockLocation = rowEntity.getDynamicObject("stockaddrid");
					if(null == stockLocation){
						this.addErrorMessage(entity, "第"+(i+1)+"行，仓位为空，请检查。");
					}
				}
			}
		}
	}

	private void checkItemQuantity(ExtendedDataEntity entity, DynamicObject rowEntity, int rowNo) {
		if(null != rowEntity){
			BigDecimal quantity = (BigDecimal) rowEntity.get("quantity");
			// compareTo returns 0 or 1 when the quantity is zero or negative, so both fail. A
			// quantity of 0 gives 0 and fails, -1 gives 1 and fails, and 2 gives -1 and passes. A
			// missing quantity fails as well.
			if(null == quantity || BigDecimal.ZERO.compareTo(quantity) >= 0){
				this.addErrorMessage(entity, "第"+(rowNo+1)+"行， 商品数量不正确，请检查。");
			}
		}
	}
	
	private void checkAssistantProperties(ExtendedDataEntity entity, DynamicObject rowEntity, int rowNo) {
		if(null != rowEntity){
			DynamicObject item = rowEntity.getDynamicObject("itemid");
			if(null != item){
				// The isuseauxpty flag comes from a separate load of bd_material for each row that
				// has an item, keyed by the item's material.id.
				Long materialId = item.getLong("material.id");
				DynamicObject material = BusinessDataServiceHelper.loadSingle("bd_material", "isuseauxpty", new QFilter[]{new QFilter("id", "=", materialId)});
				boolean hasattr = material.getBoolean("isuseauxpty");
				if(hasattr){
					DynamicObject auxpty = rowEntity.getDynamicObject("auxptyid");
					if(null == auxpty){
						this.addErrorMessage(entity, "第"+(rowNo+1)+"行，商品启用【辅助属性】，其为必录字段。");
					}
				}
			}
		}
	}

}
