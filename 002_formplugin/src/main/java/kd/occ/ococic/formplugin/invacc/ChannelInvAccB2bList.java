/*
 * Restricts the B2B portal inventory-account list to the logged-in channel by adding a channelid
 * equality filter after the base class sets its filters.
 */
package kd.occ.ococic.formplugin.invacc;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.business.b2b.B2BUserHelper;

/**
 * 渠道商库存账户：(B2B门户) 列表插件
 *
 */
public class ChannelInvAccB2bList extends AbstractListPlugin  {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        //增加渠道商过滤
        long currentChannelId = B2BUserHelper.getLoginChannelId();
        e.addCustomQFilter(new QFilter("channelid", "=", currentChannelId));
    }

}
