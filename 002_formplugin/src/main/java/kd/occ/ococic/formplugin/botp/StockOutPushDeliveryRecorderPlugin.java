/*
 * Runs after a sale order is converted into delivery records and fills in each target record from
 * its source orders. For every record it collects the distinct nonzero mainbillid values of its
 * deliverydetail rows and loads those ocbsoc_saleorder bills. It then copies header values from
 * the first loaded order, finds a default warehouse for the record's customer, and copies prices,
 * tax and the warehouse onto each detail row that matches an order entry. Finally, it recomputes
 * each row's amount and amountandtax from the first order's currency, exchange rate and precision.
 */
package kd.occ.ococic.formplugin.botp;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.occ.ocbase.business.helper.changemodel.AmountHelper;
import kd.occ.ocbase.business.helper.changemodel.CurrencyHelper;

/**
 * <p>销售单->交货单（订单关联交货）字段映射</p>
 *
 */
public class StockOutPushDeliveryRecorderPlugin extends AbstractConvertPlugIn {
	@Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();         // 获取目标单的扩展实体
        // 目标单主实体标识
        String tgtMainType = getTgtMainType().toString();
        if (entitySet == null) {
            return;
        }
        // Only the main entities of the target type are handled, and each one is processed on its
        // own.
        ExtendedDataEntity[] extendedDataEntities = entitySet.FindByEntityKey(tgtMainType);// 获取主实体
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject deliveryrecord = extendedDataEntity.getDataEntity();
            DynamicObjectCollection deliverydetails = deliveryrecord.getDynamicObjectCollection("deliverydetail");

