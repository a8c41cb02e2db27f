/* Replaces the OCC base module's enum kd.occ.ocbase.common.enums.channel.SystemPresetChannelFuction (a stand-in, not
 * the real module). Preset channel functions (ocdbd_channel_function) by id: STORAGE 仓储 is the preset record with
 * id 1002 (number "003"). */
package kd.occ.ocbase.common.enums.channel;

public enum SystemPresetChannelFuction {
    STORAGE(1002L);

    private final long id;

    SystemPresetChannelFuction(long id) {
        this.id = id;
    }

    public long toLong() {
        return id;
    }
}
