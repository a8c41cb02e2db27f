/* Stand-in for the Cosmic platform class kd.bos.form.plugin.impt.ImportBillData (not the real platform): one bill
 * read from an import file, as JSON (field key -> value; an entry key -> array of rows; a basedata value as its id
 * or as {"number": …}), with the file row it starts on. */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final int startIndex;
    private final JSONObject data;

    public ImportBillData(int startIndex, JSONObject data) {
        this.startIndex = startIndex;
        this.data = data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public JSONObject getData() {
        return data;
    }
}
