/*
 * Sorts the inventory-account list newest first, by modify time descending, with create time
 * descending breaking ties.
 */
package kd.occ.ococic.formplugin.invacc;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 渠道商库存账户：列表插件
 *
 */
public class ChannelInvAccList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        //渠道商库存账户列表：按 修改时间、创建时间 降序排列
        e.setOrderBy("modifytime desc,createtime desc");
    }

}
