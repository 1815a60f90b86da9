// Stand-in for the platform's named-metadata interface.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
