/*
 * Checks each imported row of this entity to see whether the current user may create or update a
 * record for the accounting organization named in that row. initImportData runs first and caches
 * organization numbers: those under view id 10, those the user holds the new permission item for,
 * those the user holds the modify permission item for, and those that already have a record.
 * beforeImportData reads only these cached collections, so it depends on initImportData having
 * filled them. It cancels a row with a localized message when the organization is unknown or lacks
 * the permission its import type needs.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <p>币别的导入验证权限使用核算本位币设置实体的权限</p>
 *
 */
public class CurrencyMutilImportPlugin extends AbstractFormPlugin {

    /**
     * The constant NEW_PERMID.
     */
// 	核算组织本位币设置新增权限点
    private static final String NEW_PERMID = "47156aff000000ac";

    /**
     * The constant MODIFY_PERMID.
     */
// 	核算组织本位币设置修改权限点
    private static final String MODIFY_PERMID = "4715a0df000000ac";

    /**
     * The constant ACCOUNTING.
     */
// 	权限规则标识：财务会计组织
    public static final String ACCOUNTING = "10";

    /**
     * The constant ID.
     */
    private static final String ID = "id";

    /**
     * The constant NUMBER.
     */
    private static final String NUMBER = "number";

    /**
     * The constant ERRMSG.
     */
    private static final String ERRMSG = "%s%s%s";

    /**
     * The constant BOS.
     */
    private static final String BOS = "bos-bd-formplugin";

    /**
     * The constant CURRENCYMIP5.
     */
    private static final String CURRENCYMIP5 = "CurrencyMutilImportPlugin_5";

    /**
     * 有导入核算组织本位币设置新增权限的组织Id
     */
    private List<Long> hasNewPerOrgs = null;

    /**
     * 有导入核算组织本位币设置新增权限的组织编码
     */
    private Collection<String> hasNewPerOrgsSet = null;

    /**
     * 有导入核算组织本位币设置修改权限的组织Id
     */
    private List<Long> hasModifyPerOrgs = null;

    /**
     * 有导入核算组织本位币设置修改权限的组织编码
     */
    private Collection<String> hasModifyPerOrgsSet = null;

    /**
     * 所有的成本核算组织的id
     */
    private List<Long> allOrgs = null;

    /**
     * 所有的成本核算组织的id到number的映射
     */
    private Map<Object, String> allNumberOrgMap = null;

    /**
     * 所有的成本核算组织的number
     */
    private Collection<String> allNumberOrgSet = null;

    /**
     * 所有已经存在的币别核算类型的币别中财务组织的number
     */
    private Collection<String> existsNumberOrgSet = null;

