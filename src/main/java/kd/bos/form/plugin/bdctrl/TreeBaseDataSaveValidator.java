/*
 * Validates saving of tree base data. It first maps each parent with control strategy "5" or "6"
 * to that parent's create organisation. Records not loaded from the database go through
 * checkAddDatas. Records that pass, along with existing records, are grouped by parent id when
 * they have a parent. If the entity has a base-data control plugin, those parents still stored as
 * leaves are passed to checkBeforeAddSubData, and each returned reason becomes an error on every
 * record grouped under that parent. entityKey must be set before validate runs.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;

/**
 * @description: 保存校验
 **/
public class TreeBaseDataSaveValidator extends AbstractValidator {

    /** 使用组织id */
    public static final String USEORGID = "useorgId";



    @Override
    public void validate() {
        Map<Long, Long> parentCreateOrgMap = getParentCreateOrgMap();
        // Keyed by parent id. Every record under a parent is kept and receives the control-plugin
        // error.
        Map<Long, List<ExtendedDataEntity>> parentDataMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dynamicObject : dataEntities) {
            DynamicObject baseData = dynamicObject.getDataEntity();
            // Starts as true, so records loaded from the database skip checkAddDatas.
            boolean checkPass = true;
            // 数据库内，数据不存在并且新增时，做校验
            if (!baseData.getDataEntityState().getFromDatabase()) {
                Long useOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(baseData, "useorg");
                checkPass = checkAddDatas(useOrgId, dynamicObject, parentCreateOrgMap);
            }

            Long parentId = BaseDataCommonService.getLongPropertyFromDynamicObject(baseData, "parent");
            // Records that already failed are kept out of the parent check, so they get no second
            // error.
            if (checkPass && parentId != 0L) {
                parentDataMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(dynamicObject);
            }
        }

        if (parentDataMap.isEmpty()) {
            return;
        }

        // 获取基础资料控制插件
        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityKey);
        // Entities without a control plugin get no parent check.
        if (baseDataCtrlPlugin == null) {
            return;
        }

        List<Long> dataIds = new ArrayList<>(1);
        // Only parents whose stored isleaf is true are sent to the control plugin.
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "in", parentDataMap.keySet().toArray()),
                new QFilter("isleaf", "=", Boolean.TRUE)
        };
        DynamicObjectCollection collection = QueryServiceHelper.query(entityKey, "id", filters);
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }
        collection.forEach(p -> dataIds.add(p.getLong("id")));
        // The result maps parent id to a failure reason; null or an empty map means every parent
        // passes.
        Map<Long, String> checkResult = baseDataCtrlPlugin.checkBeforeAddSubData(entityKey, dataIds);
        if (checkResult != null && checkResult.size() > 0) {
            for (Map.Entry<Long, String> entry : checkResult.entrySet()) {
                Long pid = entry.getKey();
                String result = entry.getValue();
                String errorMsg = String.format(
                        ResManager.loadKDString("保存失败，原因：上级校验失败。%s", "TreeBaseDataSaveValidator_0", "bos-bd-formplugin", new Object[0]), result);
                // Every record under the failing parent gets the same message; for example, three
                // new children of parent 55 get three errors.
                for (ExtendedDataEntity dynamicObject : parentDataMap.get(pid)) {
                    addErrorMessage(dynamicObject, errorMsg);
                }
            }
        }

    }

    /**
     * 处理新增数据
     * @param useOrgId 使用组织id
     * @param dataEntity 当前核对数据得数据包
     * @param parentCreateOrgMap 父级创建组织映射 父id，创建组织
     * @return true-校验通过，false-校验不通过
     */
    private boolean checkAddDatas(Long useOrgId, ExtendedDataEntity dataEntity, Map<Long, Long> parentCreateOrgMap) {
        // 基础资料数据
        DynamicObject baseData = dataEntity.getDataEntity();
        // A record without a parent always passes.
        Long parentId = BaseDataCommonService.getLongPropertyFromDynamicObject(baseData, "parent");
        if (parentId == 0) {
            return true;
        }
        // 父级为空时不需要校验
        String entity = getEntityKey();
        DynamicObject parent = baseData.getDynamicObject("parent");
        // A parent id with no loaded parent object also passes.
        if (null == parent) {
            return true;
        }

        // The custom-organisation check runs only when isAssignUnDetail is false, and it fails
        // only when custom info exists and versioning is off for the entity.
        if (!TreeBaseDataCommonService.isAssignUnDetail(entity)) {
            BaseDataCustomService service = new BaseDataCustomService(entity);
            Map<Long, String> customOrgInfo = service.getCustomOrgInfo(parent, useOrgId);
            if (!CollectionUtils.isEmpty(customOrgInfo) && !BaseDataBusinessServiceUtils.isEnableVersion(entity)) {
                // Uses the first value in the map's iteration order as the organisation shown in
                // the message.
                String orgName = new ArrayList<>(customOrgInfo.values()).get(0);
                String number = parent.getString("number");
                String errorMsg = String.format(ResManager.loadKDString("%1$s在组织：“%2$s”存在下级资料或个性化记录，不允许添加下级资料。", "TreeBaseDataSaveValidator_1", "bos-bd-formplugin", new Object[0]), number, orgName);
                addErrorMessage(dataEntity, errorMsg);
                return false;
            }
        }

        // 父级控制策略
        String strategy = parent.getString("ctrlstrategy");
        // 共享型策略：5、6
        boolean isShareData = "5".equals(strategy) || "6".equals(strategy);
        // For shared strategies the use organisation must equal the parent's create organisation.
        // For example, a parent created by org 100 and a child with use org 200 fails. Because the
        // map is built from the same entities, every shared parent here has an entry.
        if (isShareData && !Objects.equals(useOrgId, parentCreateOrgMap.get(parentId))) {
            addErrorMessage(dataEntity, ResManager.loadKDString("“共享” 型策略下，所有层级的创建组织必须相同。", "TreeBaseDataSaveValidator_2", "bos-bd-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * 获取父级创建组织映射
     *
     * @return {父id，父创建组织}
     */
    private Map<Long, Long> getParentCreateOrgMap() {
        // 获取父级创建组织
        Map<Long, Long> dataOrgMap = new HashMap<>(16);
        // Scans all entities, both new and existing, so any parent referenced in the batch is
        // covered.
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject data = entity.getDataEntity();
            Long parentId = BaseDataCommonService.getLongPropertyFromDynamicObject(data, "parent");
            if (0 != parentId) {
                DynamicObject parent = data.getDynamicObject("parent");
                String strategy = parent.getString("ctrlstrategy");
                if ("5".equals(strategy) || "6".equals(strategy)) {
                    // The same parent seen under several records is simply overwritten with its
                    // own create organisation.
                    dataOrgMap.put(parentId, BaseDataCommonService.getLongPropertyFromDynamicObject(parent, "createorg"));
                }
            }
        }
        return dataOrgMap;
    }

}
