/* Stand-in for the Cosmic platform class kd.bos.servicehelper.operation.SaveServiceHelper (not the real platform).
 * Writes copies of the records to the in-memory store; new headers and rows get their ids. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            pks[i] = DataStore.save(dataEntities[i]);
        }
        return pks;
    }
}
