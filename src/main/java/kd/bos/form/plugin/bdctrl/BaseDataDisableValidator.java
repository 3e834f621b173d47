/*
 * Rejects disabling a record when the operation's createOrg variable names an organization other
 * than the record's creator. The error message shows that organization's name, loaded from
 * bos_org.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataDisableValidator extends AbstractValidator {

  private static Log logger = LogFactory.getLog(BaseDataDisableValidator.class);
  private static final String BOS_ORG = "bos_org";

  @Override
  public void validate() {
    // 获取业务组织id
    String useOrgID = (String) getOption().getVariableValue("createOrg", "0");
    String createOrgID = null;
    Object createOrg = null;
    for (ExtendedDataEntity entity : dataEntities) {
      // Reset for each record so that a missing or unreadable creator leaves it empty and the
      // check is skipped.
      createOrgID = "";
      try {
        createOrg = entity.getDataEntity().get("createorg");
        if (createOrg instanceof DynamicObject) {
          // 获取创建组织id
          createOrgID = ((DynamicObject) createOrg).getPkValue().toString();
        } else if (createOrg instanceof Long) {
          createOrgID = createOrg.toString();
        }
      } catch (Exception e) {
        // The read failure is logged and the record passes with no error.
        logger.error(e.getMessage(), e);
        continue;
      }
      // The check runs only when the creator is known and a non-"0" organization was passed, e.g.
      // creator 200 and createOrg "300" give an error, while createOrg "0" gives none.
      if (!StringUtils.isEmpty(createOrgID) && (null != useOrgID && !"0".equals(useOrgID))) {
        if (!createOrgID.equals(useOrgID)) {
          // Long.parseLong throws for a non-numeric value; if no bos_org row matches, the message
          // shows an empty name.
          DynamicObject view = BusinessDataServiceHelper.loadSingleFromCache(BOS_ORG,
              new QFilter[]{new QFilter("id", "=", Long.parseLong(useOrgID))});
          String msgName = "";
          if (view != null) {
            msgName = view.getString("name");
          }
          this.addErrorMessage(entity,
              ResManager.loadKDString("组织“%s”不是基础数据的创建组织，不允许禁用。",
                  "BaseDataDisableValidator_0", "bos-bd-formplugin",
                  msgName));
        }
      }

    }

  }
}
