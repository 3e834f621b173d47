/*
 * Shared helpers for base data control forms. Material checks are delegated to
 * BaseDataCommonService. The havePersonaliedData overloads query the entity for records created by
 * a use organization that share a master id with the data being saved but are neither the master
 * record nor that data. Other methods look up a control-unit org node, compare creation orgs with
 * the org in the page cache, resolve the app id, read localized material names, delete use-range
 * rows, and store search tree nodes in the page cache. putTreeNodeToCache and getTreeNodeFromCache
 * share one key built from the page id, so a read expects an earlier write on the same page.
 */
package kd.bos.form.plugin.bdctrl.helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataCommonServiceHelper {

    // 系统日志记录器
    private static Log logger = LogFactory.getLog(BaseDataCommonServiceHelper.class);

    /**
     * Value of fisctrlunit that marks an org as a control unit in queryNodeByOrgId.
     */
    private static final String ISCTRLUNIT = "1";

    /**
     * Property name used in the select list of checkCreateOrgIsCurrentOrg; filters elsewhere use
     * the lowercase CREATEORG.
     */
    private static final String PRO_CREATEORG = "createOrg";

    private static final String CREATEORG = "createorg";

    private static final String MASTERID = "masterid";

    /**
     * Appended to the base data table alias to name its use-range table, e.g. t_bd_material
     * becomes t_bd_material_U.
     */
    private static final String BASEDATAUSERANGESUFFIX = "_U";

    /** 搜索节点缓存 Key */
    private static final String SEARCHNODEKEY = "searchNodeKey";

    /**
     * <p>
     * 检查基础资料是否为物料类型
     * </p>
     * 
     * @param data
     *            基础资料
     * @return 是否为物料类型
     */
    public static boolean checkIsMaterialInfo(DynamicObject data) {
        return BaseDataCommonService.checkIsMaterialInfo(data);
    }

    /**
     * <p>
     * 是否为物料，直接根据主数据主键类型判断
     * </p>
     * 
     * @param entity
     *            基础资料单据模型
     * @return 是否为物料类型
     */
    public static boolean isMaterialInfo(String entity) {
       return BaseDataCommonService.isOtherMasterIdType(entity);
    }

    /**
     * <p>
     * 检查当前数据是否存在数据包
     * </p>
     * 
     * @param saveObj
     *            保存数据实体
     * @param useOrgID
     *            使用组织 ID
     * @return 存在个性化数据包
     */
    public static boolean havePersonaliedData(DynamicObject saveObj, String useOrgID) {
        String entity = saveObj.getDataEntityType().getName();
        // The master id property differs per entity, so its name is looked up rather than fixed.
        String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        //如果主数据的类型是 long long 否则 字典
        Long masterID = 0L;
        // The master id may be stored as a plain Long or as a referenced object whose primary key
        // is taken; any other value leaves 0 as the value filtered on.
        if (saveObj.get(masteridPropName) instanceof Long) {
            masterID = (Long)saveObj.get(masteridPropName);
        } else if (saveObj.get(masteridPropName) instanceof DynamicObject) {
            masterID = (Long)((DynamicObject)saveObj.get(masteridPropName)).getPkValue();;

        }

        QFilter[] filters = new QFilter[] {
            new QFilter(CREATEORG, "=", Long.valueOf(useOrgID)),
            new QFilter(masteridPropName, "=", masterID)
        };
        ORM orm = ORM.create();
        // Reads only the id and master id of the use org's records that share this master.
        // Long.valueOf throws when useOrgID is not numeric.
        DynamicObjectCollection doc = orm.query(entity, "id, " + masteridPropName, filters);
        for (DynamicObject obj : doc) {
            Object masterid = obj.get(masteridPropName);
            Object dataId = obj.get("id");
            boolean notSaveData = !saveObj.get("id").equals(dataId);
            // A row counts as personalized data when it is not the master record (its master id
            // differs from its own id) and not the record being saved. Example: saving id 5 with
            // master 1 finds rows 1, 5 and 7; 1 is the master and 5 is itself, so row 7 makes the
            // result true.
            if (null != masterid && !masterid.equals(dataId) && notSaveData) {
                return true;
            }
        }
        return false;
    }

    /**
     * <p>
     * 判断需要保存的数据是否存在个性化数据
     * </p>
     * 
     * @param saveObjs
     *            需要保存的数据
     * @return 存在个性化数据的基础资料 ID
     */
    public static Set<Object> havePersonaliedData(Map<Object, DynamicObject> saveObjs, Long useOrgID, String entityKey) {
        Set<Object> result = new HashSet<>(saveObjs.size());
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityKey);

        // One query covers all records: their master ids go into a single in filter together with
        // the use org.
        List<Long> masterIds = saveObjs.values().stream().map(obj -> {
            return BaseDataCommonService.getLongPropertyFromDynamicObject(obj, masterIdPropName);
        }).collect(Collectors.toList());

        String selectFields = "id," + masterIdPropName;
        QFilter filter1 = new QFilter(CREATEORG, "=", useOrgID);
        QFilter filter2 = new QFilter(masterIdPropName, "in", masterIds);
        DynamicObjectCollection doc = QueryServiceHelper.query(entityKey, selectFields, new QFilter[] {filter1, filter2});
        for (DynamicObject obj : doc) {
            Object masterid = obj.get(masterIdPropName);
            Object dataId = obj.get("id");
            // Rows that are themselves being saved are excluded by key; this relies on equals, so
            // the map keys must have the same type as the queried id values.
            boolean notSaveData = !saveObjs.containsKey(dataId);
            if (null != masterid && !masterid.equals(dataId) && notSaveData) {
                result.add(dataId);
            }
        }
        // Empty when no other record of the use org shares any of the master ids.
        return result;
    }

    /**
     * 根据组织ID查询树节点
     * @param currentOrgId
     * @param entityNumber
     * @return TreeNode
     */
    public static TreeNode queryNodeByOrgId(Long currentOrgId, String entityNumber) {
        // The entity's control view decides which org structure the node is taken from.
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
        Long ctrlViewId = (Long)ctrlview.getPkValue();
        SqlParameter[] params = new SqlParameter[3];
        // The join supplies the org's name and its parent in that view and is restricted to
        // control units, so an org that is not a control unit yields null.
        String sql = "SELECT o.fid,o.fname,t.fparentid from t_org_structure t inner join T_ORG_ORG o on t.forgid=o.fid where t.fviewid = ?  and t.fisctrlunit = ? and o.fid = ?";
        params[0] = new SqlParameter(":fviewid", 12, ctrlViewId);
        params[1] = new SqlParameter(":fisctrlunit", 12, ISCTRLUNIT);
        params[2] = new SqlParameter(":fid", 12, currentOrgId);
        TreeNode treeNode =DB.query(DBRoute.basedata,sql, params, new ResultSetHandler<TreeNode>() {
            @Override
            public TreeNode handle(ResultSet rs) throws Exception {
                TreeNode treeNode =null;
                // If several rows match, the last one wins; no rows leaves null.
                while (rs.next()) {
                    String id = rs.getString(1);
                    String name = rs.getString(2);
                    String parentid=rs.getString(3);
                    treeNode=new TreeNode(parentid,id,name);
                }
                return treeNode;
            }
        });
        return treeNode;
    }

    /**
     * 检查多条基础资料的创建组织是否都等于 当前组织
     * @param ids
     * @param entity
     * @param pageCache
     * @return true:都等于，false:有一个不等于
     */
    public static boolean checkCreateOrgIsCurrentOrg(List<Long> ids, String entity, IPageCache pageCache) {
        String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        String selectFields = "id, " + PRO_CREATEORG + "," + masteridPropName +",number";
        DynamicObject[] dyCol = BusinessDataServiceHelper.load(entity, selectFields, new QFilter[] {
            new QFilter("id", "in", ids)});
        // The use org is read from the page cache under createOrg as a numeric string; a missing
        // or non-numeric value makes parseLong throw.
        long useOrgId = Long.parseLong(pageCache.get("createOrg"));
        for (int i = 0; i < dyCol.length; i++) {
            Long createorg=0L;
            // The value type is checked on the first record and the same access path is then used
            // for every record.
            if(dyCol[0].get("createorg") instanceof DynamicObject){
                createorg = (Long)dyCol[i].getDynamicObject("createorg").getPkValue();
            }else if(dyCol[0].get("createorg") instanceof Long){
                createorg = (Long)dyCol[i].get("createorg");
            }
            // createorg is unboxed here, so values are compared; the first mismatch returns false,
            // and an empty id list returns true.
            if(createorg!=useOrgId){
                return false;
            }
        }
        return true;
    }

    /**
      * <p>
     * 获取基础资料的AppId
      * </p>
      * 
      * @param entity
      *            基础资料单据模型
      * @param view
      *            视图
      * @return AppId
      */
    public static String getAppId(String entity, IFormView view) {
        MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
        String appNumber = view.getFormShowParameter().getAppId();
        String appid = null;
        // With no app number on the show parameter the result is null; only a failed app lookup
        // falls back to the entity's own app id.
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
     * <p>
     * 获取物料基础资料的名称，优先当前语言
     * </p>
     * 
     * @param dataTableName
     *            数据库表名，例如t_bd_material
     * @param dataIds
     *            ID集合
     * @return 名称集合，key：数据Id，value：名称
     */
    public static Map<String, String> getMaterialInfoNameNumber(String dataTableName, Set<Object> dataIds,
        DynamicObject data) {
        // nameMap holds names in the request's locale, built as language_country such as en_US to
        // match flocaleid; nameCNMap holds Chinese names used only for the English fallback.
        Map<String, String> nameMap = new HashMap<>(16);
        Map<String, String> nameCNMap = new HashMap<>(16);
        // 先对语言进行ISO规范
        String lang = RequestContext.get().getLang().getLocale().getLanguage() + "_"
            + RequestContext.get().getLang().getLocale().getCountry();
        // 获取名称
        String originalDataTableName = null;
        // masterid 为空时默认使用物料表
        if (null != data.getDynamicObject("masterid")) {
            // Localized names live in the master entity's table with the _l suffix; without a
            // masterid the material table is used.
            originalDataTableName = data.getDynamicObject("masterid").getDataEntityType().getAlias();
        } else {
            originalDataTableName = "t_bd_material";
        }
        String dataTableLName = originalDataTableName + "_l";
        // Ids are joined into a comma list, e.g. {1, 2} becomes 1,2 inside the in clause; with no
        // ids no query runs and an empty map is returned.
        if (dataIds.size() > 0) {
            StringBuilder orgIdsSet = new StringBuilder();
            for (Object orgid : dataIds) {
                if (orgIdsSet.length() > 0) {
                    orgIdsSet.append(',');
                }
                orgIdsSet.append(orgid);
            }
            String orgNameSql = "select fid,fname from " + dataTableLName + " where flocaleid = '" + lang
                + "' and fid in (" + orgIdsSet + ")";
            nameMap = DB.query(DBRoute.basedata, orgNameSql, null, new ResultSetHandler<Map<String, String>>() {
                @Override
                public Map<String, String> handle(ResultSet rs) throws SQLException {
                    // Maps each fid, read as a string, to its name in the queried locale.
                    Map<String, String> map = new HashMap<>(16);
                    String orgId = null;
                    String name = null;
                    while (rs.next()) {
                        orgId = rs.getString("fid");
                        name = rs.getString("fname");
                        map.put(orgId, name);
                    }
                    return map;
                }
            });
            // For English a second query reads the Chinese names, and an English row whose name is
            // null takes the Chinese name; ids with no English row at all stay absent.
            if (lang.equals("en_US")) {
                orgNameSql = "select fid, fname from " + dataTableLName + " where flocaleid = 'zh_CN' and fid in ("
                    + orgIdsSet + ")";
                nameCNMap = DB.query(DBRoute.basedata, orgNameSql, null, new ResultSetHandler<Map<String, String>>() {
                    @Override
                    public Map<String, String> handle(ResultSet rs) throws SQLException {
                        Map<String, String> map = new HashMap<>(16);
                        String orgId = null;
                        String name = null;
                        while (rs.next()) {
                            orgId = rs.getString("fid");
                            name = rs.getString("fname");
                            map.put(orgId, name);
                        }
                        return map;
                    }
                });
                // put on keys already present is not a structural change, so updating values while
                // iterating is allowed.
                for (Map.Entry<String, String> entry : nameMap.entrySet()) {
                    String dataid = entry.getKey();
                    String name = entry.getValue();
                    if (null == name) {
                        nameMap.put(dataid, nameCNMap.get(dataid));
                    }
                }
            }
        }
        return nameMap;
    }

    /**
     * <p>
     * 删除单据的使用范围数据
     * </p>
     * 
     * @param objectType
     *            单据标识
     * @param dataIDs
     *            数据IDs
     */
    public static void deleteBaseDataUseRange(String objectType, List<Long> dataIDs) {
        try {
            // 主表表名
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(objectType);
            String baseDataTableName = dt.getAlias();
            DBRoute dbRoute = null;
            // 多应用数据中心下，根据不同动态对象取得对应数据库路由
            String dbRouteKey = dt.getDBRouteKey();
            // The route comes from the entity's own route key, so the delete uses that entity's
            // route rather than a fixed one.
            dbRoute = DBRoute.of(dbRouteKey);
            String bsaeDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;
            String deleteUseRangeSql = "delete from " + bsaeDataUseRangeTableName + " where fdataid = ?";
            // One parameter row per id, sent as a single batch of deletes by fdataid.
            List<Object[]> paramsList = new ArrayList<>(dataIDs.size());
            Object[] params = null;
            for (Long dataId : dataIDs) {
                params = new Object[] {dataId};
                paramsList.add(params);
            }
            DB.executeBatch(dbRoute, deleteUseRangeSql, paramsList);
        } catch (Exception e) {
            // Failures are only logged; callers get no exception and cannot tell whether any rows
            // were removed.
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * 获取缓存中的树节点数据
     * @param view
     * @return
     */
    public static List<TreeNode> getTreeNodeFromCache(IFormView view) {
        // Reads what putTreeNodeToCache stored under the same page-specific key.
        String searchNodesStr = view.getPageCache().get(view.getPageId() + SEARCHNODEKEY);
        List<Map<String, String>> searchNodes =
            (List<Map<String, String>>)SerializationUtils.fromJsonString(searchNodesStr, List.class);
        // JSON comes back as plain maps, so nodes are rebuilt from their parentid, id and text
        // entries only; children and other node fields are not restored.
        List<TreeNode> tempList = new ArrayList<>(searchNodes.size());
        Map<String, String> tempMap = null;
        TreeNode tempNode = null;
        for (int i = 0; i < searchNodes.size(); i++) {
            tempMap = searchNodes.get(i);
            tempNode = new TreeNode(tempMap.get("parentid"), tempMap.get("id"), tempMap.get("text"));
            tempList.add(tempNode);
        }
        return tempList;
    }

    /**
     * 将树节点数据放到缓存
     * @param treeNodes
     * @param view
     */
    public static void putTreeNodeToCache(List<TreeNode> treeNodes, IFormView view) {
        // The whole list is serialized as JSON, replacing any earlier value for this page.
        view.getPageCache().put(view.getPageId() + SEARCHNODEKEY, SerializationUtils.toJsonString(treeNodes));
    }
}
