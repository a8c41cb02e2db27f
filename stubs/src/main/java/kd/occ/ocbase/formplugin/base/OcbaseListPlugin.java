/* Replaces the OCC base module's class kd.occ.ocbase.formplugin.base.OcbaseListPlugin (a stand-in, not the real
 * module). Base of the project's list plug-ins; it adds nothing to the platform's list plug-in. */
package kd.occ.ocbase.formplugin.base;

import kd.bos.list.plugin.AbstractListPlugin;

public class OcbaseListPlugin extends AbstractListPlugin {
}
