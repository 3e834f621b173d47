// Stand-in for the host platform: the data source of a list's grid: the entity it reads and the route of its store.
package kd.bos.list;

public class ListModel {

    private final String entity;

    public ListModel(String entity) {
        this.entity = entity;
    }

    public String getAchiveKey() {
        return entity;
    }

    public String getRouteKey() {
        return "basedata";
    }
}
