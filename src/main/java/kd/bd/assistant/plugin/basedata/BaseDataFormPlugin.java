/*
 * Keeps the create-org field of a base data form in line with its entity's org rules. On load and
 * on new data it limits createorg to the orgs allowed to create the entity and sets the field's
 * org function. It clears the changed flag in between, so that setup does not count as an edit.
 * The flag is cleared again after a successful addnew or save. Choosing a create org fills org and
 * ctrlstrategy, and copy is cancelled when no org may create the entity.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 基础资料表单插件
 */
public class BaseDataFormPlugin  extends AbstractFormPlugin {

    /**
     * Links a base data entity, by number, to the control view whose tree type becomes the
     * createorg org function.
     */
    private static final String ENTITY_BASEDATAVIEW = "bd_basedataview";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置创建组织的过滤
        setCreateOrgFilter();
        //状态改变重置
        getModel().setDataChanged(false);
        //设置创建组织字段显示的组织单元范围表
        setCreateOrgCtrlView();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //设置创建组织的过滤
        setCreateOrgFilter();
        //状态改变重置
        getModel().setDataChanged(false);
        //设置创建组织字段显示的组织单元范围表
        setCreateOrgCtrlView();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        //复制校验是否存在可创建的组织
        if (operate.getType().equals("copy")) {
            String entity = getModel().getDataEntityType().getName();
            List<Long> createOrgs = BaseDataServiceHelper.getCreateOrgList(entity);
            // An empty list cancels the copy before it runs, and the tip names the entity by its
            // display name.
            if (createOrgs.isEmpty()) {
                args.cancel = true;
                MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
                getView().showTipNotification(String.format(ResManager.loadKDString("找不到有权创建%s的组织单元，请检查功能权限或者控制规则是否配置正确。", "BaseDataFormPlugin_0", "bos-bd-formplugin"),met.getDisplayName()));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        // Only a reported successful result clears the flag. A failed or missing result leaves it
        // as is.
        if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            //保存成功/新增重置
            if (operate.getType().equals("addnew") || operate.getType().equals("save")) {
                getModel().setDataChanged(false);
            }
        }
    }

    /**
     * 设置创建组织的过滤
     */
    private void setCreateOrgFilter(){
        BasedataEdit bde = getControl("createorg");
        // Limits the createorg lookup to the ids returned for this entity type. A form without a
        // createorg control gets no filter.
        List<Long> orgList = BaseDataServiceHelper.getCreateOrgList(getModel().getDataEntity().getDataEntityType().toString());
        if (bde != null) {
            bde.setQFilter(new QFilter("id", "in", orgList));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty pro = e.getProperty();
        //创建组织属性改变时，根据创建组织赋值对应的组织和控制策略
        if ("createorg".equalsIgnoreCase(pro.getName())) {
            DynamicObject createOrg = (DynamicObject) getModel().getValue("createorg");
            // A cleared createorg leaves org and ctrlstrategy unchanged.
            if (createOrg == null) {
                return;
            }
            List<Long> bctrlStragy = BaseDataServiceHelper.getBdCtrlOrgs(getModel().getDataEntity().getDataEntityType().toString());
            // With no control orgs for the entity, org takes the create org itself. Otherwise it
            // takes the unit returned by getCuByOrgId, and a result of 0 leaves org untouched.
            if (bctrlStragy == null || bctrlStragy.size() == 0) {
                getModel().setValue("org",createOrg.getPkValue());
            } else {
                //存在组织统一
                long org = OrgServiceHelper.getCuByOrgId(createOrg.getLong("id"));
                if(org != 0){
                    getModel().setValue("org",org);
                }
            }
            String ctrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy(getModel().getDataEntity().getDataEntityType().toString(), String.valueOf(createOrg.getPkValue()));
            // The strategy is written only when non-empty, so an earlier value stays otherwise.
            if (!StringUtils.isEmpty(ctrlStrgy)) {
                getModel().setValue("ctrlstrategy", ctrlStrgy);
            }
        }

    }

    /**
     * 设置创建组织字段显示的组织单元范围表
     */
    private void setCreateOrgCtrlView(){
        String entityName = getModel().getDataEntityType().getName();
        // With no matching control view, the field keeps its current org function.
        DynamicObject ctrlView = QueryServiceHelper.queryOne(ENTITY_BASEDATAVIEW, "ctrlview.treetype", new QFilter[]{new QFilter("basedata.number", "=", entityName)});
        if (ctrlView != null) {
            // The org function is set on the createorg property of the entity metadata from
            // EntityMetadataCache, not on the form control.
            Map<String, IDataEntityProperty> map = EntityMetadataCache.getDataEntityType(entityName).getAllFields();
            OrgProp pro = (OrgProp) map.get("createorg");
            pro.setOrgFunc(ctrlView.getString("ctrlview.treetype"));
        }
    }

}
