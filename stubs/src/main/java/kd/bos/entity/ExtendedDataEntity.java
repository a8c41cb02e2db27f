/* Stand-in for the Cosmic platform class kd.bos.entity.ExtendedDataEntity (not the real platform): one bill of an
 * operation as the validators see it. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }
}
