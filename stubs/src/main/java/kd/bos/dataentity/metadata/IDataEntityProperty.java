/* Stand-in for the Cosmic platform interface kd.bos.dataentity.metadata.IDataEntityProperty (not the real platform). */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
