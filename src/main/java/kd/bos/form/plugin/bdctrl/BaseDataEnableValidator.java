/*
 * Rejects enabling a record when the operation's createOrg variable names an organization other
 * than the record's creator. It mirrors the disable check but reads the creator only as a
 * referenced object, and the message shows the organization's name from bos_org.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataEnableValidator extends AbstractValidator {

  private static Log logger = LogFactory.getLog(BaseDataEnableValidator.class);
  private static final String BOS_ORG = "bos_org";

  @Override
  public void validate() {
    for (ExtendedDataEntity entity : dataEntities) {

      DynamicObject createorg = null;
      try {
        createorg = entity.getDataEntity().getDynamicObject("createorg");
      } catch (Exception e) {
        // 实体上可能没有创建组织createorg字段，出异常时记录并跳过
        logger.error(e.getMessage(), e);
        continue;
      }

      // Records without a creating organization pass without any check.
      if (createorg != null) {
        // 获取业务组织id
        String useorg = (String) getOption().getVariableValue("createOrg", "0");
        // 获取创建组织id
        String createOrg = entity.getDataEntity().getDynamicObject("createorg").getPkValue()
            .toString();
        // A createOrg of "0", the default when the variable is absent, skips the check; e.g.
        // creator 200 with createOrg "300" gives an error.
        if (null != useorg && !"0".equals(useorg)) {
          if (!createOrg.equals(useorg)) {
            // Long.parseLong throws for a non-numeric value; an unmatched id leaves the name empty
            // in the message.
            DynamicObject view = BusinessDataServiceHelper.loadSingleFromCache(BOS_ORG,
                new QFilter[]{new QFilter("id", "=", Long.parseLong(useorg))});
            String msgName = "";
            if (view != null) {
              msgName = view.getString("name");
            }
            this.addErrorMessage(entity,
                ResManager.loadKDString("组织“%s”不是基础数据的创建组织，不允许启用。",
                    "BaseDataEnableValidator_0", "bos-bd-formplugin",
                    msgName));
          }
        }
      }
    }

  }
}
