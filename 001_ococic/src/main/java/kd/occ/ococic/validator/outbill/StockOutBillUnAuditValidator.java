/*
 * Stops unaudit of a channel outbound bill once its entries have been pushed on into delivery
 * records. For each bill, validate gathers the ids of its billentry rows and asks BotpHelper
 * whether ococic_channeloutbill billentry rows were pushed to ocbsoc_delivery_record
 * deliverydetail rows. A positive answer adds one error message to that bill.
 */
package kd.occ.ococic.validator.outbill;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.occ.ocbase.business.helper.BotpHelper;

public class StockOutBillUnAuditValidator extends AbstractValidator {

    /* (non-Javadoc)
     * @see kd.bos.entity.validate.AbstractValidator#validate()
     */
    @Override
    public void validate() {
        for(ExtendedDataEntity v: dataEntities){
            alreadyPushDeliveryOrder(v);
        }
    }

    /**
     * 是否已下推了发货记录
     */
    private void alreadyPushDeliveryOrder(ExtendedDataEntity billDataEntity){
        //判断出库单分录是否已下推发货记录
        boolean isPush= false;
        DynamicObject data = billDataEntity.getDataEntity();
        DynamicObjectCollection entrys = data.getDynamicObjectCollection("billentry");
        // Entry ids are collected into a set and passed as one array, so each bill needs one push
        // lookup.
        Set<Long> enrtyIdSet = entrys.stream().map(v->v.getLong("id")).collect(Collectors.toSet());
        isPush = BotpHelper.isSourcePushTarget("ococic_channeloutbill","billentry","ocbsoc_delivery_record","deliverydetail",enrtyIdSet.toArray(new Long[0]));
        if(isPush){
            addErrorMessage(billDataEntity,"渠道出库单已下推发货记录，不允许反审核");
            return;
        }
    }
}
