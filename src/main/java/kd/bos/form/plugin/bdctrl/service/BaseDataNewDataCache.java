/*
 * After records of one entity are saved, fills in missing master IDs, passes only the new records
 * to the platform's add-new handler, and refreshes the control cache for their creating
 * organizations. GLOBAL_SHARE creators not yet cached are added to the entity's creator list,
 * which also clears the entity's has-global-share entry. Those creators, together with the
 * creators of all other new records, are then marked as having a use range.
 */
package kd.bos.form.plugin.bdctrl.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.bd.pojo.CtrlStrategyEnum;
import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 资料新增缓存工具类
 */
public class BaseDataNewDataCache {

	/**
	 * 数据新增后的处理逻辑
	 * @param dataEntities
	 * @param isUpdateDataSet 是否是修改的数据
	 */
	public static void afterNewData(DynamicObject[] dataEntities, Set<Long> isUpdateDataSet) {
		// The entity name comes from the first record and is used for all cache keys below.
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}
		String entityId = dataEntities[0].getDataEntityType().getName();
		List<DynamicObject> newDataEntities = new ArrayList<>(dataEntities.length);
		Set<Long> globalDataCreateOrgIds = new HashSet<>(dataEntities.length);
		Set<Long> unGlobalDataCreateOrgIds = new HashSet<>(dataEntities.length);
		for (DynamicObject obj : dataEntities) {
			String entityName = obj.getDataEntityType().getName();
			String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityName);
			Long id = obj.getLong("id");
			// When the master-ID property is not named masterid and its value is 0, the record's
			// own ID becomes its master ID; this applies to updated records as well as new ones.
			if (!"masterid".equals(masterIdPropName)) {
				Long masterId = obj.getLong(masterIdPropName);
				if (0L == masterId) {
					obj.set(masterIdPropName, id);
				}
			}
			// IDs in isUpdateDataSet belong to existing records, so any record whose ID is absent
			// counts as new.
			if (!isUpdateDataSet.contains(id)) {
				newDataEntities.add(obj);
			}
			//记录 控制策略="全局共享"的创建组织信息
			if (!isUpdateDataSet.contains(id) && CtrlStrategyEnum.GLOBAL_SHARE.getCtrlStrategy().equals(obj.getString("ctrlstrategy"))) {
				Long createOrgID = AbstractBaseDataService.getLongPropertyFromDynamicObject(obj, "createorg");
				// A null creating organization is skipped rather than added.
				Optional.ofNullable(createOrgID).ifPresent(globalDataCreateOrgIds::add);
			}
			// 记录 非控制策略="全局共享"的创建组织信息
			if (!isUpdateDataSet.contains(id) && !CtrlStrategyEnum.GLOBAL_SHARE.getCtrlStrategy().equals(obj.getString("ctrlstrategy"))) {
				Long createOrgID = AbstractBaseDataService.getLongPropertyFromDynamicObject(obj, "createorg");
				Optional.ofNullable(createOrgID).ifPresent(unGlobalDataCreateOrgIds::add);
			}
		}
		// 新增数据的处理
		if (!CollectionUtils.isEmpty(newDataEntities)) {
			BaseDataServiceHelper.baseDataAddnewHandler(newDataEntities.toArray(new DynamicObject[0]));
		}
		if (!CollectionUtils.isEmpty(globalDataCreateOrgIds)) {
			//当前实体的全局共享资料的创建者集合
			List<Long> allCreateOrgIds = BaseDataCtrlCache.getGlobalShareDataCreateOrg(entityId);
			// Only creators not already cached go on; for example, cached [1, 2] and new {2, 3}
			// leave [3].
			List<Long> createOrgIds = globalDataCreateOrgIds.stream().filter(orgId -> !allCreateOrgIds.contains(orgId))
					.collect(Collectors.toList());
			//创建者不存在时才需要处理缓存
			if (!CollectionUtils.isEmpty(createOrgIds)) {
				BaseDataCtrlCache.updateGlobalShareDataCreateOrg(entityId, createOrgIds);
				//如果新增了组织维度的全局共享数据，则需要删除"当前实体下是否存在全局共享数据缓存"
				BaseDataCtrlCache.cleanHasGlobalShareData(entityId);
				// cleanHasGlobalShareData runs after the creator list is updated, and each newly
				// cached creator is marked as having a use range.
				createOrgIds.forEach(orgId -> BaseDataCtrlCache.updateIsHasBaseDataUseRange(entityId, orgId, Boolean.TRUE));
			}
		}
		if (!CollectionUtils.isEmpty(unGlobalDataCreateOrgIds)) {
			// Creators of non-shared records are marked on every call, with no check against the
			// cache.
			unGlobalDataCreateOrgIds.forEach(orgId -> BaseDataCtrlCache.updateIsHasBaseDataUseRange(entityId, orgId, Boolean.TRUE));
		}
	}
}
