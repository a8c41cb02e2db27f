/*
 * Runs the unaudit check for a batch of channel inventory update bills in the same way as the
 * audit check, but calls the helper's unaudit method. The helper gets all bill IDs in one call and
 * returns messages grouped by ID. Those messages are mapped back to their bills and added as
 * errors.
 */
package kd.occ.ococic.validator.invacc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.occ.ococic.business.channelinv.ChannelInvAccHelper;

/**
 * 渠道库存更新单——反审核校验器
 */
public class InvAccUpdateUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        Map<Object, ExtendedDataEntity> billIdToDataEntityMap = new HashMap<>(dataEntities.length);
        List<Long> billIdList = new ArrayList<>(dataEntities.length);
        ExtendedDataEntity extendedDataEntity = null;
        for (int dataEntityIndex = 0; dataEntityIndex < dataEntities.length; dataEntityIndex++) {
            extendedDataEntity = dataEntities[dataEntityIndex];
            Object billId = extendedDataEntity.getBillPkId();
            // 将单据 ID 和 ExtendedDataEntity 数据缓存
            billIdToDataEntityMap.put(billId, extendedDataEntity);
            // 将 Id 放入列表中
            billIdList.add(Long.valueOf(billId.toString()));
        }

        // 执行单据校验，并返回错误信息，结构：<单据ID, 错误信息>
        Map<Long, List<String>> errorMessageData = ChannelInvAccHelper.checkChannelInvAccDataByBillUnAudit(billIdList, dataEntities[0].getDataEntity().getDataEntityType().getName());
        // When the result map is empty, validation ends without adding any error.
        if (errorMessageData.isEmpty()) {
            return;
        }

        // 循环填充错误信息
        ExtendedDataEntity errorDataEntity = null;
        for (Map.Entry<Long, List<String>> errorMessageEntry : errorMessageData.entrySet()) {
            Object billId = errorMessageEntry.getKey();
            // 查询单据
            errorDataEntity = billIdToDataEntityMap.get(billId);
            List<String> errorMessages = errorMessageEntry.getValue();
            for (String errorMessage : errorMessages) {
                addErrorMessage(errorDataEntity, errorMessage);
            }
        }
    }
}
