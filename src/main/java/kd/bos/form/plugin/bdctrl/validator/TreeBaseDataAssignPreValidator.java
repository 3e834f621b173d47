/*
 * Checks, before tree-structured base data is assigned, that the superclass rules pass and that
 * each selected node and the nodes above and below it share one control strategy.
 * otherBusinessValidate collects the long numbers of the selection plus every ancestor. It then
 * has TreeBaseDataCommonService build the integrity tree and walks it recursively, comparing each
 * node's type with the type of its root. Outside the non-detail mode, every selected node must
 * also appear in that tree; nodes that do not are reported as lacking detail data. Any failure
 * shows a tip or message on the view and returns false.
 */
package kd.bos.form.plugin.bdctrl.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.orm.util.CollectionUtils;

public class TreeBaseDataAssignPreValidator extends BaseDataAssignPreValidator {

    private static final String KEY_IS_LEAF = "isleaf";
    private static final String KEY_LONG_NUMBER = "longnumber";
    /**
     * Organization whose tree is checked; integrityValidate passes it on, while
     * otherBusinessValidate uses its own parameter of the same name.
     */
    private final Long currentOrgId;

    public TreeBaseDataAssignPreValidator(IFormView view, String entity, String type, Long currentOrgId) {
        super(view, entity, type);
        this.entity = entity;
        this.currentOrgId = currentOrgId;
    }

    @Override
    protected Set<String> getSelectFields() {
        // Adds the leaf flag and long number to the parent's field set, since
        // otherBusinessValidate reads both from every row.
        Set<String> selectFields = super.getSelectFields();
        selectFields.addAll(Arrays.asList(KEY_IS_LEAF, KEY_LONG_NUMBER));
        return selectFields;
    }

    /**
     * Loads the rows for the given ids and fields, then runs the full validation against the
     * organization given at construction.
     */
    public boolean integrityValidate(List<Long> dataIds, Collection<String> fields) {
        final DynamicObjectCollection collection = getDataCollectionByDataIds(dataIds, fields);
        return otherBusinessValidate(currentOrgId, collection, dataIds);
    }

    @Override
    public boolean otherBusinessValidate(Long currentOrgId, DynamicObjectCollection collection, List<Long> dataIds) {
        if (!super.otherBusinessValidate(currentOrgId, collection, dataIds))
            return false;

        // 上下级资料一致性的校验
        List<String> longNumberList = new ArrayList<>(10);
        String dlm = BaseDataCommonService.getLongNumberDLM(entity);
        TreeBaseDataCommonService service = new TreeBaseDataCommonService(entity);

        // When the entity allows assigning non-detail data, every selected row contributes its
        // long number and ancestors, and only the strategy agreement of the returned root trees is
        // checked.
        if (TreeBaseDataCommonService.isAssignUnDetail(entity)) {
            collection.forEach(e -> collectLongNumber(e.getString(KEY_LONG_NUMBER), longNumberList, dlm));
            List<TreeNode> nodes = service.getIntegrityRootNodes(new HashSet<>(dataIds), longNumberList, currentOrgId);
            return uniqueStrategyValidate(nodes);
        }

        // Otherwise only leaf rows seed the tree query, while every selected row goes into
        // selectNodeMap so that any row the tree never reaches can be reported afterward.
        Set<Long> leafNodeIds = new HashSet<>(collection.size());
        // 将DynamicObjectCollection转换为Map<Long, String>
        Map<Long, String> selectNodeMap = new HashMap<>(dataIds.size());
        for (DynamicObject data : collection) {
            Long id = data.getLong("id");
            selectNodeMap.put(id, data.getString("number"));
            if (data.getBoolean(KEY_IS_LEAF)) {
                leafNodeIds.add(id);
                collectLongNumber(data.getString(KEY_LONG_NUMBER), longNumberList, dlm);
            }
        }

        // 得到的node是完整性全树的节点
        List<TreeNode> nodes = service.getIntegrityNodes(longNumberList, leafNodeIds, currentOrgId);
        // With no tree, every selected row is still in the map, so excludeDetailTip reports them
        // all; it passes only if the selection was empty.
        if (CollectionUtils.isEmpty(nodes))
            return excludeDetailTip(selectNodeMap, dataIds);
        for (TreeNode node : nodes) {
            // Each root leaves the map here, and inconsistentStrategy removes every descendant it
            // visits while checking it against the root's type.
            selectNodeMap.remove(Long.valueOf(node.getId()));
            if (inconsistentStrategy(node.getChildren(), node.getType(), selectNodeMap))
                return false;
        }

        // 排除返回树结构之外的节点即是明细资料，不依附于父节点
        if (!CollectionUtils.isEmpty(selectNodeMap)) {
            return excludeDetailTip(selectNodeMap, dataIds);
        }
        return true;
    }

