/*
 * Runs the serial number checks of SnMainFileHelper over a whole batch of bills on save and routes
 * each returned message back to its bill. validate indexes the bills by primary key and passes all
 * of them to checkSnByBill, together with the entity type name of the first bill. It then adds
 * each message from the returned map, which is keyed by bill id, to the matching bill.
 */
package kd.occ.ococic.validator.sn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.occ.ococic.business.helper.SnMainFileHelper;
import kd.occ.ococic.util.CommonUtils;

public class SerialNumberSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        // If two entities share a pk, the later one replaces the earlier one in this map.
        Map<Object,ExtendedDataEntity> billIdToDataEntityMap=new HashMap<>(this.dataEntities.length);
        List<DynamicObject> billDynObjList=new ArrayList<>(this.dataEntities.length);
        for( int dataEntityIndex=0;dataEntityIndex<this.dataEntities.length;dataEntityIndex++){
            ExtendedDataEntity extendedDataEntity=this.dataEntities[dataEntityIndex];
            Object billId=extendedDataEntity.getBillPkId();
            billIdToDataEntityMap.put(billId,extendedDataEntity);
            billDynObjList.add(extendedDataEntity.getDataEntity());
        }

        // get(0) needs at least one data entity. The whole batch is checked as if it had the first
        // bill's entity type.
        Map<Long,List<String>> errorMessageData = SnMainFileHelper.checkSnByBill(billDynObjList,billDynObjList.get(0).getDataEntityType().getName());
        if(CommonUtils.isNull(errorMessageData)){
            return;
        }

        ExtendedDataEntity errorDataEntity=null;
        for (Map.Entry<Long, List<String>> errorMessageEntry : errorMessageData.entrySet()) {
            Object billId = errorMessageEntry.getKey();
            // The helper's bill id is looked up against the keys taken from getBillPkId, and every
            // message in its list is added to that one bill.
            errorDataEntity = billIdToDataEntityMap.get(billId);

            List<String> errorMessages = errorMessageEntry.getValue();
            for (String errorMessage : errorMessages ) {
                this.addErrorMessage(errorDataEntity,errorMessage);
            }
        }
    }
}
