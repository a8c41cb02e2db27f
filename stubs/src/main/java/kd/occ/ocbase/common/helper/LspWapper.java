/* Replaces the OCC base module's class kd.occ.ocbase.common.helper.LspWapper (a stand-in, not the real module).
 * Display settings of a list show parameter, recorded as its custom parameters ("clearPlugins", "scripts",
 * "mergeRow") since the stand-in list has no client side. */
package kd.occ.ocbase.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.ListShowParameter;

public class LspWapper {
    private final ListShowParameter parameter;

    public LspWapper(ListShowParameter parameter) {
        this.parameter = parameter;
    }

    public void clearPlugins() {
        parameter.setCustomParam("clearPlugins", true);
    }

    @SuppressWarnings("unchecked")
    public void registerScript(String scriptClass) {
        Object scripts = parameter.getCustomParam("scripts");
        List<String> list = scripts == null ? new ArrayList<>() : (List<String>) scripts;
        list.add(scriptClass);
        parameter.setCustomParam("scripts", list);
    }

    public void setMergeRow(boolean mergeRow) {
        parameter.setCustomParam("mergeRow", mergeRow);
    }
}
