/* Stand-in for the Cosmic platform interface kd.bos.entity.datamodel.IDataModel (not the real platform): the data
 * of an open bill form. An entry field read or set without a row means the entry's current row. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    void setItemValueByID(String key, Object pkValue, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryCurrentRowIndex(String entryKey);

    int createNewEntryRow(String entryKey);

    void deleteEntryRows(String entryKey, int[] rowIndexs);

    void deleteEntryData(String entryKey);

    void setDataChanged(boolean isChanged);

    void updateEntryCache(DynamicObjectCollection entryEntity);
}
