/*
 * Reverses a channel inbound bill's stock effects when it is unaudited. After the unaudit
 * validators pass, the collected bill ids go to three helpers in order: serial records, then lot
 * deletion, then the channel inventory ledger. The ledger step returns error messages keyed by
 * bill id. Each message becomes an operation error on the matching bill, and the batch's data
 * entities are then emptied.
 */
package kd.occ.ococic.opplugin.inbill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.occ.ococic.business.channelinv.ChannelInvAccHelper;
import kd.occ.ococic.business.helper.LotHelper;
import kd.occ.ococic.business.helper.SnMainFileHelper;
import kd.occ.ococic.util.CommonUtils;
import kd.occ.ococic.validator.inbill.ChannelInBillUnAuditSNValidator;
import kd.occ.ococic.validator.invacc.InvAccUpdateUnAuditValidator;

/**
 * @apiNote : 渠道入库单-供销类/端到端 -反审核OP
 */
public class ChannelInBillUnAuditOp extends AbstractOperationServicePlugIn {
    /**
     * Loads the line fields the validators and helpers read, such as source entry links and the
     * gift flag, alongside lot and serial data.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("itemid");
        e.getFieldKeys().add("lotnumberid");    //批号
        e.getFieldKeys().add("lotnumber");
        e.getFieldKeys().add("projectid");     //项目
        e.getFieldKeys().add("producedate");   //生产日期
        e.getFieldKeys().add("expirydate");    //失效日期
        e.getFieldKeys().add("serialqty");     //序列号数量
        e.getFieldKeys().add("serialnumber");  //序列号
        e.getFieldKeys().add("serialid");     //序列号

        e.getFieldKeys().add("billentry.seq");
        e.getFieldKeys().add("ispresent");     //是否赠品
        e.getFieldKeys().add("sourceentryid");
        e.getFieldKeys().add("srcbillentity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ChannelInBillUnAuditSNValidator());
        e.addValidator(new InvAccUpdateUnAuditValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        List<Long> billIdList = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            billIdList.add(bill.getLong("id"));
        }
        // 1.序列号处理
        SnMainFileHelper.saveSnMainFileByUnAudit(billIdList, "ococic_channelinbill");
        // 2.批号
        LotHelper.deleteLot(billIdList, "ococic_channelinbill");
        // 3.更新渠道库存账
        Map<Long, List<String>> errorMessageData = ChannelInvAccHelper.updateChannelInvAccByBillUnAudit(billIdList, "ococic_channelinbill");
        // With no error data the ledger update is complete and the bills continue normally.
        if (CommonUtils.isNull(errorMessageData)) {
            return;
        }
        if (!CommonUtils.isNull(errorMessageData)) {
            for (Map.Entry<Long, List<String>> errorMessageEntry : errorMessageData.entrySet()) {
                List<String> errorMessages = errorMessageEntry.getValue();
                //校验不通过
                for (DynamicObject bill : bills) {
                    // The Long key is unboxed, so this compares id values, not object identity.
                    if (bill.getLong("id") != errorMessageEntry.getKey()) {
                        continue;
                    }
                    OperateErrorInfo errorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error, bill.getPkValue());
                    // Only the first message of each bill's list is shown.
                    errorInfo.setMessage(errorMessages.get(0));
                    operationResult.addErrorInfo(errorInfo);
                }
            }
            // One failing bill empties the whole array. Later steps of this operation then process
            // none of the batch's bills, including those without errors.
            e.setDataEntities(new DynamicObject[0]);
        }
    }
}