    /**
     * Returns true on an empty map. Otherwise it lists each remaining number, as a single tip for
     * one entry or, for several, as a message titled with the total and failed counts (5 selected
     * with 2 left gives 5 and 2), and returns false.
     */
    private boolean excludeDetailTip(Map<Long, String> selectNodeMap, List<Long> dataIds) {
        if (CollectionUtils.isEmpty(selectNodeMap))
            return true;
        StringJoiner joiner = new StringJoiner("\r\n");
        selectNodeMap.forEach((k, v) -> joiner.add(String.format(ResManager.loadKDString("%1$s：分配时必须包含明细资料才能分配。", "TreeBaseDataAssignPreValidator_1", "bos-bd-formplugin"), v)));
        if (selectNodeMap.size() == 1) {
            this.getView().showTipNotification(joiner.toString());
        } else {
            String msg = ResManager.loadKDString("共%1$s条数据，校验失败%2$s条", "TreeBaseDataAssignPreValidator_2", "bos-bd-formplugin");
            this.getView().showMessage(String.format(msg, dataIds.size(), selectNodeMap.size()), joiner.toString(), MessageTypes.Default);
        }
        return false;
    }

    /**
     * 校验分配策略是否一致，上下级策略必须一致
     *
     * @param nodes 分配树结构
     * @return 分配策略是否不一致
     */
    private boolean inconsistentStrategy(List<TreeNode> nodes, String strategy, Map<Long, String> selectNodeMap) {
        if (CollectionUtils.isEmpty(nodes))
            return false;
        for (TreeNode node : nodes) {
            selectNodeMap.remove(Long.valueOf(node.getId()));
            String childStrategy = node.getType();
            boolean inconsistent = StringUtils.isEmpty(childStrategy) || !childStrategy.equals(strategy);
            if (inconsistent) {
                this.getView().showTipNotification(ResManager.loadKDString("上下级资料控制策略不一致，不允许分配。", "TreeBaseDataAssignPreValidator_0", "bos-bd-formplugin"));
                return true;
            }
            if (inconsistentStrategy(node.getChildren(), strategy, selectNodeMap)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 分配策略必须一致
     *
     * @param nodes 分配树
     * @return 验证结果
     */
    private boolean uniqueStrategyValidate(List<TreeNode> nodes) {
        if (CollectionUtils.isEmpty(nodes))
            return true;
        for (TreeNode node : nodes) {
            if (!uniqueStrategyValidate(node.getChildren(), node.getType()))
                return false;
        }
        return true;
    }

    /**
     * 分配策略必须一致
     *
     * @param children 子节点（与父级保持一致）
     * @param strategy 父节点策略
     * @return 验证结果
     */
    private boolean uniqueStrategyValidate(List<TreeNode> children, String strategy) {
        if (CollectionUtils.isEmpty(children))
            return true;
        for (TreeNode node : children) {
            String childStrategy = node.getType();
            // A child passes only if its type is non-empty and equals the root strategy; the same
            // strategy then recurses into its children.
            if (!(StringUtils.isEmpty(childStrategy) || !childStrategy.equals(strategy))) {
                if (!uniqueStrategyValidate(node.getChildren(), strategy)) {
                    return false;
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("上下级资料控制策略不一致，不允许分配。", "TreeBaseDataAssignPreValidator_0", "bos-bd-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the long number itself and then its ancestors, skipping blank numbers. The list can
     * hold duplicates when rows share ancestors: A.B.C and A.B.D both add A.B and A.
     */
    private void collectLongNumber(String longNumber, List<String> longNumberList, String dlm) {
        if (StringUtils.isNotBlank(longNumber)) {
            longNumberList.add(longNumber);
            if (longNumber.contains(dlm))
                getLongNumbers(longNumberList, longNumber, dlm);
        }
    }

    /**
     * 获取某个长编码的所有上级长编码
     * 例：A.B.C.D 会依次加入 A.B.C、A.B、A
     */
    private void getLongNumbers(List<String> numberList, String longNumber, String dlm) {
        // Requires the delimiter to be present, which collectLongNumber and the recursion guard
        // ensure; each call trims the last segment and recurses until no delimiter remains.
        int lastIndex = longNumber.lastIndexOf(dlm);
        String number = longNumber.substring(0, lastIndex);
        numberList.add(number);
        if (number.contains(dlm))
            getLongNumbers(numberList, number, dlm);
    }
}
