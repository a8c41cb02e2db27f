/*
 * Limits the B2B portal inventory-report list to reports whose reportchannelid equals the
 * logged-in channel's id, added after the base class sets its filters.
 */
package kd.occ.ococic.formplugin.invacc;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.business.b2b.B2BUserHelper;

/**
 * 渠道商库存报告：(B2B门户) 列表插件
 *
 */
public class ChannelInvReportList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        long currentChannelId = B2BUserHelper.getLoginChannelId();
        //增加渠道商过滤
        e.addCustomQFilter(new QFilter("reportchannelid", "=", currentChannelId));
    }
}
