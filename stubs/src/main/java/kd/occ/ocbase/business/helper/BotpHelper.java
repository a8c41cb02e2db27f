/* Replaces the OCC base module's class kd.occ.ocbase.business.helper.BotpHelper (a stand-in, not the real module).
 * A BOTP link is carried by the target entry row's "srcbillentryid" (the source entry row's id, as a push fills it);
 * row ids are unique across the store, so the id alone names the source row. */
package kd.occ.ocbase.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BotpHelper {

    /** Whether a row of targetEntryKey on targetEntity was pushed from one of the given source entry rows. */
    public static boolean isSourcePushTarget(String srcEntity, String srcEntryKey, String targetEntity, String targetEntryKey, Long[] srcEntryIds) {
        return srcEntryIds != null && srcEntryIds.length > 0
                && QueryServiceHelper.exists(targetEntity, new QFilter(targetEntryKey + ".srcbillentryid", "in", srcEntryIds).toArray());
    }
}
