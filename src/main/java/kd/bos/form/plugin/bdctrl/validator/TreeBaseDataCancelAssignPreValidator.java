/*
 * Checks, before assignment of tree-structured base data is cancelled, that no selected non-leaf
 * node keeps a direct child that is still assigned to the current organization but left out of the
 * selection. otherBusinessValidate runs the superclass rules, then getUnableCancelDataIds loads
 * the direct children of the selection. getAbleSelectDataIds keeps the children assigned to the
 * organization, using the new control model's assignment list or a query on the entity's usage
 * table. Numbers of blocked parents gather in a shared set that validateAndTip reports on the
 * view.
 */
package kd.bos.form.plugin.bdctrl.validator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bd.service.AssignQueryService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TreeBaseDataCancelAssignPreValidator extends BaseDataCancelAssignPreValidator {

    static final String SYSTEM_TYPE = "bos-bd-formplugin";

    private static final String FIELD_LONG_NUMBER = "longnumber";
    private static final String FIELD_IS_LEAF = "isleaf";
    private static final String FIELD_PARENT_ID = "parent.id";
    /**
     * Numbers of selected parents that cannot be cancelled; this class only adds to it and never
     * clears it, so entries remain across calls on the same instance.
     */
    private Set<String> unableCancelDataNumSet = new HashSet<>(16);

    /**
     * Organization whose assignments getAbleSelectDataIds queries; otherBusinessValidate's
     * parameter of the same name goes only to the superclass.
     */
    private final Long currentOrgId;

    public TreeBaseDataCancelAssignPreValidator(IFormView view, String entity, Long currentOrgId, String type) {
        super(view, entity, type);
        this.currentOrgId = currentOrgId;
    }

    @Override
    protected Set<String> getSelectFields() {
        // Adds long number and leaf flag to the fields the parent loads; the leaf flag decides
        // which rows are checked.
        Set<String> selectFields = super.getSelectFields();
        selectFields.addAll(Arrays.asList(FIELD_LONG_NUMBER, FIELD_IS_LEAF));
        return selectFields;
    }

    protected String getOrderBys() {
        return FIELD_LONG_NUMBER;
    }


    @Override
    public boolean otherBusinessValidate(Long currentOrgId, DynamicObjectCollection collection, List<Long> dataIds) {
        if (!super.otherBusinessValidate(currentOrgId, collection, dataIds)) {
            return false;
        }
        // 只选中一条叶子数据时无需校验下级数据
        if (!CollectionUtils.isEmpty(collection)
                && (1 != collection.size() || !collection.get(0).getBoolean(FIELD_IS_LEAF))) {
            Set<Long> unableCancelDataIds = getUnableCancelDataIds(dataIds);
            for (DynamicObject data : collection) {
                // Leaf rows have no children, so they are never blocked.
                if (data.getBoolean(FIELD_IS_LEAF)) {
                    continue;
                }
                Long dataId = data.getLong("id");
                if (unableCancelDataIds.contains(dataId)) {
                    unableCancelDataNumSet.add(data.getString(numberField));
                }
            }
            return validateAndTip();
        }

        return true;
    }

    /**
     * 获取存在未选中但已分配的直接下级的数据id
     *
     * @param dataIds 选中数据ID
     * @return 不可取消分配的数据id
     */
    private Set<Long> getUnableCancelDataIds(List<Long> dataIds) {
        // Example: parent 1, with children 2 and 3, is selected together with 2. If 3 is assigned
        // to the organization, 1 is returned; if 3 is not assigned, nothing is.
        Set<Long> idSet = new HashSet<>(dataIds);
        // 1.选中节点的所有直接下级数据
        String selectFields = "id," + FIELD_PARENT_ID;
        QFilter[] filters = {new QFilter(FIELD_PARENT_ID, "in", dataIds)};
        // Only direct children are loaded, keyed by id, so deeper descendants are checked only
        // through a selected parent of their own.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(entity, selectFields, filters);
        if (dynamicObjectMap.isEmpty()) {
            return Collections.emptySet();
        }
        // 2.从直接下级数中筛选已分配的数据（直接下级包含选中节点的分配+直接下级中未选但在可控制分配范围内的数据）
        Set<Long> ableSelectDataIds = getAbleSelectDataIds(dataIds, dynamicObjectMap);

        // 3.从dynamicObjectMap中筛选出与idSet无交集的数据
        Set<Long> unableCancelDataIds = new HashSet<>(16);
        for (DynamicObject data : dynamicObjectMap.values()) {
            Long pid = data.getLong(FIELD_PARENT_ID);
            Long dataId = data.getLong("id");
            // A child outside the selection that is still assigned marks its parent as blocked.
            if (!idSet.contains(dataId) && ableSelectDataIds.contains(dataId)) {
                unableCancelDataIds.add(pid);
            }
        }
        return unableCancelDataIds;
    }

    /**
     * 获取可勾选的数据
     */
    private Set<Long> getAbleSelectDataIds(final List<Long> dataIds, final Map<Object, DynamicObject> dataMap) {
        // Starts from the selection plus all loaded children; map keys are Objects, hence the
        // string round trip to Long.
        Set<Long> ableSelectDataIds = new HashSet<>(dataIds);
        dataMap.keySet().forEach(dataId -> ableSelectDataIds.add(Long.valueOf(dataId.toString())));

        // In the new control model the set is cut down to the ids the assignment service lists for
        // the organization.
        if (BaseDataCommonService.isNewModel(entity)) { // 新控制模式
            Set<Long> allDataList = new HashSet<>(new AssignQueryService(entity).getAssignTypeDataList(entity, currentOrgId));
            ableSelectDataIds.retainAll(allDataList);
            return ableSelectDataIds;
        }

        IDataEntityType dt = ORM.create().getDataEntityType(entity);
        SqlBuilder builder = new SqlBuilder();
        // Otherwise the table named by the entity's alias with the _u suffix is read for rows used
        // by the organization, restricted to the candidate ids.
        builder.append(String.format("select fdataid from %s_u where fuseorgid = %s and ", dt.getAlias(), currentOrgId));
        builder.appendIn("fdataid", ableSelectDataIds.toArray());
        return DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
            Set<Long> result = new HashSet<>(16);
            while (rs.next()) {
                result.add(rs.getLong("fdataid"));
            }
            return result;
        });
    }

    private String getTip(String number) {
        String msg = ResManager.loadKDString("%1$s：存在下级数据，取消分配时必须勾选所有下级数据才能取消分配。", "TreeBaseDataCancelAssignPreValidator_0", SYSTEM_TYPE);
        return String.format(msg, number);
    }

    /**
     * Returns true when no number is blocked. Otherwise one number gives a single tip and several
     * give a titled message with one line each, and the method returns false.
     */
    private boolean validateAndTip() {
        if (unableCancelDataNumSet.isEmpty()) return true;
        if (1 == unableCancelDataNumSet.size()) {
            for (String value : unableCancelDataNumSet) {
                getView().showTipNotification(getTip(value));
            }
        } else {
            String title = ResManager.loadKDString("禁止取消分配。", "TreeBaseDataCancelAssignPreValidator_1", SYSTEM_TYPE);
            StringJoiner joiner = new StringJoiner("\r\n");
            for (String value : unableCancelDataNumSet) {
                joiner.add(getTip(value));
            }
            this.getView().showMessage(title, joiner.toString(), MessageTypes.Default);
        }
        return false;
    }
}
