/*
 * Checks and carries out the move of the creating organization for assistant data detail rows and
 * for assistant data groups. Each validate method returns a map that holds the first parameter
 * error under oneStageMessage, or a prompt or warning from the group lookup under twoStageMessage.
 * The map is empty when nothing applies. The matching change method then updates the creating-org
 * column in one transaction and clears that entity's data cache, so a caller is expected to
 * validate first and change only after any prompt is accepted.
 */
package kd.bos.designer.assistant;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgPermChangeService {

    /**
     * 多语言资源所属项目
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-bd-formplugin";

    /**
     * Result-map key for a parameter error found before any group lookup.
     */
    private static final String ONESTAGEMESSAGE = "oneStageMessage";

    /**
     * Result-map key for text found after loading the group: a confirmation prompt for detail
     * transfers, or the out-of-range message for group transfers.
     */
    private static final String TWOSTAGEMESSAGE = "twoStageMessage";

    /**
     * Detail entity: its cache is cleared after detail transfers, and it is queried for details
     * outside the target's organization range.
     */
    private static final String ENTITY_ASSISTANT_DATA = "bos_assistantdata_detail";
    private static final String ENTITY_ASSISTANT_GROUP = "bos_assistantdatagroup";

    /* 权限控制策略标识-视图标识 */
    private static final String CTRL_VIEW_NUMBER = "ctrlview.number";

    /**
     * 参数及数据有效性校验
     *
     * @param targetOrg 目标单据创建组织
     * @param ids 单据主键集合
     * @return 校验提示信息
     */
    @Deprecated
    public static Map<String, Object> assistantDetailOrgChangeServiceValidate(
            DynamicObject sourceOrg, DynamicObject targetOrg, List<Long> ids, String groupId) {
        HashMap<String, Object> result = new HashMap<>(2);
        String msg = paramValidate(targetOrg, ids, groupId);
        if (!StringUtils.isEmpty(msg)) {
            result.put(ONESTAGEMESSAGE, msg);
            return result;
        }
        // Any KDBizException thrown here for a missing group propagates to the caller; otherwise
        // the map stays empty unless a prompt is returned.
        String confirmMsg = getConfirmMsgByOrgRelation(sourceOrg, targetOrg, groupId);
        if (!StringUtils.isEmpty(confirmMsg)) {
            result.put(TWOSTAGEMESSAGE, confirmMsg);
        }
        return result;
    }

    /**
     * Checks the target organization, then the id list, then the group id, and returns the first
     * failing message; null means all three are present.
     */
    static String paramValidate(DynamicObject targetOrg, List<Long> ids, String groupId) {
        if (targetOrg == null) {
            return ResManager.loadKDString("目标创建组织不能为空。",
                    "OrgPermChangePlugin_assistant_0", BOS_DESIGNER_PLUGIN);
        }

        if (CollectionUtils.isEmpty(ids)) {
            return ResManager
                    .loadKDString("至少选择一条记录。", "OrgPermChangePlugin_assistant_3", BOS_DESIGNER_PLUGIN);
        }

        if (StringUtils.isEmpty(groupId)) {
            return ResManager.loadKDString("请选择分类。", "OrgPermChangePlugin_assistant_4",
                    BOS_DESIGNER_PLUGIN);
        }

        return null;
    }

    static String getConfirmMsgByOrgRelation(
            DynamicObject originalOrg, DynamicObject targetOrg, String groupId) {
        // Long.valueOf throws NumberFormatException for a non-numeric groupId, because
        // paramValidate rules out only an empty one.
        DynamicObject group = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(groupId),
                ENTITY_ASSISTANT_GROUP, "ctrlstrategy, ctrlview.id, ctrlview.number");
        if (null != group && !StringUtils.isBlank(group.getString(CTRL_VIEW_NUMBER))) {
            String ctrlstrategy = "6";
            // Only a ctrlstrategy equal to the string "6" produces a prompt; any other value means
            // no confirmation is needed.
            if (!ctrlstrategy.equals(group.get("ctrlstrategy"))) {
                return null;
            }
            String targetOrgName = targetOrg.getString("name");
            String tips = ResManager.loadKDString(
                    "转让后的数据，目标组织“%s”及其下级组织可见，是否确认转让？", "OrgPermChangeService_0",
                    BOS_DESIGNER_PLUGIN);
            return String.format(tips, targetOrgName);
        } else {
            // A missing group or a blank control-view number is thrown as an error rather than
            // returned as a message.
            throw new KDBizException(
                    ResManager.loadKDString("类别不存在，或者类别视图不存在，请联系管理员。",
                            "OrgPermChangePlugin_assistant_12", BOS_DESIGNER_PLUGIN));
        }
    }

    /**
     * 变更辅助资料明细的创建组织，并清除缓存
     *
     * @param targetOrg 目标组织
     * @param ids 单据主键集合
     */
    @Deprecated
    public static void assistantDetailOrgChange(DynamicObject targetOrg, List<Long> ids) {
        // The update runs in a required transaction whose handle is closed by try-with-resources.
        try (TXHandle txHandle = TX.required()) {

            SqlBuilder amountSql = new SqlBuilder();
            // The target primary key is appended as literal text, and the ids become an IN
            // condition on FENTRYID.
            amountSql
                    .append("UPDATE T_BAS_ASSISTANTDATAENTRY SET FCREATEORGID = ",
                            new Object[0])
                    .append(targetOrg.getPkValue().toString(), new Object[0])
                    .append(" WHERE ", new Object[0]).appendIn("FENTRYID", ids.toArray());
            DB.execute(DBRoute.base, amountSql);
        }

        // The cache is cleared after the transaction block, so later reads of detail data reload
        // from the database.
        MainEntityType type = EntityMetadataCache.getDataEntityType(ENTITY_ASSISTANT_DATA);
        new DataEntityCacheManager(type).removeByDt();
    }

    @Deprecated
    public static Map<String, Object> assistantGroupOrgChangeServiceValidate(
            DynamicObject sourceOrg, DynamicObject targetOrg, List<Long> ids, String groupId) {
        HashMap<String, Object> result = new HashMap<>(1);
        String msg = paramValidate(targetOrg, ids, groupId);
        if (!StringUtils.isEmpty(msg)) {
            result.put(ONESTAGEMESSAGE, msg);
            return result;
        }
        // overRangValidate throws KDBizException if the group or its control view is missing.
        String overRangMsg = overRangValidate(Long.valueOf(groupId), targetOrg);
        if (!StringUtils.isEmpty(overRangMsg)) {
            result.put(TWOSTAGEMESSAGE, overRangMsg);
        }
        return result;
    }

    /**
     * Finds the target and its subordinate organizations under the group's control view, then
     * checks for any detail in this group created outside that set. For example, with target 100
     * covering 101 and 102, a detail created by 200 yields the failure message. An empty
     * organization list skips the check and returns null.
     */
    static String overRangValidate(Long groupId, DynamicObject targetOrg) {
        DynamicObject group =
                BusinessDataServiceHelper.loadSingleFromCache(groupId, ENTITY_ASSISTANT_GROUP,
                        "ctrlview.id, ctrlview.number");
        if (null != group && !StringUtils.isBlank(group.getString(CTRL_VIEW_NUMBER))) {
            // 目标组织及其下级组织
            List<Long> subOrgId =
                    OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(group.getLong("ctrlview.id")),
                            Collections.singletonList((Long) targetOrg.getPkValue()), true);
            if (CollectionUtils.isEmpty(subOrgId)) {
                return null;
            }

            // The group filter and the not-in filter are combined, so only this group's details
            // are tested.
            QFilter[] filters =
                    new QFilter[] {new QFilter("group", "=", groupId),
                            new QFilter("createorg", "not in", subOrgId)};

            boolean exists = QueryServiceHelper.exists(ENTITY_ASSISTANT_DATA, filters);
            if (exists) {
                return ResManager.loadKDString(
                        "管理权转让失败。该类别的创建组织的下级（非转让目标组织）已经维护了辅助资料明细，转让会导致该下级组织无法看到该类别。建议转让给创建组织的上级。",
                        "OrgPermChangePlugin_assistant_1", BOS_DESIGNER_PLUGIN);
            }
        } else {
            throw new KDBizException(
                    ResManager.loadKDString("类别不存在，或者类别视图不存在，请联系管理员。",
                            "OrgPermChangePlugin_assistant_12", BOS_DESIGNER_PLUGIN));
        }
        return null;
    }

    @Deprecated
    public static void assistantGroupOrgChange(DynamicObject targetOrg, List<Long> ids, String groupId) {
        // Same pattern as the detail transfer, but the update targets the group table keyed by
        // FID.
        try (TXHandle txHandle = TX.required()) {

            SqlBuilder amountSql = new SqlBuilder();
            amountSql
                .append("UPDATE T_BAS_ASSISTANTDATA SET FCREATEORGID = ",
                    new Object[0])
                .append(targetOrg.getPkValue().toString(), new Object[0])
                .append(" WHERE ", new Object[0]).appendIn("FID", ids.toArray());
            DB.execute(DBRoute.base, amountSql);

        }

        // Clears the group entity cache so the new creating organization is visible on the next
        // load.
        MainEntityType type = EntityMetadataCache.getDataEntityType(ENTITY_ASSISTANT_GROUP);
        new DataEntityCacheManager(type).removeByDt();
    }
}
