/* Stand-in for the Cosmic platform class kd.bos.entity.datamodel.events.ImportDataEventArgs (not the real platform). */
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class ImportDataEventArgs {
    private final Map<String, Object> sourceData;

    public ImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
