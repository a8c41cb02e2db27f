/* Stand-in for the Cosmic platform class kd.bos.entity.datamodel.events.ImportDataEventArgs (not the real platform). */
package kd.bos.entity.datamodel.events;

public class ImportDataEventArgs {
}
