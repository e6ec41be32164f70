// Stand-in for the kd.bos host platform's data entity marker interface.
package kd.bos.dataentity.entity;

public interface IDataEntityBase {
}
