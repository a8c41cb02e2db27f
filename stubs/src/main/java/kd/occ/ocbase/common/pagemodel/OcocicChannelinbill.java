/* Replaces the OCC base module's class kd.occ.ocbase.common.pagemodel.OcocicChannelinbill (a stand-in, not the real
 * module): field paths of ococic_channelinbill (entry billentry, serial sub-entry subentryentity). */
package kd.occ.ocbase.common.pagemodel;

public class OcocicChannelinbill {
    public static final String EF_billentry_sourceid = "billentry.sourceid";
    public static final String EF_billentry_srcbillentity = "billentry.srcbillentity";
    public static final String E_subsnentryentity_id = "billentry.subentryentity.id";
    public static final String EF_subsnentryentity_serialnumber = "billentry.subentryentity.serialnumber";
}