    /**
     * Finds the application id for the permission calls. With no app number on the form, appid
     * stays null; if looking the number up throws, the entity's own app id is used instead.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
// 	 		实体标识
            String entity = this.getView().getEntityId();
//	 		应用标识
            String appid = null;
//			编码
            String appNumber = getView().getFormShowParameter().getAppId();
            MainEntityType met = EntityMetadataCache.getDataEntityType(entity);

            if (!StringUtils.isBlank(appNumber)) {
                    try {
                        appid = AppMetadataCache.getAppInfo(appNumber).getId();
                    } catch (Exception ex) {
                        appid = met.getAppId();
                    }
                }

// 		取出所有核算类型为财务会计的核算组织id和number
            allOrgs = OrgUnitServiceHelper.getAllOrgByViewId(Long.parseLong(ACCOUNTING), false);

            // Loads only the number field of those organizations so that ids can be turned into
            // numbers; the map is keyed by the id object each loaded record returns.
            DynamicObject[] all = BusinessDataServiceHelper.load("bos_org", NUMBER,
                    new QFilter[] {new QFilter(ID, "in", allOrgs)});

            allNumberOrgMap = new HashMap<>(all.length);
            for (DynamicObject obj : all) {
                String number = (String) obj.get(NUMBER);
                allNumberOrgMap.put(obj.get(ID), number);
            }

            // values() is a live view of the map rather than a copy, and contains on it scans the
            // values one by one.
            allNumberOrgSet = allNumberOrgMap.values();
// 		调用权限方法，判断当前用户是否有导入核算组织本位币设置新增的权限的组织
            long userId = Long.parseLong(RequestContext.get().getUserId());
            HasPermOrgResult result =
                    PermissionServiceHelper.getAllPermOrgs(
                            userId, appid, entity, NEW_PERMID);
            // With permission on all organizations, the id list is every organization under the
            // same view id as allOrgs; otherwise it is whatever ids the permission service
            // returns.
            if (result.hasAllOrgPerm()) {
                    // 有全局组织权限
                    // 取出所有成本核算组织id
                    hasNewPerOrgs = OrgUnitServiceHelper.getAllOrgByViewId(Long.valueOf(ACCOUNTING), false);
                } else {
                        hasNewPerOrgs = result.getHasPermOrgs();
                    }

//			记录下有新增权限的组织编码的set
            hasNewPerOrgsSet = new LinkedHashSet<>(hasNewPerOrgs.size());
            for (int j = 0; j < hasNewPerOrgs.size(); j++) {
                // An id with no entry in allNumberOrgMap adds null here, so a permitted id outside
                // the loaded organizations never matches a real number.
                hasNewPerOrgsSet.add(allNumberOrgMap.get(hasNewPerOrgs.get(j)));
            }
// 		调用权限方法，判断当前用户是否有导入核算组织本位币设置修改的权限的组织
            HasPermOrgResult result1 = PermissionServiceHelper.getAllPermOrgs(
                    userId, appid, entity, MODIFY_PERMID);
            // The same resolution as for the new permission, this time using the modify permission
            // item.
            if (result1.hasAllOrgPerm()) {
                    // 有全局组织权限
                    // 取出所有成本核算组织id
                    hasModifyPerOrgs = OrgUnitServiceHelper.getAllOrgByViewId(Long.valueOf(ACCOUNTING), false);
                } else {
                        hasModifyPerOrgs = result1.getHasPermOrgs();
                    }

//			记录下有修改权限的组织编码的set
            hasModifyPerOrgsSet = new LinkedHashSet<>(hasModifyPerOrgs.size());
            for (int i = 0; i < hasModifyPerOrgs.size(); i++) {
                hasModifyPerOrgsSet.add(allNumberOrgMap.get(hasModifyPerOrgs.get(i)));
            }
// 		判断已存在的币别核算类型的财务组织有哪些
            DynamicObjectCollection collection =
                    QueryServiceHelper.query(entity, "baseacctorg.id,baseacctorg.number", null);
            // Collects the organization number of every existing record of the entity, since the
            // query has no filter; overridenew imports use it to choose between the modify check
            // and the new check.
            existsNumberOrgSet = new LinkedHashSet<>(collection.size());
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject dynamicObject = collection.get(i);
                existsNumberOrgSet.add(dynamicObject.getString("baseacctorg.number"));
            }

    }

    /**
     * Runs once per source row and reads that row's baseacctorg object; a row without one returns
     * early and is imported with no organization or permission check.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
// 		读取该条数据的核算组织number
        Map<String, Object> sourceData = e.getSourceData();
        JSONObject baseAcctOrg = (JSONObject) sourceData.get("baseacctorg");
        if (baseAcctOrg == null) {
            return;
        }
        String orgNumber = baseAcctOrg.getString(NUMBER);

// 		导入方式
        String importtype = e.getOption().get("importtype").toString();

// 		根据导入方式判断，导入这条主数据需不需要进行核算组织权限的检查

// 		核算组织必须是可用的核算组织
        if(!allNumberOrgSet.contains(orgNumber)){
            // An organization number outside the loaded organizations is rejected before any
            // permission check, whatever the import type.
            e.setCancel(true);
            String message = ResManager.loadKDString("请检查%s为可用的核算组织。", "CurrencyMutilImportPlugin_4",
                    BOS, new Object[] {orgNumber});
            e.setCancelMessage(message);
            return;
        }

        // Import type new needs the new permission and override needs the modify permission;
        // overridenew picks one by whether the organization already has a record, and any other
        // import type gets only the availability check above.
        if ("new".equals(importtype)) {
// 				判断当前核算组织是否有新增功能权限
            if (!hasNewPerOrgsSet.contains(orgNumber)) {
                e.setCancel(true);
                String message = ResManager.loadKDString("您没有%s的“核算组织本位币设置”的“新增”权限。",
                        "CurrencyMutilImportPlugin_6", BOS,
                        new Object[] {orgNumber});
                e.setCancelMessage(message);
                return;
            }
        } else if ("override".equals(importtype)) {
// 				判断当前核算组织是否有修改权限
            if (!hasModifyPerOrgsSet.contains(orgNumber)) {
                e.setCancel(true);
                e.setCancel(true);
                String message = ResManager.loadKDString("您没有%s的“核算组织本位币设置”的“修改”权限。",
                        "CurrencyMutilImportPlugin_7", BOS,
                        new Object[] {orgNumber});
                e.setCancelMessage(message);
                return;
            }
        } else if ("overridenew".equals(importtype)) {
		    // 更新、新增混合导入方式：组织已有数据时检查修改权限，否则检查新增权限
			if (existsNumberOrgSet.contains(orgNumber)) {
			    // Example: if organization 1001 already has a record, the row counts as an update
			    // and needs 1001 in the modify set, even when the user holds the new permission
			    // for it.
			    if (!hasModifyPerOrgsSet.contains(orgNumber)) {
                    e.setCancel(true);
                    String message = ResManager.loadKDString("您没有%s的“核算组织本位币设置”的“修改”权限。",
                            "CurrencyMutilImportPlugin_7", BOS,
                            new Object[] {orgNumber});
                    e.setCancelMessage(message);
                }
            }else {
                // 组织尚无数据，按新增导入检查新增权限
                if (!hasNewPerOrgsSet.contains(orgNumber)) {
                    // An organization with no existing data is treated as a new record, so only
                    // the new permission set is consulted.
                    e.setCancel(true);
                    String message = ResManager.loadKDString("您没有%s的“核算组织本位币设置”的“新增”权限。",
                            "CurrencyMutilImportPlugin_6", BOS,
                            new Object[] {orgNumber});
                    e.setCancelMessage(message);
                }
            }
        }
    }
}
