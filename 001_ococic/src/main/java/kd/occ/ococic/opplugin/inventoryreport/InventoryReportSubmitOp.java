/*
 * Reuses the save operation's lot handling on submit. It also loads line sequence and quantity and
 * adds a validator that warns about lines with zero quantity.
 */
package kd.occ.ococic.opplugin.inventoryreport;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @apiNote : 品牌库存报告-提交OP
 */
public class InventoryReportSubmitOp extends InventoryReportSaveOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads seq and qty on the report lines, which the submit validator reads for each line.
        e.getFieldKeys().add(String.join(".", "entryentity", "seq"));
        e.getFieldKeys().add(String.join(".", "entryentity", "qty"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //添加校验器
        e.addValidator(new InventoryReportSubmitValidator());
    }
}
