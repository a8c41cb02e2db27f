/*
 * Updates the channel inventory ledger when brand inventory reports are audited. The report ids go
 * to the ledger helper. For each id returned with error messages, the first message is recorded as
 * an error on that report. If any report has errors, the operation's data entities are cleared.
 */
package kd.occ.ococic.opplugin.inventoryreport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.occ.ococic.business.channelinv.ChannelInvAccHelper;
import kd.occ.ococic.util.CommonUtils;

/**
 * @apiNote : 品牌库存报告 -审核OP
 */
public class InventoryReportAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        List<Long> billIdList = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            billIdList.add(bill.getLong("id"));
        }
        // 1.更新渠道库存账
        Map<Long, List<String>> errorMessageData = ChannelInvAccHelper.updateChannelInvAccByBillAudit(billIdList, "ococic_inventoryreport");
        if (!CommonUtils.isNull(errorMessageData)) {
            for (Map.Entry<Long, List<String>> errorMessageEntry : errorMessageData.entrySet()) {
                List<String> errorMessages = errorMessageEntry.getValue();
                //校验不通过
                for (DynamicObject bill : bills) {
                    if (bill.getLong("id") != errorMessageEntry.getKey()) {
                        continue;
                    }
                    OperateErrorInfo errorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error, bill.getPkValue());
                    errorInfo.setMessage(errorMessages.get(0));
                    operationResult.addErrorInfo(errorInfo);
                }
            }
            // Clearing the array drops every report in the batch from later steps, not only the
            // failing ones.
            e.setDataEntities(new DynamicObject[0]);
        }
    }
}
