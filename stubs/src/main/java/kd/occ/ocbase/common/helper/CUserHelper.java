/* Replaces the OCC base module's class kd.occ.ocbase.common.helper.CUserHelper (a stand-in, not the real module).
 * A channel user is an ocdbd_cuser record (user, enable, multi-basedata role -> entry "role" with fbasedataid); the
 * channels he may handle are the enabled rows of its entry "entryentity" (channel, enable). */
package kd.occ.ocbase.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.UserUtil;

public class CUserHelper {

    /** Channels the current user may handle; empty when he is no enabled channel user. */
    public static List<Long> getAuthorizedChannelIdList() {
        return channelIds(null);
    }

    /** Filter on ocdbd_channel: the channels the current user may handle. */
    public static QFilter getAuthorizedChannelFilter() {
        return new QFilter("id", "in", getAuthorizedChannelIdList());
    }

    /** Channels the current user may handle as a channel user having that role. */
    public static List<Long> getAuthorizedChannelIdListByRole(long roleId) {
        return channelIds(new QFilter("role.fbasedataid", "=", roleId));
    }

    private static List<Long> channelIds(QFilter roleFilter) {
        QFilter filter = new QFilter("user", "=", UserUtil.getCurrUserId()).and("enable", "=", "1")
                .and("entryentity.enable", "=", "1");
        return QueryServiceHelper.query("ocdbd_cuser", "entryentity.channel as channel", new QFilter[]{filter, roleFilter})
                .stream().map(r -> r.getLong("channel")).filter(id -> id != 0L).distinct().collect(Collectors.toList());
    }
}
