/* Replaces the OCC base module's class kd.occ.ocbase.common.util.ItemNSaleControlUtil (a stand-in, not the real
 * module). Items a channel may buy come from its enabled ocdbd_channel_authorize records (saleorg, salechannel,
 * orderchannel; a 0 argument matches any): an authorisation with 可销商品控制 ("marketability") allows the items of
 * its entry "itementry" (item), one without allows all; no authorisation allows nothing. Items must be enabled and
 * audited (ocdbd_iteminfo enable "1", status "C"). */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ItemNSaleControlUtil {

    /** Filters on ocdbd_iteminfo for the items the order channel may buy from the sale org / sale channel. */
    public static List<QFilter> getItemFilterBySaleChannel(long saleOrgId, long saleChannelId, long orderChannelId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));
        QFilter authFilter = new QFilter("enable", "=", "1");
        add(authFilter, "saleorg", saleOrgId);
        add(authFilter, "salechannel", saleChannelId);
        add(authFilter, "orderchannel", orderChannelId);
        DynamicObject[] auths = BusinessDataServiceHelper.load("ocdbd_channel_authorize", "id", authFilter.toArray());
        Set<Object> itemIds = new HashSet<>();
        for (DynamicObject auth : auths) {
            if (!auth.getBoolean("marketability")) {
                return filters;
            }
            auth.getDynamicObjectCollection("itementry").forEach(r -> itemIds.add(r.getLong("item_id")));
        }
        filters.add(new QFilter("id", "in", itemIds));
        return filters;
    }

    /** Ids of the items that filter allows. */
    public static Set<Object> getSaleControlItemIdsByChannel(long saleOrgId, long saleChannelId, long orderChannelId) {
        return QueryServiceHelper.query("ocdbd_iteminfo", "id", getItemFilterBySaleChannel(saleOrgId, saleChannelId, orderChannelId)
                .toArray(new QFilter[0])).stream().map(r -> r.get("id")).collect(Collectors.toSet());
    }

    /** Items the channel may buy from the sale org through any sale channel; the only caller passes null for the
     * last two (no further restriction). */
    public static List<QFilter> getItemFilterNosr(long saleOrgId, long channelId, Object arg3, Object arg4) {
        return getItemFilterBySaleChannel(saleOrgId, 0L, channelId);
    }

    private static void add(QFilter filter, String key, long id) {
        if (id != 0L) {
            filter.and(key, "=", id);
        }
    }
}
