/* Replaces the OCC base module's class kd.occ.ocbase.common.util.UserUtil (a stand-in, not the real module). */
package kd.occ.ocbase.common.util;

import kd.bos.context.RequestContext;

public class UserUtil {

    public static long getCurrUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
