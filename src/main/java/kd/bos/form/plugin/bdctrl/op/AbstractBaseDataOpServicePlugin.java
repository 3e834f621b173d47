/*
 * Before a record is saved, looks up its parent again under the filter for the record's use
 * organization. When that parent is a leaf created by a different organization, it turns the
 * parent into a modified copy for that organization. beforeExecuteOperationTransaction drives the
 * work through the restoreParentData overloads. These reload the parent by number, may swap the
 * record's parent, copy the parent's control strategy onto the record, and cancel the operation
 * when nothing matches. Leaf parent IDs collect in leafDataIds, which triggerEventSubscribe later
 * queries to publish an event for those now marked non-leaf. Three entity-wide flags are looked up
 * once per plugin instance and kept in fields.
 */
package kd.bos.form.plugin.bdctrl.op;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

/**
 * 编辑态分成新旧模式执行还原上级资料
 */
public abstract class AbstractBaseDataOpServicePlugin extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(AbstractBaseDataOpServicePlugin.class);
    //上级资料为叶子节点的数据ID
    private List<Object> leafDataIds = new ArrayList<>(10);
    /**
     * Lazily filled flags: null means not yet looked up, so each lookup runs at most once per
     * plugin instance.
     */
    private Boolean noneCustomEntity;
    private Boolean newModel;
    private Boolean treeType;

    /**
     * 执行保存事务之前的处理
     *
     * @param e
     * @param entity
     */
    protected void beforeExecuteOperationTransaction(BeforeOperationArgs e, ExtendedDataEntity entity) {

        // billEntityType comes from the superclass; its name is the entity number used for every
        // lookup in this class.
        String entityNumber = billEntityType.getName();
        //数据包实体
        DynamicObject obj = entity.getDataEntity();
        //获取父ID，后续处理
        Long parentId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj, "parent");
        // 父资料为顶级是，直接返回
        if (parentId == 0) {
            return;
        }
        // Entities with versioning enabled skip parent restoring entirely.
        if (BaseDataBusinessServiceUtils.isEnableVersion(entityNumber)) {
            return;
        }
        //获取资料的使用组织字段
        Long useOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj, "useorg");
        //构造filter查询当前的机构附带当前的实体信息
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(entityNumber, useOrgId);
        //无过滤条件，无效数据
        if (null == baseDataFilter) {
            // Returning without cancelling lets the save go on with the parent unchanged.
            return;
        }
        //恢复父数据
        DynamicObject parent = restoreParentData(obj, parentId, e, baseDataFilter);
        //还原数据失败
        if (e.isCancel()) {
            // restoreParentData cancels through cancelOP when no parent matches the organization
            // filter, and the parent must not be modified in that case.
            return;
        }
        //父资料为叶子，且控制策略不为"5"时，需要个性化上级资料
        boolean isLeaf = parent.getBoolean("isleaf");
        // Every leaf parent is recorded, including those with strategy "5", so
        // triggerEventSubscribe can check them after the save.
        if (isLeaf) {
            leafDataIds.add(parent.getPkValue());
        }
        String parentStrategy = parent.getString("ctrlstrategy");
        if (isLeaf && !"5".equals(parentStrategy)) {
            // useorg is set before the creating-organization check, so it changes even when
            // createorg already equals useOrgId.
            parent.set("useorg", useOrgId);
            Long parentCreateOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(parent, "createorg");
            // A createorg of 0, or one equal to useOrgId, needs no modified copy; for example,
            // createorg 100 with useOrgId 200 goes on to handleModify.
            if (parentCreateOrgId != 0L && !parentCreateOrgId.equals(useOrgId)) {
                //资料类型不允许定制化
                if (isNoneCustomEntity()) {
                    e.setCancel(true);
                    e.setCancelMessage(ResManager.loadKDString("资料类型不允许个性化。",
                            "AbstractBaseDataOpServicePlugin_1",
                            "bos-bd-formplugin",
                            new Object[0]));
                    return;
                }
                // oldParent is a deep snapshot taken before handleModify runs, with its ID held at
                // parentId, so the subordinate save below works from the parent as it was loaded.
                CloneUtils cloneUtils = new CloneUtils(true, true);
                DynamicObject oldParent = (DynamicObject) cloneUtils.clone(parent);
                oldParent.set("id", parentId);
                BaseDataServiceHelper.handleModify(parent);
                // The record now points at the parent object as changed by handleModify.
                obj.set("parent", parent);

                // Only strategy "6" under the old model extends the unmodified parent to the
                // subordinate organizations of useOrgId.
                if ("6".equals(parentStrategy) && !isNewModel()) {
                    List<Long> orgIds = new ArrayList<>();
                    orgIds.add(useOrgId);
                    // The schema string is parsed as a long and passed as the first argument of
                    // getAllSubordinateOrgs; a non-numeric value throws NumberFormatException.
                    String ctrlStgyViewSchema = BaseDataServiceHelper.getCtrlStgyViewSchema(obj.getDataEntityType().toString());
                    List<Long> subOrgIds = OrgUnitServiceHelper
                            .getAllSubordinateOrgs(Long.parseLong(ctrlStgyViewSchema), orgIds, false);
                    if (!CollectionUtils.isEmpty(subOrgIds)) {
                        BaseDataServiceHelper.saveBaseDataExc(oldParent, parentId, parentCreateOrgId, subOrgIds);
                    }
                }
            }
        }
    }

    /**
     * 处理资料添加下级资料时，若父资料的创建不在使用组织下，还原父资料
     *
     * @param obj:             当前数据的数据实体
     * @param parentId:        当前数据的父资料id
     * @param e:               操作参数
     * @param baseDataFilter:  当前机构信息，附带当前的entity信息
     * @return DynamicObject
     */
    protected DynamicObject restoreParentData(
            DynamicObject obj, Long parentId, BeforeOperationArgs e, QFilter baseDataFilter) {
        // Loads the parent by ID, then re-finds it under the organization filter only while the
        // record still holds a parent value; a failed lookup cancels but still returns the parent
        // loaded by ID.
        String entityNumber = billEntityType.getName();
        //加载父资料
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, entityNumber);
        //若父资料为空，则表示添加顶级资料，直接返回实体即可
        if (null != obj.get("parent")) {
            //按当前组织的过滤条件重新查找上级资料
            DynamicObject newParent = restoreParentData(obj, entityNumber, baseDataFilter, parentId, parent);
            if (null != newParent) {
                parent = newParent;
            } else {
                //执行失败事务，返回错误提示给前端
                cancelOP(e);
            }
        }
        return parent;
    }

    /**
     * Cancels with the message that the creating organization may not use the entered parent; it
     * is protected, so subclasses can replace this response.
     */
    protected void cancelOP(BeforeOperationArgs e) {
        e.setCancel(true);
        e.setCancelMessage(
                ResManager.loadKDString("创建组织无权使用录入的上级资料，不能给该上级资料添加下级。",
                        "AbstractBaseDataOpServicePlugin_0",
                        "bos-bd-formplugin",
                        new Object[0]));
    }

    /**
     * 根据当前的数据信息对应的父数据，恢复数据
     *
     * @param obj:
     * @param entityNumber:
     * @param baseDataFilter:
     * @param parentId:
     * @param oldParent:     原父资料信息
     * @return DynamicObject
     */
    private DynamicObject restoreParentData(DynamicObject obj, String entityNumber, QFilter baseDataFilter, Long parentId, DynamicObject oldParent) {
        //获取原父资料的唯一值判别符
        String number = oldParent.getString("number");
        //使用原父资料唯一值查询资料
        QFilter[] filters = new QFilter[]{baseDataFilter, new QFilter("number", "=", number)};
        // Matches by the original parent's number within the organization filter, so the result
        // can be a different row from parentId; no match gives null.
        DynamicObject newParent = BusinessDataServiceHelper.loadSingle(entityNumber, filters);
        return restoreParentData(obj, newParent, parentId, oldParent);
    }

    /**
     * Returns null when nothing matched, oldParent when the match has ID parentId, or otherwise
     * the match after making it the record's parent; every non-null path first gives the record
     * the match's control strategy. Example: parentId 10 with match 10 returns oldParent, while
     * match 12 sets the record's parent to 12 and returns it.
     */
    protected DynamicObject restoreParentData(DynamicObject obj, DynamicObject newParent, Long parentId, DynamicObject oldParent) {
        //父资料为空，返回空，让前端执行取消事务，提示错误信息
        if (null == newParent) {
            return null;
        }
        setCtrlStrategy(newParent, obj);
        Long newParenId = newParent.getLong("id");
        if (parentId.equals(newParenId)) {
            return oldParent;
        }

        //若新父资料与原父资料id不相等，设置新的父资料，若相等，表示ID为旧数据ID，实体无需更换
        if (!(oldParent.getPkValue().equals(newParent.getPkValue()))) {
            obj.set("parent", newParent);
        }
        return newParent;
    }


    /**
     * Keeps the record's ctrlstrategy equal to its parent's by copying it over only when the two
     * differ.
     */
    private void setCtrlStrategy(DynamicObject parent, DynamicObject obj) {
        //若父资料控制策略与原数据控制策略不同时，需要更新数据实体的控制策略
        String parentStrategy = parent.getString("ctrlstrategy");
        String objStrategy = obj.getString("ctrlstrategy");
        if (!(parentStrategy.equals(objStrategy))) {
            obj.set("ctrlstrategy", parentStrategy);
        }

    }

    /**
     * 执行操作若新增了子资料，会抛出事件提醒。
     */
    protected void triggerEventSubscribe() {
        //原为叶子的上级资料已变为非叶子时，发送事件通知
        if (leafDataIds.isEmpty() || !isTreeType()) {
            // Non-tree entities and runs with no leaf parents send nothing.
            return;
        }
        // Keeps only the collected IDs now stored as non-leaf, so parents still marked leaf after
        // the save are not reported.
        QFilter[] filters =
                new QFilter[]{new QFilter("id", "in", leafDataIds), new QFilter("isleaf", "=", Boolean.FALSE)};

        List<Object> dataIds = new ArrayList<>(leafDataIds.size());
        try (DataSet ds = ORM.create()
                .queryDataSet(getClass().getName(), billEntityType.getName(), "id", filters)) {
            // try-with-resources closes the DataSet once the IDs are copied into dataIds.
            ds.forEach(row -> dataIds.add(row.get("id")));
        }
        if (dataIds.isEmpty()) {
            return;
        }

        // A publishing failure is logged rather than thrown to the caller of this method.
        try {
            Map<String, Object> eventParam = new HashMap<>(2);
            eventParam.put("dataIds", dataIds);
            eventParam.put("entity", billEntityType.getName());
            // The payload is JSON carrying the non-leaf IDs under dataIds and the entity name
            // under entity.
            EventServiceHelper.triggerEventSubscribe("bd.changeToNonLeafEvent", SerializationUtils.toJsonString(eventParam));
        } catch (Exception e) {
            LOGGER.error("叶子节点自动变更为非叶子节点时，发送事件通知发生异常。", e);
        }

    }

    /**
     * Each flag getter queries once, stores the Boolean in its field and unboxes it on return.
     */
    protected boolean isNewModel() {
        if (null == newModel) {
            newModel = BaseDataCommonService.isNewModel(billEntityType.getName());
        }
        return newModel;
    }

    protected boolean isTreeType() {
        if (null == treeType) {
            treeType = BaseDataCommonService.isTreeType(billEntityType.getName());
        }
        return treeType;
    }

    private boolean isNoneCustomEntity() {
        if (null == noneCustomEntity) {
            noneCustomEntity = BaseDataServiceHelper.isNoneCustomEntity(billEntityType.getName());
        }
        return noneCustomEntity;
    }


}
