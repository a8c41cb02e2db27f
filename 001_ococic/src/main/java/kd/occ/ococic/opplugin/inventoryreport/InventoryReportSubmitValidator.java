/*
 * Validates brand inventory reports on submit. It collects the sequence numbers of lines whose
 * quantity is exactly zero and adds one warning per report listing them. It does not raise an
 * error, so the submit is not blocked outright.
 */
package kd.occ.ococic.opplugin.inventoryreport;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.occ.ocbase.common.util.CommonUtils;

/**
 * @apiNote : 品牌库存报告-提交校验器
 */
public class InventoryReportSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        for (ExtendedDataEntity data : dataEntitys) {
            DynamicObject billDynObj = data.getDataEntity();
            // 分录
            DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("entryentity");
            List<Integer> seqList = new ArrayList<>(entryColl.size());
            for (DynamicObject entryDynObj : entryColl) {
                // 数量为0
                if (entryDynObj.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0) {
                    seqList.add(entryDynObj.getInt("seq"));
                }
            }
            if (!CommonUtils.isNull(seqList)) {
                String seqStr = StringUtils.join(seqList.toArray(), ',');
                addWarningMessage(data, MessageFormat.format("第{0}行存在库存为0的分录，请确认", seqStr));
            }
        }
    }
}
