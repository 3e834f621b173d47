/*
 * Guards the new and copy operations of a base-data list. Before either runs, the organization id
 * cached under createOrg is checked against the user's function permission, then the entity's
 * control view, then the organizations allowed to create data. The first failed check cancels the
 * operation and shows a notification. When every check passes, or for any other operation key, the
 * same id is written back to the page cache as useOrg. Nothing happens when no organization is
 * cached.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class BaseDataNewPlugin extends AbstractListPlugin {

    private static final String CREATEORG = "createOrg";

    private static final String ORG_ENTITY = "bos_org";

    /**
     * Each check that fails cancels the event and returns, so later checks and notifications are
     * skipped and useOrg is not written.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate) e.getSource();
        String entity = ((AbstractListView) this.getView()).getEntityTypeId();
        String setOrg = getPageCache().get(CREATEORG);
        if (StringUtils.isEmpty(setOrg)) {
            return;
        }
        String userId = RequestContext.get().getUserId();
        // The cached text is known to be non-empty here, but Long.parseLong throws
        // NumberFormatException for non-numeric text, and that exception is not caught.
        long useOrgId = Long.parseLong(getPageCache().get(CREATEORG));
        if ("new".equalsIgnoreCase(op.getOperateKey()) || "copy".equalsIgnoreCase(op.getOperateKey())) { // 新增、复制时校验权限
            MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
            String appid = getAppId(met);
            // Only a return value of exactly 1 counts as permitted; any other code cancels the
            // operation.
            int checkPermission = PermissionServiceHelper.checkPermission(Long.parseLong(userId),
                    "DIM_ORG", useOrgId, appid, entity,
                    "47156aff000000ac");
            if (checkPermission != 1) {
                e.setCancel(true);// 关闭新增操作
                this.getView().showTipNotification(ResManager.loadKDString("没有当前组织下的操作权限，禁止操作。",
                        "BaseDataNewPlugin_3", "bos-bd-formplugin"));
                return;
            }
            // A null control view skips the control-unit check, so such entities go straight to
            // the creatable-organization check.
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
            DynamicObject view = BusinessDataServiceHelper.loadSingleFromCache(ORG_ENTITY,
                    new QFilter[] {new QFilter("id", "=", useOrgId)});
            // The organization name is only used in messages; if the bos_org row is not found, the
            // messages show an empty name.
            String msgName = "";
            if (view != null) {
                msgName = view.getString("name");
            }
            if (null != ctrlView) {
                Long viewId = (Long) ctrlView.getPkValue();
                boolean isCuOrg = validateIsCu(viewId, useOrgId);
                if (!isCuOrg) {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "组织“%s”在基础资料的控制视图上不是管控单元或不在控制视图上，不允许创建基础数据。",
                            "BaseDataNewPlugin_9", "bos-bd-formplugin", msgName));
                    e.setCancel(true);// 关闭新增操作
                    return;
                }
            }
            // 新增时根据控制策略进行基础资料组织创建权限校验
            List<Long> createOrgs = BaseDataServiceHelper.getCreateOrgList(entity, appid);
            // An empty list means no organization may create this entity, so the operation is
            // cancelled whichever organization was chosen. The metadata supplies the entity
            // display name for the message.
            if (createOrgs.isEmpty()) {
                e.setCancel(true);// 关闭新增操作
                this.getView()
                        .showTipNotification(
                                String.format(ResManager.loadKDString(
                                        "找不到有权创建“%s”的业务组织，请检查功能权限或者控制规则是否配置正确。",
                                        "BaseDataNewPlugin_8", "bos-bd-formplugin"), met.getDisplayName()));
            } else {
                if (getPageCache().get(CREATEORG) == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择使用组织。",
                            "BaseDataNewPlugin_5", "bos-bd-formplugin"));
                    e.setCancel(true);// 关闭新增操作
                    return;
                }

                // For example, with the list [100, 200], useOrgId 300 is cancelled and 200 passes.
                if (!createOrgs.contains(useOrgId) && createOrgs.size() > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "组织“%s”不允许创建基础数据，请联系管理员在“基础数据管控策略”的“控制规则”处添加创建组织。",
                            "BaseDataNewPlugin_6", "bos-bd-formplugin", msgName));
                    e.setCancel(true);// 关闭新增操作
                    return;
                }
            }
        }
        // Reached by new or copy operations that pass every check, and by all other operation
        // keys.
        getPageCache().put("useOrg", String.valueOf(useOrgId));
    }

    /**
     * Looks up the form's app number in AppMetadataCache and falls back to the entity metadata's
     * app id only when that lookup throws. A blank app number returns null, not the metadata
     * value.
     */
    private String getAppId(MainEntityType met) {
        String appid = null;
        String appNumber = this.getView().getFormShowParameter().getAppId();
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appid = met.getAppId();
            }

        }
        return appid;
    }

    /**
     * @param viewId 组织控制视图ID
     * @param useOrgId 组织ID
     * @return 是否是管控单元 且在组织架构中
     */
    private boolean validateIsCu(Long viewId, Long useOrgId) {
        // The ids are appended as text from Long values. The method returns true when at least one
        // row matches, so an organization that is in the view but lacks fisctrlunit '1' returns
        // false.
        SqlBuilder builder = new SqlBuilder();
        builder.append("select forgid from t_org_structure where fviewid = ")
                .append(viewId.toString());
        builder.append(" and fisctrlunit = '1' and ");
        builder.append("forgid = ").append(useOrgId.toString());
        Set<Long> orgIds =
                DB.query(DBRoute.basedata, builder, (ResultSet resultSet) -> {
                    Set<Long> result = new HashSet<>(16);
                    while (resultSet.next()) {
                        result.add(resultSet.getLong("forgid"));
                    }
                    return result;
                });
        if (CollectionUtils.isEmpty(orgIds)) {
            return false;
        }
        return true;
    }
}
