/* Stand-in for the Cosmic platform class kd.bos.entity.datamodel.RowDataEntity (not the real platform). */
package kd.bos.entity.datamodel;

public class RowDataEntity {
    private final int rowIndex;

    public RowDataEntity(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
