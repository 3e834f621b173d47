// Stand-in for the host platform: what reads the rows of a list's grid.
package kd.bos.entity.list;

public interface IListDataProvider {
}
