/*
 * Audits channel inbound bills. It lists the header, entry and serial sub-entry fields to load,
 * registers the common inbound-bill, serial-number and inventory-account validators, and does the
 * audit's data work when the transaction begins. That work first records serial-number master
 * files for every bill id, then updates the channel inventory accounts for the same ids. Any bill
 * the account update reports is flagged with an error, and the operation then continues with no
 * bills at all.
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
import kd.occ.ococic.business.helper.SnMainFileHelper;
import kd.occ.ococic.util.CommonUtils;
import kd.occ.ococic.validator.inbill.ChannelInBillSNValidator;
import kd.occ.ococic.validator.inbill.StockinBillCommonValidator;
import kd.occ.ococic.validator.invacc.InvAccUpdateAuditValidator;

/**
 * @description:渠道入货单-审核操作插件
 **/
public class ChannelInBillAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The keys span header, entry and serial sub-entry fields so the validators registered
        // below can read them from the loaded bills.
        e.getFieldKeys().add("supplychannelid");//供应渠道
        e.getFieldKeys().add("itemid");//物料
        e.getFieldKeys().add("auxptyid");//辅助属性
        e.getFieldKeys().add("lotnumberid");//批号
        e.getFieldKeys().add("lotnumber");//批次号

        e.getFieldKeys().add("warehouse");// BD_StockEntry/warehouse
        e.getFieldKeys().add("locationid");//BD_StockEntry/locationid
        e.getFieldKeys().add("stocktype");//库存类型
        e.getFieldKeys().add("stockstatus");//库存状态
        e.getFieldKeys().add("ownerid");//货主
        e.getFieldKeys().add("ownertype");//货主类型
        e.getFieldKeys().add("keeperid");//保管者
        e.getFieldKeys().add("keepertype");//保管者类型
        e.getFieldKeys().add("itemnumber");//物料代码
        e.getFieldKeys().add("producedate");//生产日期
        e.getFieldKeys().add("expirydate");//有效期至
        e.getFieldKeys().add("baseunitid");//基本单位
        e.getFieldKeys().add("baseqty");//基本数量
        e.getFieldKeys().add("unitid");//单位
        e.getFieldKeys().add("qty");//数量
        e.getFieldKeys().add("assistunitid");//辅助单位
        e.getFieldKeys().add("assistqty");//辅助单位数量
        e.getFieldKeys().add("inway");// 出入方向
        e.getFieldKeys().add("org");//入库组织
        e.getFieldKeys().add("sellorgchannel"); //销售组织渠道
        e.getFieldKeys().add("inchannelid"); //入(库)渠道

        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("projectid");//项目(编码)
        e.getFieldKeys().add("producedate");//生产日期
        e.getFieldKeys().add("expirydate");//有效期至
        e.getFieldKeys().add("serialqty");//数量
        e.getFieldKeys().add("serialnumber");//串号
        e.getFieldKeys().add("serialid");//串码档案(编码)

        e.getFieldKeys().add("billtypeid");//单据类型

        e.getFieldKeys().add("intype");
        e.getFieldKeys().add("settlecurrencyid");
        e.getFieldKeys().add("materialid");
        e.getFieldKeys().add("instocktime");
        e.getFieldKeys().add("serialcomment");
        e.getFieldKeys().add("billentry.seq");
        e.getFieldKeys().add("ispresent");
        e.getFieldKeys().add("saleorg");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Validators are registered in this order: shared inbound-bill checks, then serial-number
        // checks, then checks for the inventory-account update done in the transaction.
        e.addValidator(new StockinBillCommonValidator());
        e.addValidator(new ChannelInBillSNValidator());
        e.addValidator(new InvAccUpdateAuditValidator());
    }

    /**
     * 事务开始时更新独立制造串号数据并更新渠道库存账户
     *
     * @param e 操作事务参数获取数据实体的参数
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The helpers receive only bill ids plus the entity name, not the loaded objects.
        DynamicObject[] bills = e.getDataEntities();
        List<Long> billIdList = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            billIdList.add(bill.getLong("id"));
        }
        // Serial master files are written before the account update, so they are saved for every
        // bill even when the update below reports errors for some of them.
        SnMainFileHelper.saveSnMainFileByAudit(billIdList, "ococic_channelinbill");
        // 修改渠道库存信息账户（信息）
        Map<Long, List<String>> errorMessageData = ChannelInvAccHelper.updateChannelInvAccByBillAudit(billIdList, "ococic_channelinbill");
        // The result maps a bill id to its error messages; when it reports anything, each matching
        // bill gets one operation error that carries its first message.
        if (!CommonUtils.isNull(errorMessageData)) {
            for (Map.Entry<Long, List<String>> errorMessageEntry : errorMessageData.entrySet()) {
                List<String> errorMessages = errorMessageEntry.getValue();
                for (DynamicObject bill : bills) {
                    // getLong returns a primitive long, so the Long key is unboxed and the ids are
                    // compared by value.
                    if (bill.getLong("id") != errorMessageEntry.getKey()) {
                        continue;
                    }
                    OperateErrorInfo errorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error, bill.getPkValue());
                    errorInfo.setMessage(errorMessages.get(0));
                    operationResult.addErrorInfo(errorInfo);
                }
            }
            // The empty array drops every bill from the rest of the operation, including bills
            // that had no error, so any reported failure stops the whole batch.
            e.setDataEntities(new DynamicObject[0]);
        }
    }
}
