// Stand-in for the host platform: answers on a tree entity: the rows under given rows, through
// their parent field.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import standin.Filters;
import standin.Meta;
import standin.Store;

public class TreeBaseDataCommonService extends BaseDataCommonService {

    private final String entity;

    public TreeBaseDataCommonService(String entity) {
        this.entity = entity;
    }

    /** Whether non-detail rows may be assigned ("assignUnDetail" in the metadata). */
    public static boolean isAssignUnDetail(String entity) {
        Meta m = Meta.get(entity);
        return m != null && m.raw.getBooleanValue("assignUnDetail");
    }

    /** The trees under the given rows: a node per row (id and number), its children the rows whose parent it is. */
    public List<TreeNode> buildTreeNodesById(List<Long> ids) {
        List<DynamicObject> all = Store.loadAll(entity);
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject o : all) {
            if (ids.contains((Long) o.getPkValue())) {
                nodes.add(treeNode(o, all));
            }
        }
        return nodes;
    }

    private static TreeNode treeNode(DynamicObject o, List<DynamicObject> all) {
        TreeNode node = new TreeNode(String.valueOf(o.getLong("parent_id")), String.valueOf(o.getPkValue()), o.getString("number"));
        List<TreeNode> children = new ArrayList<>();
        for (DynamicObject c : all) {
            if (c.getLong("parent_id") == (Long) o.getPkValue()) {
                children.add(treeNode(c, all));
            }
        }
        node.setChildren(children);
        return node;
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

    /** The rows under the given rows, level by level, that pass the filter. */
    public List<DynamicObject> getChildNodesByParentIds(List<Long> parentIds, QFilter filter, List<String> selectFields, boolean includeSelf) {
        List<DynamicObject> all = rows(entity);
        Set<Object> ids = new LinkedHashSet<>();
        List<Object> level = new ArrayList<>(parentIds);
        while (!level.isEmpty()) {
            List<Object> next = new ArrayList<>();
            for (DynamicObject o : all) {
                if (level.contains(o.getLong("parent_id")) && ids.add(o.getPkValue())) {
                    next.add(o.getPkValue());
                }
            }
            level = next;
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : all) {
            if ((ids.contains(o.getPkValue()) || includeSelf && parentIds.contains(o.getPkValue())) && Filters.test(o, new QFilter[] {filter})) {
                out.add(o);
            }
        }
        return out;
    }

    /** The trees of the rows with the given long numbers and their ancestors (node type: the row's strategy). */
    public List<TreeNode> getIntegrityNodes(List<String> longNumbers, Set<Long> leafIds, Long orgId) {
        return forest(rows(entity), longNumbers);
    }

    /** The trees of the given rows and their ancestors (node type: the row's strategy). */
    public List<TreeNode> getIntegrityRootNodes(Set<Long> dataIds, List<String> longNumbers, Long orgId) {
        List<DynamicObject> all = rows(entity);
        List<String> numbers = new ArrayList<>(longNumbers);
        for (DynamicObject o : all) {
            if (dataIds.contains(o.getPkValue())) {
                numbers.add(o.getString("longnumber"));
            }
        }
        return forest(all, numbers);
    }

    private static List<TreeNode> forest(List<DynamicObject> all, List<String> longNumbers) {
        Map<Object, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject o : all) {
            String ln = o.getString("longnumber");
            for (String wanted : longNumbers) {
                if (ln != null && (wanted.equals(ln) || wanted.startsWith(ln + "."))) {
                    TreeNode n = new TreeNode(String.valueOf(o.getLong("parent_id")), String.valueOf(o.getPkValue()), o.getString("number"));
                    n.setType(o.getString("ctrlstrategy"));
                    nodes.put(o.getPkValue(), n);
                    break;
                }
            }
        }
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode n : nodes.values()) {
            TreeNode parent = nodes.get(Long.valueOf(n.getParentid()));
            if (parent == null) {
                roots.add(n);
            } else {
                parent.addChild(n);
            }
        }
        return roots;
    }

    /** The given rows with the rows above each of them, up to the root, that the org may use. */
    public List<Long> getIntegrityNodeIds(Set<Long> dataIds, Long orgId) {
        Set<Long> ids = new LinkedHashSet<>();
        List<?> usable = (List<?>) kd.bos.servicehelper.basedata.BaseDataServiceHelper.getBaseDataFilter(entity, orgId).getValue();
        for (Long id : dataIds) {
            for (DynamicObject o = Store.loadById(entity, id); o != null && ids.add((Long) o.getPkValue()); ) {
                long parent = o.getLong("parent_id");
                o = parent != 0L && usable.contains(parent) ? Store.loadById(entity, parent) : null;
            }
        }
        return new ArrayList<>(ids);
    }

    public List<Long> getIntegrityTreeNodeIds(List<Long> dataIds, Long orgId) {
        return getIntegrityNodeIds(new LinkedHashSet<>(dataIds), orgId);
    }

    /** The leaves with the rows above them that the org may use: id to long number. */
    public Map<Long, String> getAllTreeNode(List<DynamicObject> leaves, Long orgId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject leaf : leaves) {
            ids.add((Long) leaf.getPkValue());
        }
        Map<Long, String> out = new LinkedHashMap<>();
        for (Long id : getIntegrityNodeIds(ids, orgId)) {
            out.put(id, Store.loadById(entity, id).getString("longnumber"));
        }
        return out;
    }

    /** Of the given rows, those that have children the org may see. */
    public Collection<DynamicObject> getUnLastVisibleNodeByIds(Long useOrgId, List<Long> dataIds, String selectFields) {
        List<DynamicObject> all = rows(entity);
        QFilter visible = kd.bos.servicehelper.basedata.BaseDataServiceHelper.getBaseDataFilter(entity, useOrgId);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : all) {
            if (!dataIds.contains(o.getPkValue())) {
                continue;
            }
            for (DynamicObject c : all) {
                if (Long.valueOf(c.getLong("parent_id")).equals(o.getPkValue()) && Filters.test(c, visible)) {
                    out.add(o);
                    break;
                }
            }
        }
        return out;
    }
}
