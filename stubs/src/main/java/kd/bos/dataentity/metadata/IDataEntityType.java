/* Stand-in for the Cosmic platform interface kd.bos.dataentity.metadata.IDataEntityType (not the real platform). */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
