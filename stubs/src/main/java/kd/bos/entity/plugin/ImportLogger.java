/* Stand-in for the Cosmic platform class kd.bos.entity.plugin.ImportLogger (not the real platform): keeps the
 * import's row messages and which rows failed. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<String> messages = new ArrayList<>();
    private final List<Integer> failedRows = new ArrayList<>();
    private int lastRow;

    public ImportLogger log(int row, String msg) {
        lastRow = row;
        messages.add(row + ": " + msg);
        return this;
    }

    public ImportLogger fail() {
        failedRows.add(lastRow);
        return this;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<Integer> getFailedRows() {
        return failedRows;
    }
}
