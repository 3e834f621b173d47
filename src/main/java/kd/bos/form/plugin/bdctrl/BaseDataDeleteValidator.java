/*
 * Blocks deletion of base data records in three cases: the operation's createOrg variable names a
 * different organization than the record's creator, the record is marked assigned in the entity's
 * usage-registration table, or other records point to it as their master. validate() first gathers
 * every record's id and, for records that are their own master, the master id. It then runs two
 * batch lookups, personalDataCheck against cached entity data and assignCheck through SQL, and
 * fills result sets. A second pass reads those sets and attaches per-record error messages.
 * preparePropertys makes the creator and master-id fields available before validate runs.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataDeleteValidator extends AbstractValidator {

  /**
   * Appended to the entity's table alias to form the usage-registration table name, e.g. alias
   * t_bd_x gives t_bd_xUseReg.
   */
  public final static String baseDataUseRegSuffix = "UseReg";

  public final static String MASTERID = "masterid";
  private static final String IS_MULTI_USEORG = "isMultiUseOrg";

  private static final Log log = LogFactory.getLog(BaseDataDeleteValidator.class);

  @Override
  public Set<String> preparePropertys() {
    // The master-id property name differs per entity, so it is looked up from the entity key
    // rather than hard-coded.
    Set<String> set = super.preparePropertys();
    set.add("createOrg");
    String entityId = this.entityKey;
    String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
    set.add(masteridPropName);
    return set;
  }

  @Override
  public void validate() {

    String useOrgIDStr = null;
    try {
      useOrgIDStr = getOption().getVariableValue("createOrg");
    } catch (Exception e) {
      // A failure to read the variable is only logged, so useOrgIDStr stays null and validation
      // continues.
      log.error(e.getMessage(), e);
    }

    Long useOrgID = 0L;
    // When the isMultiUseOrg variable is present, the creator comparison in the second pass is
    // skipped and useOrgID stays 0.
    boolean isMultiUseOrg = getOption().containsVariable(IS_MULTI_USEORG);
    // 非多业务组织时，未传入创建组织则不做校验
    if (!isMultiUseOrg) {
      if (StringUtils.isEmpty(useOrgIDStr)) {
        return;
      } else {
        // A non-numeric createOrg value makes Long.valueOf throw NumberFormatException.
        useOrgID = Long.valueOf(useOrgIDStr);
      }
    }

    DynamicObject baseData = null;
    DynamicObject createorg = null;
    String baseDataTableName = null;

    Set<Long> masterIdSet = new HashSet<Long>(dataEntities.length);
    Set<Long> dataIdSet = new HashSet<Long>(dataEntities.length);
    Set<Long> personalChkRes = new HashSet<Long>(8);
    Set<Long> assignChkRes = new HashSet<Long>(8);

    Long masterId = 0L;
    Long dataId = 0L;
    String masteridPropName = null;
    String entityID = null;
    for (ExtendedDataEntity entity : dataEntities) {
      // The table alias is read from the first entity only and reused for the whole batch.
      if (baseDataTableName == null) {
        baseData = entity.getDataEntity();
        baseDataTableName = baseData.getDataEntityType().getAlias();
      }
      baseData = entity.getDataEntity();
      entityID = entity.getDataEntity().getDataEntityType().getName();
      // 获取主实体主键的属性字段名称
      if (null == masteridPropName) {
        masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entityID);
      }
      dataId = (Long) baseData.getPkValue();
      // The master-id property may hold either a referenced object or a raw Long key, so both
      // shapes are read.
      if (baseData.get(masteridPropName) instanceof DynamicObject) {
        DynamicObject masterObj = baseData.getDynamicObject(masteridPropName);
        masterId = (Long) masterObj.getPkValue();
      } else if (baseData.get(masteridPropName) instanceof Long) {
        masterId = (Long) baseData.get(masteridPropName);
      }
      // A record whose master id equals its own id is an original record; only these go to
      // personalDataCheck, e.g. id 100 with master 100 is added, while id 101 with master 100 is
      // not.
      if (masterId.equals(dataId)) {
        masterIdSet.add(masterId);
      }

      dataIdSet.add(dataId);
    }

    //物料（t_bd_material）跳过个性化数据的校验
    if (!("t_bd_material".equalsIgnoreCase(baseDataTableName))) {
      // baseData is now the last entity of the loop; the two checks use it only for its entity
      // type.
      personalDataCheck(baseData, masterIdSet, personalChkRes, masteridPropName);
    }
    assignCheck(baseData, dataIdSet, assignChkRes, baseDataTableName);
    for (ExtendedDataEntity entity : dataEntities) {
      baseData = entity.getDataEntity();
      createorg = baseData.getDynamicObject("createorg");

      // Records without a creating organization get no error from any of the three checks.
      if (createorg != null) {
        if (!isMultiUseOrg && !useOrgID.equals(createorg.getPkValue())) {
          addErrorMessage(entity, ResManager.loadKDString("当前业务组织不是基础数据的创建组织，不允许删除。",
              "BaseDataDeleteValidator_0", "bos-bd-formplugin"));
          // A creator mismatch yields only this error; continue skips the assignment and
          // personalization messages for that record.
          continue;
        }
        if (assignChkRes.contains(baseData.getPkValue())) {
          addErrorMessage(entity,
              ResManager.loadKDString("当前数据已被分配，不允许删除。", "BaseDataDeleteValidator_2",
                  "bos-bd-formplugin"));
        }
        // personalChkRes holds master ids, so this matches only when the record's own id is a
        // master that other loaded records reference.
        if (personalChkRes.contains(baseData.getPkValue())) {
          addErrorMessage(entity,
              ResManager.loadKDString("当前数据存在个性化数据，不允许删除。", "BaseDataDeleteValidator_1",
                  "bos-bd-formplugin"));
        }
      }
    }
  }

  /**
   * 批量验证是否存在个性化数据
   *
   * @param baseData         查询实体，作用是带出实体类型
   * @param masterIdSet      masterId的所有值
   * @param personalChkRes   存在个性化数据的masterId
   * @param masteridPropName 主字段名称
   */
  private void personalDataCheck(DynamicObject baseData, Set<Long> masterIdSet,
                                 Set<Long> personalChkRes,
                                 String masteridPropName) {
    // Selects records whose master id is in the set but differs from their own id, that is, copies
    // pointing at one of the originals.
    Map<Object, DynamicObject> map =
        BusinessDataServiceHelper.loadFromCache(baseData.getDynamicObjectType(), new QFilter[]{
            new QFilter(masteridPropName, "in", masterIdSet),
            new QFilter(masteridPropName, "!=", "id", true)});

    Long masterId = 0L;
    //map转masteridSet
    for (DynamicObject obj: map.values()) {
      if (obj.get(masteridPropName) instanceof DynamicObject) {
        DynamicObject masterObj = obj.getDynamicObject(masteridPropName);
        masterId = (Long) masterObj.getPkValue();
      } else if (obj.get(masteridPropName) instanceof Long) {
        masterId = (Long) obj.get(masteridPropName);
      }
      // Each copy adds the master it points to, e.g. record 101 with master 100 adds 100, so
      // record 100 is rejected in validate.
      personalChkRes.add(masterId);
    }
  }

  /**
   * 批量验证是否被分配
   *
   * @param baseData          查询实体，作用是带出实体对应UseReg表
   * @param dataIdSet         数据id集合
   * @param assignChkRes      已被分配的数据id
   * @param baseDataTableName 数据库表名
   */
  private void assignCheck(DynamicObject baseData, Set<Long> dataIdSet, Set<Long> assignChkRes,
                           String baseDataTableName) {
    if (baseDataTableName == null) {
      baseDataTableName = baseData.getDataEntityType().getAlias();
    }
    String dataTableUseName = baseDataTableName + baseDataUseRegSuffix;
    // The query runs on the database route configured for the entity type.
    String dbRouteKey = baseData.getDataEntityType().getDBRouteKey();
    DBRoute dbRoute = DBRoute.of(dbRouteKey);
    StringBuilder sb = new StringBuilder();
    // 待查询字段
    sb.append(" SELECT  mu.fdataid");
    // 从使用登记表中查数据
    sb.append(" from ").append(dataTableUseName).append(" mu ");
    sb.append(" where mu.fdataid in (");
    // One placeholder per data id, comma-separated, e.g. three ids give "in ( ?, ?, ?)"; the bound
    // values come from dataIdSet.toArray() in the same count.
    for (int i = 0; i < dataIdSet.size(); i++) {
      sb.append(" ?");
      if (i != dataIdSet.size() - 1) {
        sb.append(",");
      }
    }
    sb.append(")");
    // 只查已分配的数据
    sb.append(" and mu.FisAssign = '1' ");

    // Each result row contributes its first column as a long data id.
    Set<Long> result = DB.query(dbRoute, sb.toString(), dataIdSet.toArray(), rs -> {
      Set<Long> set = new HashSet<>(8);
      while (rs.next()) {
        set.add(rs.getLong(1));
      }
      return set;
    });
    assignChkRes.addAll(result);
  }


}
