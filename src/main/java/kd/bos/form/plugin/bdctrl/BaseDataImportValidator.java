/*
 * Checks a row being imported into a tree-type base data entity against its parent record, and
 * cancels the import event with a localized message when the parent cannot be found, is disabled,
 * breaks the shared-strategy rule on create orgs, or already has child or custom records in the
 * org. The validator keeps the event passed to its constructor; importNewDataValidate reads the
 * row from that event and resolves the parent through getParentData, which picks a match field
 * with getImportDataProp and loads one record within the org's use range. Each failed check sets
 * the cancel flag and message and stops, so a call reports at most one problem.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataImportValidator {

    /**
     * Source of the row being imported and the place where the cancel flag and message are
     * written.
     */
    private BeforeImportDataEventArgs event;

    private static final String PARENT = "parent";
    private static final String PROJECT_NAME = "bos-bd-formplugin";

    public BaseDataImportValidator(BeforeImportDataEventArgs event) {
        this.event = event;
    }

    public void importValidate(String entity) {

    }

    /**
     * createOrgId drives both the parent lookup and the create-org comparison; the row's own
     * "createorg" value is only tested for null.
     */
    void importNewDataValidate(String entity, Long createOrgId) {
        if (!BaseDataCommonService.isTreeType(entity)) {
            return;
        }
        Map<String, Object> dataJson = event.getSourceData();
        // 创建组织或上级为空，直接返回
        final Object createOrg = dataJson.get("createorg");
        final Object parentJson = dataJson.get(PARENT);
        if (parentJson == null || createOrg == null) {
            return;
        }
        final String number = String.valueOf(dataJson.get("number"));

        // A named match field whose value is null lets the row pass unchecked, while a row whose
        // parent map has no usable match field falls through to getParentData, gets null and is
        // cancelled.
        String importProp = getImportDataProp(parentJson);
        if (!StringUtils.isBlank(importProp)) {
            Object propValue = ((Map)parentJson).get(importProp);
            if (null == propValue) {
                return;
            }
        }
        DynamicObject parent = getParentData(parentJson, createOrgId, entity);
        if (parent == null) {
            event.setCancel(true);
            // Builds the tip from the match field and its value, e.g. parent {"number":"01"} gives
            // "number=01".
            String prentTip = importProp + "=" + ((Map)parentJson).get(importProp);
            event.setCancelMessage(String.format(ResManager.loadKDString("上级“%1$s”下“编码=%2$s”的下级资料导入不成功。可能的原因是：1、上级编码不正确；2、不符合上级基础资料字段查询条件；3、该上级基础资料在使用组织或者其下级组织中不存在或没有使用权限。", "BaseDataImportValidator_1", PROJECT_NAME, new Object[0]), prentTip, number));
            return;
        }
        String parentNumber = parent.getString("number");
        // 上级被禁用
        if (!parent.getBoolean("enable")) {
            event.setCancel(true);
            event.setCancelMessage(String.format(ResManager.loadKDString("上级%1$s：该数据被禁用，请先启用再新增下级明细。", "BaseDataImportValidator_0", PROJECT_NAME, new Object[0]), parentNumber));
            return;
        }


        // 如果上级为共享型（包括极限共享），此时创建组织必须与上级相同
        String ctrlStrategy = parent.getString("ctrlstrategy");
        // Per the comment above, codes "6" and "5" are the shared strategies, where every level
        // must keep the parent's create org.
        if ("6".equals(ctrlStrategy)
                || "5".equals(ctrlStrategy)) {
            Long parentOrg = BaseDataCommonService.getLongPropertyFromDynamicObject(parent, "createorg");
            if (!parentOrg.equals(createOrgId)) {
                event.setCancel(true);
                event.setCancelMessage(ResManager.loadKDString("“共享” 型策略下，所有层级的创建组织必须相同。",
                        "BaseDataTreeListPlugin_1", PROJECT_NAME, new Object[0]));
                return;
            }
        }

        // For entities where isAssignUnDetail is true, the custom-record check below is skipped.
        if (TreeBaseDataCommonService.isAssignUnDetail(entity)) {
            return;
        }
        // 上级在该组织存在下级资料或个性化记录时，不可添加下级资料
        BaseDataCustomService service = new BaseDataCustomService(entity);
        Map<Long, String> customOrgInfo = service.getCustomOrgInfo(parent, createOrgId);
        // An empty map means no blocking records; entities with versioning enabled also pass even
        // when records exist.
        if (CollectionUtils.isEmpty(customOrgInfo) || BaseDataBusinessServiceUtils.isEnableVersion(entity)) {
            return;
        }
        event.setCancel(true);
        // Only the first org name, in the map's iteration order, is shown in the message.
        String orgName = new ArrayList<>(customOrgInfo.values()).get(0);
        event.setCancelMessage(String.format(
                ResManager.loadKDString("%1$s在组织：“%2$s”存在下级资料或个性化记录，不允许添加下级资料。", "BaseDataImportValidator_2", PROJECT_NAME, new Object[0]),
                parentNumber, orgName));
    }

    /**
     * 获取上级
     *
     * @param parent
     *            上级的数据
     * @param orgId
     *            组织
     * @param entity
     *            实体
     * @return 上级数据，找不到时为 null
     */
    private DynamicObject getParentData(Object parent, Long orgId, String entity) {
        String importProp = getImportDataProp(parent);
        // Returning null here makes the caller treat the parent as not found.
        if (StringUtils.isBlank(importProp)) {
            return null;
        }
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        Object propValue = ((Map)parent).get(importProp);
        if (null == propValue) {
            return null;
        }

        QFilter filter = new QFilter(importProp,"=",propValue);

        // Restricts the lookup to records usable by orgId, so a parent outside that org's range is
        // reported as missing.
        QFilter useRangeFiler = BaseDataServiceHelper.getBaseDataFilter(entity, orgId);

        // Selects the fields the caller reads (number, enable, ctrlstrategy, createorg) plus id,
        // status and the master id property.
        String selectProperties = "id" + ","
                + "number" + ","
                + "createorg" + ","
                + "ctrlstrategy" + ","
                + "status" + ","
                + "enable" + "," + masterIdPropName;

        QFilter[] filters = new QFilter[] { useRangeFiler, filter };
        return BusinessDataServiceHelper.loadSingleFromCache(entity, selectProperties, filters);
    }

    /**
     * 获取上级数据用于匹配的字段
     *
     * @param data
     *            上级数据
     * @return 匹配字段名，没有时为 null
     */
    private String getImportDataProp(Object data) {
        // data must be a Map, otherwise the cast throws ClassCastException.
        Map<String, Object> parent = (Map)data;
        // An explicit "importprop" key wins, then id, number, name in that order; e.g.
        // {"number":"01","name":"A"} gives "number".
        if (parent.containsKey("importprop")) {
            return (String)parent.get("importprop");
        } else if (parent.containsKey("id")) {
            return "id";
        } else if (parent.containsKey("number")) {
            return "number";
        } else if (parent.containsKey("name")) {
            return "name";
        }
        return null;
    }
}
