/* Replaces the OCC base module's class kd.occ.ocbase.business.b2b.B2BUserHelper (a stand-in, not the real module).
 * The portal user's channel: the "orderchannel" of the current user's enabled ocdbd_bizpartneruser record. */
package kd.occ.ocbase.business.b2b;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.UserUtil;

public class B2BUserHelper {

    /** Id of the channel the current user works for, 0 if none. */
    public static long getLoginChannelId() {
        QFilter filter = new QFilter("user", "=", UserUtil.getCurrUserId()).and("enable", "=", "1");
        DynamicObject row = QueryServiceHelper.queryOne("ocdbd_bizpartneruser", "orderchannel", filter.toArray());
        return row == null ? 0L : row.getLong("orderchannel");
    }
}
