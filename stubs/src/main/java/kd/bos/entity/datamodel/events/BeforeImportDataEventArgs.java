/* Stand-in for the Cosmic platform class kd.bos.entity.datamodel.events.BeforeImportDataEventArgs (not the real
 * platform): one imported bill's source data (entries as JSON arrays, basedata as {"number": …}); a plug-in may
 * cancel it with messages per row and column. */
package kd.bos.entity.datamodel.events;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BeforeImportDataEventArgs {
    private final Map<String, Object> sourceData;
    private final Map<String, List<String>> cancelMessages = new LinkedHashMap<>();
    private boolean cancel;
    private boolean fireAfterImportData = true;

    public BeforeImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** Messages by "row,column". */
    public Map<String, List<String>> getCancelMessages() {
        return cancelMessages;
    }

    public void setCancelMessages(int rowIndex, int colIndex, List<String> messages) {
        cancelMessages.put(rowIndex + "," + colIndex, messages);
    }

    public boolean isFireAfterImportData() {
        return fireAfterImportData;
    }

    public void setFireAfterImportData(boolean fireAfterImportData) {
        this.fireAfterImportData = fireAfterImportData;
    }
}
