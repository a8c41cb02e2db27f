/* Replaces the OCC base module's class kd.occ.ocbase.business.helper.ChannelAuthorizeHelper (a stand-in, not the real
 * module). Channel authorisations are ocdbd_channel_authorize records (saleorg, salechannel, orderchannel, enable). */
package kd.occ.ocbase.business.helper;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ChannelAuthorizeHelper {

    /** The order channels the sale org supplies (its enabled authorisations). */
    public static Set<Object> getSubChannelBySaleOrgId(Long saleOrgId) {
        QFilter filter = new QFilter("saleorg", "=", saleOrgId).and("enable", "=", "1");
        return QueryServiceHelper.query("ocdbd_channel_authorize", "orderchannel", filter.toArray()).stream()
                .map(r -> (Object) r.getLong("orderchannel")).collect(Collectors.toSet());
    }
}
