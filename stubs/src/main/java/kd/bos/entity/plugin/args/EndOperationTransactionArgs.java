/* Stand-in for the Cosmic platform class kd.bos.entity.plugin.args.EndOperationTransactionArgs (not the real platform). */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class EndOperationTransactionArgs {
    private final DynamicObject[] dataEntities;

    public EndOperationTransactionArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
