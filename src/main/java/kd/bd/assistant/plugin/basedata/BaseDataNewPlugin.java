/*
 * Checks list toolbar operations against the page cache key "createOrg", the same key name
 * BaseDataListPlugin writes. New and copy are cancelled when no org may create the entity or when
 * no org is chosen. When the chosen org cannot create, "createOrg" moves to the first org that
 * can. Every operation that reaches the end with a chosen org copies that org id into the "useOrg"
 * cache entry.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;

public class BaseDataNewPlugin extends AbstractListPlugin{

    private static final String CREATEORG = "createOrg";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate) e.getSource();
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String entity = listShowParameter.getBillFormId();

        // With no chosen org useOrg is not written; new and copy are still checked.
        boolean noCreateOrg = StringUtils.isEmpty(this.getPageCache().get(CREATEORG));
        if (noCreateOrg && !"new".equalsIgnoreCase(op.getOperateKey())
                && !"copy".equalsIgnoreCase(op.getOperateKey())) {
            return;
        }
        // 0L is only a placeholder; without a chosen org the new and copy branch either cancels or
        // writes nothing, so 0 is never stored.
        long useOrgId = noCreateOrg ? 0L : Long.parseLong(this.getPageCache().get(CREATEORG));
        // 工具栏-新增/复制
        if ("new".equalsIgnoreCase(op.getOperateKey())
                || "copy".equalsIgnoreCase(op.getOperateKey())) {
            // The list of orgs allowed to create this entity decides both the cancel and the
            // fallback org below.
            List<Long> createOrgs = BaseDataServiceHelper.getCreateOrgList(entity);
            if (createOrgs.isEmpty()) {
                e.cancel = true;
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("找不到有权创建%s的组织单元，请检查功能权限或者控制规则是否配置正确。", "BaseDataNewPlugin_7", "bos-bd-formplugin", new Object[0]),
                        entityType.getDisplayName()));
            } else if (noCreateOrg) {
                this.getView().showTipNotification(
                        (ResManager.loadKDString("请选择使用组织。", "BaseDataNewPlugin_2", "bos-bd-formplugin", new Object[0])));
                e.cancel = true;
                return;
            } else if (!createOrgs.contains(useOrgId) && createOrgs.size() > 0) {
                // useOrgId was read before this point, so "useOrg" below still gets the chosen
                // org. Example: cached 300 with create orgs [101, 205] sets "createOrg" to "101"
                // and "useOrg" to "300".
                this.getPageCache().put(CREATEORG, String.valueOf(createOrgs.get(0)));
            }
        }
        // Written for every operation that reaches here with a chosen org.
        if (!noCreateOrg) {
            // Also runs for operations other than new and copy, as long as an org has been chosen.
            this.getPageCache().put("useOrg", String.valueOf(useOrgId));
        }
    }
}
