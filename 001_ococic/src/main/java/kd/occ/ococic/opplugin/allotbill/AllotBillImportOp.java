/*
 * Filters imported transfer bill rows before the platform's batch save. Each row is passed to
 * validBillData; a row that gets a non-empty message is logged as failed at its starting row index
 * and dropped, and the remaining rows go to the inherited save.
 */
package kd.occ.ococic.opplugin.allotbill;

import java.util.Iterator;
import java.util.List;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * @Description 渠道库存调拨单导入控制
 **/
public class AllotBillImportOp extends BatchImportPlugin {

    @Override
    public ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        Iterator<ImportBillData> it = rowdatas.iterator();
        while (it.hasNext()) {
            ImportBillData data = it.next();
            // 校验单据
            String validMsg = this.validBillData(data);
            // 如果校验结果有异常信息，则记录，并将数据不提交保存
            if (StringUtils.isNotEmpty(validMsg)) {
                logger.log(data.getStartIndex(), validMsg).fail();
                // Removing through the iterator keeps the traversal valid while rows are dropped
                // from the list being walked.
                it.remove();
            }
        }
        return super.save(rowdatas, logger);
    }

    /**
     * 导入逻辑校验，返回非空信息时该行不导入
     */
    public String validBillData(ImportBillData data) {
        return null;
    }
}