            // Rows whose mainbillid is 0 are dropped, and distinct makes sure each order is loaded
            // once even when several rows share it.
            List<Long> saleOrderIdset = deliverydetails.stream()
            										   .filter(r -> r.getLong("mainbillid")!=0)
            										   .map(t -> t.getLong("mainbillid"))
					                                   .distinct()
					                                   .collect(Collectors.toList());
            if (saleOrderIdset == null || saleOrderIdset.isEmpty()) {
                // A record with no linked order is left exactly as the conversion produced it.
                continue;
            }
            
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType("ocbsoc_saleorder");
            // The orders are loaded with their full metadata so the nested itementry and
            // subentryentity collections can be read later.
            DynamicObject[] saleOrderArray = BusinessDataServiceHelper.load(saleOrderIdset.toArray(),entityType);
            initDeliveryRecordInfoBySaleOrder(saleOrderArray,deliveryrecord);
            
        }
    }
	   
	/**
	 * Header fields and the amount settings come only from saleOrderArray[0]; if a record draws on
	 * several orders with different values, the first loaded order wins.
	 */
	public void initDeliveryRecordInfoBySaleOrder(DynamicObject[] saleOrderArray,DynamicObject deliveryrecord) {
		   // 无源单不处理
        if (saleOrderArray == null || saleOrderArray.length == 0) {
            return;
        }

		deliveryrecord.set("saleorgid", saleOrderArray[0].get("saleorgid"));
     	// 配送商
    	deliveryrecord.set("owner", saleOrderArray[0].get("salechannelid"));
    	// 含税
    	deliveryrecord.set("hastax", saleOrderArray[0].get("istax"));
    	// 结算币别
    	deliveryrecord.set("settlecurrency", saleOrderArray[0].get("settlecurrencyid"));
    	// 交易类型 赠品 正销 全部
    	DynamicObject billTypeParameter = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter("ocbsoc_saleorder",
    			"ocbsoc_saleorder_btparam", saleOrderArray[0].getLong("billtypeid_id"));
    	// The trade type is not stored on the order; it is read from the bill-type parameter that
    	// belongs to the first order's billtypeid_id.
    	String tradetype = billTypeParameter.getString("tradetype");
    	// 正销赠品
    	deliveryrecord.set("pursalemodel", tradetype);
    	
    	// The customer id is read from the delivery record itself, not from the order, and is 0
    	// when no customer is set.
    	long customerid = deliveryrecord.getLong("customer.id");
    	//获取默认仓库
    	long defaultwarehouseId = getWareHouseID(customerid);
    	
    	DynamicObject warehouse = null;
    	// A warehouse is loaded only for a positive id; otherwise warehouse stays null, and
    	// matched rows get their stockid set to null.
    	if (defaultwarehouseId > 0) {
    		warehouse = BusinessDataServiceHelper.loadSingle(defaultwarehouseId, "ococic_warehouse");
    	}

        // 获取源单中需要携带的字段
    	Map<Long, DynamicObject> saleorderEntryMap = new HashMap<>();
        // Every entry is keyed both by its own id and by the ids of its sub-entries. For example,
        // entry 100 with sub-entries 501 and 502 yields keys 501, 502 and 100, all pointing to
        // entry 100, so a row can reference either level.
        for (DynamicObject saleOrder : saleOrderArray) {
            DynamicObjectCollection saleorderEntryCollection = saleOrder.getDynamicObjectCollection("itementry");
            for(DynamicObject saleOrderEntry : saleorderEntryCollection) {
            	List<Long> subEntryIds = saleOrderEntry.getDynamicObjectCollection("subentryentity").stream()
            			.map(r -> r.getLong("id")).collect(Collectors.toList());
            	for(long subEntryId:subEntryIds) {        		
            		saleorderEntryMap.put(subEntryId, saleOrderEntry);
            	}
            }
            // putAll runs after the sub-entry keys are added, so an entry id equal to an earlier
            // key replaces it; the merge function keeps the later entry for duplicate ids.
            saleorderEntryMap.putAll(saleorderEntryCollection.stream()
	            .collect(Collectors.toMap(r -> r.getLong("id"), k -> k, (key1, key2) -> key2)));
        }

        // 遍历目标单,给交货要求赋值
        DynamicObjectCollection deliveryrecordEntryCollection = deliveryrecord.getDynamicObjectCollection("deliverydetail");
        for (DynamicObject deliveryrecordEntry : deliveryrecordEntryCollection) {
        	// 获取源单分录
            long mainBillEntryId = deliveryrecordEntry.getLong("mainbillentryid");	//上游单据子分录
            // Rows whose mainbillentryid has no key in the map keep the values the conversion gave
            // them, including stockid.
            if(saleorderEntryMap.containsKey(mainBillEntryId)) {
            	DynamicObject saleorderEntry = saleorderEntryMap.get(mainBillEntryId);
            	deliveryrecordEntry.set("taxprice", saleorderEntry.get("taxprice"));	// 含税单价
            	deliveryrecordEntry.set("price", saleorderEntry.get("price"));			// 不含税单价
            	deliveryrecordEntry.set("discountamount", saleorderEntry.get("discountamount"));	// 折扣额
            	deliveryrecordEntry.set("taxamount", saleorderEntry.get("tax"));	// 税额
            	deliveryrecordEntry.set("taxrate", saleorderEntry.get("taxrate"));	// 税率
            	deliveryrecordEntry.set("stockid", warehouse);	// 仓库
            }
        }
        // Amounts are computed last because processAmount reads the price, taxprice and taxrate
        // that were just copied onto the rows.
        processAmount(saleOrderArray[0],deliveryrecord);//处理金额
	}
	
	/**
	 * 订单执行，处理订单的金额信息
	 * 
	 * @param bill
	 */
	private void processAmount(DynamicObject bill, DynamicObject deliveryorder) {

		boolean isTax = bill.getBoolean("istax");

		BigDecimal exChangeRate = null;
		// A precision of 10 is used as a fallback when no currency or settlement currency provides
		// amtprecision.
		int settlePrecision = 10;
		int currencyPrecision = 10;

		exChangeRate = bill.getBigDecimal("exchangerate");
		// 结算币别
		DynamicObject settleCurrency = bill.getDynamicObject("settlecurrencyid");
		// 本位币
		DynamicObject currency = bill.getDynamicObject("basecurrencyid");
		// 汇率表
		DynamicObject exRateTable = bill.getDynamicObject("exchangeratetable");

		// 获取结算组织
		DynamicObject org = bill.getDynamicObject("settleorgid");

		// Without a settlement org, neither a missing base currency nor a missing rate table is
		// looked up, and both precisions stay at 10.
		if (org != null) {
			Long orgId = (Long) org.getPkValue();
			// 本位币
			if (currency == null) {
				currency = CurrencyHelper.getCurrency(orgId);
				deliveryorder.set("basecurrencyid", currency);
			}
			// 精度
			if (currency != null)
				currencyPrecision = currency.getInt("amtprecision");
			// 结算币别精度
			if (settleCurrency != null) {
				settlePrecision = settleCurrency.getInt("amtprecision");
			}
			// 汇率表
			if (exRateTable == null) {
				exRateTable = CurrencyHelper.getExRateTable(orgId);
				// The looked-up rate table is written back to the source order, not to the
				// delivery record.
				bill.set("exchangeratetable", exRateTable);
			}
		}

		// A rate is looked up only when the order's rate is missing or zero and all four inputs
		// are present. Otherwise the null or zero value is passed on to the amount calculation as
		// it is.
		if (exChangeRate == null || exChangeRate.compareTo(BigDecimal.ZERO) == 0) {
			Date bizTime = bill.getDate("exratedate");
			if (currency != null && settleCurrency != null && exRateTable != null && bizTime != null) {
				Long curId = (Long) currency.getPkValue();
				Long settleCurId = (Long) settleCurrency.getPkValue();
				Long exRateTableId = (Long) exRateTable.getPkValue();
				// The lookup converts from the settlement currency to the base currency, using the
				// rate valid on the order's exratedate.
				exChangeRate = CurrencyHelper.getExChangeRate(settleCurId, curId, exRateTableId, bizTime);
				bill.set("exchangerate", exChangeRate);
			}

		}

		DynamicObjectCollection entrys = deliveryorder.getDynamicObjectCollection("deliverydetail");
		for (DynamicObject entry : entrys) {
			BigDecimal qty = entry.getBigDecimal("deliverqty");
			BigDecimal price = entry.getBigDecimal("price");
			BigDecimal priceAndTax = entry.getBigDecimal("taxprice");
			BigDecimal taxRate = entry.getBigDecimal("taxrate");
			// The discount type is always null here, and only the row's discount rate is passed to
			// AmountHelper.
			String discountType = null;
			BigDecimal discountRate = null;
			discountRate = entry.getBigDecimal("discount");

			// A row with a null deliverqty is skipped and keeps whatever amounts it already had.
			if (qty != null) {
				Map<String, Object> amountMap = AmountHelper.getAmount(qty, isTax, price, priceAndTax, taxRate,
						discountType, discountRate, exChangeRate, settlePrecision, currencyPrecision);

				// Only amount and amountandtax are taken from the result map; any other keys in it
				// are ignored.
				entry.set("amount", amountMap.get("amount"));
				entry.set("amountandtax", amountMap.get("amountandtax"));

			}
		}

	}
	
    /**
     * Returns the id of a warehouse owned by the given channel that is flagged for both delivery
     * and return, is enabled and has status C. It returns 0 when the input is null or no warehouse
     * matches.
     */
    public Long getWareHouseID(Long outChannelID) {
		
    	if(outChannelID == null) {
    		return 0L;
    	}
    	QFilter channelidFilter = new QFilter("ownerchannelid", "=", outChannelID);
    	QFilter isdelivery = new QFilter("isdelivery", "=", "1");
    	QFilter isreturn = new QFilter("isreturn", "=", "1");
    	QFilter enableFilter = new QFilter("enable", "=", "1");
    	QFilter statusFilter = new QFilter("status", "=", "C");
    	channelidFilter.and(isdelivery);
    	channelidFilter.and(isreturn);
    	channelidFilter.and(enableFilter);
    	channelidFilter.and(statusFilter);
    	// queryOne returns a single row even when several warehouses match the filters.
    	DynamicObject channelObj = this.commonQueryOne("ococic_warehouse", "id", channelidFilter);
    	
    	if(channelObj != null) {
    		return channelObj.getLong("id");
    	}
		
		return 0L;
	}
    
    /**
     * Returns null without querying when any argument is null; otherwise it returns the first
     * matching row with only targetField selected.
     */
    public DynamicObject commonQueryOne (String metaName,String targetField,QFilter filter) {
    	
    	if (null != metaName && null != targetField && null != filter) {
    		
    		return QueryServiceHelper.queryOne(metaName,targetField,filter.toArray());
		}
    	
		return null;
    }
    
    /**
     * Looks up the enabled location marked as default within the given warehouse and returns its
     * id, or 0 when the warehouse is null or no such location exists.
     */
    public Long getDefaultLocationId(Long warehouseId) {
    	if(warehouseId == null ) {
    		return 0L;
    	}
    	
    	QFilter warehouseidFilter = new QFilter("warehouseid", "=", warehouseId);
    	QFilter isDefaultFilter = new QFilter("isdefault", "=", true);
    	QFilter isEnableFilter = new QFilter("enable", "=", "1");
    	warehouseidFilter.and(isDefaultFilter);
    	warehouseidFilter.and(isEnableFilter);
    	
    	DynamicObject location = this.commonQueryOne("ococic_location", "id", warehouseidFilter);
    	if(location != null) {
    		return location.getLong("id");
    	}
    	return 0L;
    }
    
}
