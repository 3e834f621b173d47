/*
 * Looks up the create org of a single assistant-data record by its id, returning 0 when the id is
 * null or no record matches.
 */
package kd.bos.form.plugin;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 辅助资料工具类
 */
public class AssistantUtils {
    private static final String ASSISTANT_ENTITY = "bos_assistantdata_detail";
    public static final String ID = "id";
    public static final String CREATE_ORG = "createorg";

    /**
     * @param assistantId 辅助资料id
     * @return Long 所属组织ID
     * @remark 根据辅助资料ID取得所属组织ID
     */
    public static Long getCreateOrgIdById(Long assistantId) {
        if (assistantId == null) {
            return 0L;
        }
        // Only the createorg field of the matching record is queried.
        DynamicObject assistantObj = QueryServiceHelper.queryOne(ASSISTANT_ENTITY,
                CREATE_ORG, new QFilter[]{new QFilter(ID, "=", assistantId)});
        if (Objects.isNull(assistantObj)) {
            return 0L;
        }
        // The create org field is read as a long.
        return assistantObj.getLong(CREATE_ORG);
    }
}
