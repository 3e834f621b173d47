// Stand-in for the host platform: answers on a tree entity: the ids of the rows under given rows, through their parent field.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class TreeBaseDataCommonService {

    private final String entity;

    public TreeBaseDataCommonService(String entity) {
        this.entity = entity;
    }

    public List<Long> getChildNodeIdsByParentIds(List<Long> parentIds, Object filter, boolean includeSelf) {
        Set<Long> ids = new LinkedHashSet<>();
        if (includeSelf) {
            ids.addAll(parentIds);
        }
        List<Long> level = new ArrayList<>(parentIds);
        List<DynamicObject> all = Store.loadAll(entity);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject o : all) {
                if (level.contains(o.getLong("parent_id")) && ids.add((Long) o.getPkValue())) {
                    next.add((Long) o.getPkValue());
                }
            }
            level = next;
        }
        return new ArrayList<>(ids);
    }
}
