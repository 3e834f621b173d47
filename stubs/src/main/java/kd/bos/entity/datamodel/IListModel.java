// Stand-in for the host platform: the data source of a list's grid.
package kd.bos.entity.datamodel;

import kd.bos.entity.list.IListDataProvider;

public interface IListModel {

    IListDataProvider getProvider();
}
