/* Stand-in for the Cosmic platform class kd.bos.entity.botp.plugin.AbstractConvertPlugIn (not the real platform):
 * base of a conversion (push) rule's plug-in; the target entity is set by whoever runs the conversion. */
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public abstract class AbstractConvertPlugIn {
    private MainEntityType tgtMainType;

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void setTgtMainType(MainEntityType tgtMainType) {
        this.tgtMainType = tgtMainType;
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
