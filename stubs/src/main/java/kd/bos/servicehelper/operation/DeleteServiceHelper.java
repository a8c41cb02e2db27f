/* Stand-in for the Cosmic platform class kd.bos.servicehelper.operation.DeleteServiceHelper (not the real platform).
 * Removes records from the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject record : DataStore.scan(entityName)) {
            if (QFilter.testAll(filters, record, null) && DataStore.remove(entityName, record.getPkValue())) {
                count++;
            }
        }
        return count;
    }
}
