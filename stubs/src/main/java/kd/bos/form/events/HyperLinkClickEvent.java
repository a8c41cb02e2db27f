/* Stand-in for the Cosmic platform class kd.bos.form.events.HyperLinkClickEvent (not the real platform). */
package kd.bos.form.events;

public class HyperLinkClickEvent {
    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(String fieldName, int rowIndex) {
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
