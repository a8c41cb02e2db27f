/*
 * Runs the audit operation for a channel inventory transfer bill: it asks the platform to load the
 * header fields and the entry and sub-entry fields the later steps read, and registers
 * AllotBillValidator to check each bill. When the operation transaction ends, it passes each bill
 * it receives to AllotBillHandler.audit, one at a time. The platform calls these hooks in order:
 * property preparation first, then validation, then the transaction events, so the keys added here
 * decide what the validator and handler can read.
 */
package kd.occ.ococic.opplugin.allotbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.occ.ococic.business.allotbill.AllotBillHandler;
import kd.occ.ococic.validator.allotbill.AllotBillValidator;

/**
 * @Description 渠道库存调拨单审核
 **/
public class AllotBillAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The platform loads the fields listed here onto the bills passed to the validator and
        // handler, so any field they start reading must be added to this list.
        e.getFieldKeys().add("billno");
        // 生效日期从
        e.getFieldKeys().add("invalidbegintime");
        // 生效日期到
        e.getFieldKeys().add("invalidendtime");
        // 组织
        e.getFieldKeys().add("org");
        // 更新方式
        e.getFieldKeys().add("updatetype");
        // 单据体
        e.getFieldKeys().add(String.join("entryentity", "item"));
        e.getFieldKeys().add(String.join("entryentity", "material"));
        e.getFieldKeys().add(String.join("entryentity", "auxpty"));
        e.getFieldKeys().add(String.join("entryentity", "stockorg"));
        e.getFieldKeys().add(String.join("entryentity", "warehouse"));
        e.getFieldKeys().add(String.join("entryentity", "baseunit"));
        e.getFieldKeys().add(String.join("entryentity", "ckey"));
        e.getFieldKeys().add(String.join("entryentity", "allottype"));
        e.getFieldKeys().add(String.join("entryentity", "baseqty"));
        e.getFieldKeys().add(String.join("entryentity", "subentryentity"));
        e.getFieldKeys().add(String.join("subentryentity", "channel"));

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AllotBillValidator());
    }



    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] billArray = e.getDataEntities();
        for (DynamicObject bill : billArray) {
            AllotBillHandler.audit(bill);
        }
    }
}
