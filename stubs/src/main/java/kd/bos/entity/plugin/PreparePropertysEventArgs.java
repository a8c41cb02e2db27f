/* Stand-in for the Cosmic platform class kd.bos.entity.plugin.PreparePropertysEventArgs (not the real platform). */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
