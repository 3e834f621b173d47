// Stand-in for the host platform: the data source of a list's grid: the entity it reads and the route of its store.
package kd.bos.list;

public class ListModel implements kd.bos.entity.datamodel.IListModel {

    private final String entity;

    public ListModel(String entity) {
        this.entity = entity;
    }

    public String getAchiveKey() {
        return entity;
    }

    /** The stand-in's list reads the store itself, through no data provider. */
    @Override
    public kd.bos.entity.list.IListDataProvider getProvider() {
        return null;
    }

    public String getRouteKey() {
        return "basedata";
    }
}
