/* Stand-in for the Cosmic platform class kd.bos.form.plugin.impt.BatchImportPlugin (not the real platform).
 * save() turns the imported rows into bills of the import's entity and hands them to the save operation. */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.FormHost;

public class BatchImportPlugin {
    private String billFormId;

    /** The entity the import fills, set by the host that opens the import. */
    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        DynamicObjectType type = MetadataServiceHelper.getDataEntityType(billFormId);
        List<DynamicObject> bills = new ArrayList<>();
        Map<String, Integer> startIndexes = new HashMap<>();
        for (ImportBillData row : rowdatas) {
            DynamicObject bill = new DynamicObject(type);
            FormHost.fill(bill, row.getData());
            bills.add(bill);
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", billFormId, bills.toArray(), null);
        for (int i = 0; i < bills.size(); i++) {
            startIndexes.put(String.valueOf(bills.get(i).getPkValue()), rowdatas.get(i).getStartIndex());
        }
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            Integer row = startIndexes.get(String.valueOf(info.getPkValue()));
            logger.log(row == null ? 0 : row, info.getMessage()).fail();
            messages.add(info.getMessage());
        }
        if (result.getMessage() != null) {
            messages.add(result.getMessage());
        }
        return messages.isEmpty() ? ApiResult.success(result.getSuccessPkIds()) : ApiResult.fail(String.join("\n", messages));
    }
}
