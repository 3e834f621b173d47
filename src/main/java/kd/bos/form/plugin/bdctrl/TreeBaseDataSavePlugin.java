/*
 * Save-operation plugin for tree base data. It asks for the parent and hierarchy fields, registers
 * TreeBaseDataSaveValidator, and before the transaction preloads parents in two ways. By id they
 * go into parentMap. Per use organisation, by number and limited by that organisation's base-data
 * filter, they go into useOrgParentMap. Both maps are instance state filled before the per-entity
 * pass and read by the restoreParentData override. After the transaction it triggers the event
 * subscription.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.form.plugin.bdctrl.op.AbstractBaseDataOpServicePlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * @description: 保存操作插件
 **/
public class TreeBaseDataSavePlugin extends AbstractBaseDataOpServicePlugin {

    /**
     * 使用组织与父层级数据映射
     * 父级number，父级数据
     */
    private Map<Long, Map<String, DynamicObject>> useOrgParentMap = new HashMap<>(16);

    /**
     * 父级
     */
    private Map<Object, DynamicObject> parentMap = Collections.emptyMap();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs eventArgs) {
        eventArgs.getFieldKeys().add("parent");
        eventArgs.getFieldKeys().add("longnumber");
        eventArgs.getFieldKeys().add("isleaf");
        eventArgs.getFieldKeys().add("level");
        eventArgs.getFieldKeys().add("ctrlstrategy");
        eventArgs.getFieldKeys().add("parent.createorg");
        eventArgs.getFieldKeys().add("parent.number");
        eventArgs.getFieldKeys().add("parent.ctrlstrategy");
        // The master-id property name depends on the entity, so it is resolved at run time.
        eventArgs.getFieldKeys().add(BaseDataServiceHelper.getMasterIdPropName(billEntityType.getName()));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator needs the entity key because its queries and control-plugin lookup are
        // keyed by it.
        TreeBaseDataSaveValidator validator = new TreeBaseDataSaveValidator();
        validator.setEntityKey(billEntityType.getName());
        e.addValidator(validator);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> entities = e.getValidExtDataEntities();
        if (CollectionUtils.isEmpty(entities)) {
            return;
        }
        Map<Long, Set<String>> org2parentNumMap = new HashMap<>(16);
        Set<Long> parentIds = new HashSet<>(16);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject data = entity.getDataEntity();
            Long parentId = BaseDataCommonService.getLongPropertyFromDynamicObject(data, "parent");
            // An id of 0 means the record has no parent, so it adds nothing to either map.
            if (parentId == 0) {
                continue;
            }
            // The id is recorded before the number check, so a parent with an empty number is
            // still loaded by id.
            parentIds.add(parentId);
            DynamicObject parent = data.getDynamicObject("parent");
            String parentNum = parent.getString("number");
            if (StringUtils.isEmpty(parentNum)) {
                continue;
            }
            Long useOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(data, "useorg");
            // Groups parent numbers by the record's use organisation; for example, two records
            // under org 100 with parents "A01" and "A02" give {100: {"A01","A02"}}.
            org2parentNumMap.computeIfAbsent(useOrgId, k -> new HashSet<>(16)).add(parent.getString("number"));
        }

        if (!parentIds.isEmpty()) {
            // Without parents, parentMap stays the immutable empty map, so later lookups return
            // null.
            parentMap = BusinessDataServiceHelper.loadFromCache(parentIds.toArray(new Object[0]), billEntityType.getName());
        }

        if (!org2parentNumMap.isEmpty()) {
            for (Map.Entry<Long, Set<String>> entry : org2parentNumMap.entrySet()) {
                Long orgId = entry.getKey();
                // Runs one query per organisation: records visible to that organisation whose
                // number is in the collected set.
                QFilter[] filters = new QFilter[]{
                        BaseDataServiceHelper.getBaseDataFilter(billEntityType.getName(), orgId),
                        new QFilter("number", "in", entry.getValue())};
                Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(billEntityType.getName(), filters);
                Map<String, DynamicObject> numberDataMap = new HashMap<>(16);
                map.values().forEach(r -> {
                    // put overwrites, so if two loaded records share a number the one iterated
                    // last wins.
                    DynamicObject object = numberDataMap.put(r.getString("number"), r);
                });
                useOrgParentMap.put(orgId, numberDataMap);
            }
        }

        // The per-entity pass runs only after both maps are filled.
        entities.forEach(entity -> beforeExecuteOperationTransaction(e, entity));
    }

    @Override
    protected DynamicObject restoreParentData(DynamicObject obj, Long parentId, BeforeOperationArgs e, QFilter baseDataFilter) {
        // Returns null when the parent id was not preloaded.
        DynamicObject parent = parentMap.get(parentId);
        if (null != obj.get("parent")) {
            Long useOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj, "useorg");
            Map<String, DynamicObject> numDataMap = useOrgParentMap.get(useOrgId);
            // Looks up the same parent number within the record's own use organisation; a missing
            // organisation entry or number gives null.
            DynamicObject newParent = null == numDataMap ? null : numDataMap.get(parent.getString("number"));
            // When the inherited overload yields null, the operation is cancelled and the parent
            // taken from parentMap is returned.
            DynamicObject currParent = restoreParentData(obj, newParent, parentId, parent);
            if (null != currParent) {
                parent = currParent;
            } else {
                this.cancelOP(e);
            }
        }
        return parent;
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // The only post-transaction step is triggerEventSubscribe.
        triggerEventSubscribe();
    }

}
