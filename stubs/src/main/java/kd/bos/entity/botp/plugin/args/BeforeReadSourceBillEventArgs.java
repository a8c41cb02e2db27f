/* Stand-in for the Cosmic platform class kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs (not the real
 * platform): the source fields to read; a plug-in adds its own. */
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.BillEntityType;

public class BeforeReadSourceBillEventArgs {
    private final BillEntityType srcMainType;
    private final List<String> fieldKeys = new ArrayList<>();

    public BeforeReadSourceBillEventArgs(BillEntityType srcMainType) {
        this.srcMainType = srcMainType;
    }

    public BillEntityType getSrcMainType() {
        return srcMainType;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
