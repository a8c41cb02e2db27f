/*
 * For each stock-in bill row whose item uses lots and that has a lot number, looks up the lot
 * master (ococic_lot) and writes its id into the row's lotnumberid_id; no error messages are
 * added, rows are only updated. validate walks every bill and row, and checkItemLotNumber picks
 * one of two lookups from the bill header's inway. When inway is "1", the lots with that number
 * for the row's item are grouped by auxiliary property and matched to the row's auxptyid, but only
 * during save or submit. Otherwise the first enabled lot with that item and number is used. Both
 * paths first require some lot with the number to exist, checked by number alone through
 * checkLotExist.
 */
package kd.occ.ococic.validator.inbill;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ococic.util.StringUtils;

/**
 * <p>入库单据分录反写批号id</p>
 */
public class StockinBillWriteLotIdValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Each bill in the batch is visited, and every row of billentry is passed on with its
        // 0-based position.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            // 单据分录集合
            DynamicObjectCollection entries = entity.getDynamicObjectCollection("billentry");
            for (int i = 0; i < entries.size(); i++) {
                // 单据分录
                DynamicObject entry = entries.get(i);
                // 校验分录
                validateEntryData(dataEntity, entry, i);
            }
        }
    }


    /**
     * 校验分录数据
     *
     * @param entry   单据分录
     * @param rowNo 序号
     */
    private void validateEntryData(ExtendedDataEntity dataEntity, DynamicObject entry, int rowNo) {
        //校验批号
       checkItemLotNumber(dataEntity, entry, rowNo);

    }

    /**
     * 校验批号
     */
    private void checkItemLotNumber(ExtendedDataEntity dataEntity, DynamicObject rowObj, int rowNo) {

        // Rows with no item are skipped; itemid is read as a reference object, so its enablelot
        // flag is available here.
        if(rowObj == null || rowObj.get("itemid")==null){
            return;
        }
        DynamicObject item = (DynamicObject)rowObj.get("itemid");
        boolean enableFlag = item.getBoolean("enablelot");//是否启用批号
        if(enableFlag){
            //校验单据分录中的列值
            String lotNum = (String)rowObj.get("lotnumber");
            // A lot-enabled row without a lot number keeps whatever lotnumberid_id it already has.
            if (StringUtils.isEmpty(lotNum)){
                return;
            }
            //反向流程按物料、辅助属性回写批号id
           if( isOppositeDirection(dataEntity, rowNo)){
               checkInWayBatchArchive(dataEntity, rowNo, rowObj);
            }else{
                //按物料和批号回写批号id
                checkItemBatchNumberExists(dataEntity, rowNo,  rowObj);
            }
        }
    }
    /**
     * 校验物料对应的批号是否存在，存在则回写批号id
     */
    private void checkItemBatchNumberExists(ExtendedDataEntity dataEntity, int rowNo, DynamicObject rowObj) {
        boolean status = false;
        if(null!=rowObj){
            // This existence check matches on number only, across all items, so it passes even if
            // the lot belongs to another item; the item is applied in the next query.
            status=checkLotExist((String)rowObj.get("lotnumber"));
            if(status == false){
                return;
            }

            Long lotID = checkLotNumberReverse(((DynamicObject)rowObj.get("itemid")).getPkValue().toString(), rowObj.get("lotnumber").toString());
            // checkLotNumberReverse returns 0 when nothing matches, so only a positive id is
            // written. Example: item 100 with lot "A" enabled as id 55 gives lotnumberid_id = 55;
            // if lot "A" exists for item 100 only as disabled, the row is unchanged.
            if(lotID.compareTo(0L)>0){
                rowObj.set("lotnumberid_id",lotID);
            }

        }
    }

    /**
     * 按批号、物料查询批号档案，保存或提交时按辅助属性回写批号id
     */
    private void checkInWayBatchArchive(ExtendedDataEntity dataEntity, int rowNo, DynamicObject rowObj) {
        boolean existFlag = true;
        if(rowObj!=null){
            existFlag = checkLotExist(rowObj.get("lotnumber").toString());
            if(existFlag == false){
                return;
            }
            long itemId = DynamicObjectUtils.getDynamicObjectLPkValue(rowObj,"itemid");
            String LotNumber = rowObj.getString("lotnumber");
            // Unlike the forward path, this query does not filter on enable, so disabled lots can
            // also be matched here.
            DynamicObjectCollection lotColl = QueryServiceHelper.query("ococic_lot", String.join(",", "id","auxptyid"),
                new QFilter[]{new QFilter("number", "=", LotNumber).and(new QFilter("itemid", "=", itemId))});
            if(CommonUtils.isNull(lotColl)){
                return;
            }
            // For any other operation key the reverse path finds the lots but writes nothing.
            if("save".equals(this.getOperateKey()) || "submit".equals(this.getOperateKey())){
                long auxptyId = DynamicObjectUtils.getPkValue(rowObj,"auxptyid");
                // Grouping by auxptyid lets the row's own auxiliary property select the lot.
                // Example: lots id 7 (aux 3) and id 8 (aux 4) with a row aux of 4 give
                // lotnumberid_id = 8; a row aux of 5 finds no group and the row is unchanged.
                Map<Long,List<DynamicObject>>  lotMap = lotColl.stream().collect(Collectors.groupingBy(obj->obj.getLong("auxptyid")));
                List<DynamicObject> list = lotMap.get(auxptyId);
                if(CommonUtils.isNull(list)){
                    return;
                }
                rowObj.set("lotnumberid_id", list.get(0).getLong("id"));
            }
        }
    }

    /**
     * 判断批号是否存在
     */
    private Boolean checkLotExist(String number) {
        boolean status = false;
        QFilter numberFilter = new QFilter("number", "=", number);
        DynamicObject[] result = BusinessDataServiceHelper.load("ococic_lot", "id",
            new QFilter[] { numberFilter});
        if(null!=result && result.length>0){
            status = true;
        }
        return status;
    }


    /**
     * 根据物料和批号查询批号主文件id
     */
    private Long checkLotNumberReverse(String itemid, String number) {
        // 0L serves as the not-found value; if several enabled lots match item and number, the
        // first loaded one wins.
        Long lotId = 0L;
        QFilter itemidFilter = new QFilter("itemid", "=", Long.parseLong(itemid));
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter numberFilter = new QFilter("number", "=", number);
        DynamicObject[] result = BusinessDataServiceHelper.load("ococic_lot", "id",
            new QFilter[] { itemidFilter,numberFilter,enableFilter});
        if(null!=result && result.length>0){
            lotId = result[0].getLong("id");
        }
        return lotId;
    }
    /**
     * 是否为反向流程
     *
     * @return 是否为反向流程
     */
    private boolean isOppositeDirection(ExtendedDataEntity dataEntity, int rowNo) {
        // Only the header value "1" counts as the reverse flow; null or any other value takes the
        // forward path.
        String inWay = dataEntity.getDataEntity().getString("inway");
        if("1".equals(inWay)){
            return true;
        }
        return false;
    }


}
