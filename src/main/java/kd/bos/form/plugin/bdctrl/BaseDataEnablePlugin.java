/*
 * Drives the enable operation for base data. It requests the disabler, disable date, master-id and
 * creator fields, and registers the permission validator ahead of BaseDataEnableValidator. Before
 * the transaction it calls BaseDataServiceHelper.handleEnable. When that returns false, it cancels
 * the operation with a message asking the user to enable the original data first.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.form.plugin.bdctrl.validator.BaseDataPermValidator;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Enable plugin of Base data.
 *
 */
public class BaseDataEnablePlugin extends AbstractOperationServicePlugIn {
  @Override
  public void onPreparePropertys(PreparePropertysEventArgs args) {
    String entityID = this.billEntityType.getName();
    String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entityID);
    args.getFieldKeys().add("disabler");
    args.getFieldKeys().add("disabledate");
    // The master-id property name differs per entity, so it is resolved from the bill entity name.
    args.getFieldKeys().add(masteridPropName);
    args.getFieldKeys().add("createorg");
  }

  @Override
  public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    super.beforeExecuteOperationTransaction(e);
    DynamicObject[] objs = e.getDataEntities();
    if (objs == null || objs.length == 0) {
      return;
    }

    // The entity type is taken from the first record and applied to the whole batch.
    String entityID = objs[0].getDataEntityType().getName();
    boolean isEnable = BaseDataServiceHelper.handleEnable(entityID, objs);
    if (!isEnable) {
      // A single false result cancels the operation for every record in the batch, not only those
      // that are assigned or shared.
      e.cancel = true;
      e.setCancelMessage(
          ResManager.loadKDString("当前数据是分配或共享的，请先启用原始数据。", "BaseDataEnablePlugin_0",
              "bos-bd-formplugin"));
    }
  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    super.onAddValidators(e);
    String entityKey = this.billEntityType.getName();
    BaseDataEnableValidator validator = new BaseDataEnableValidator();
    BaseDataPermValidator permValidator = new BaseDataPermValidator();
    // Both validators receive the entity key of the operation's bill entity type.
    validator.setEntityKey(entityKey);
    permValidator.setEntityKey(entityKey);
    // 先增加数据权限校验
    e.addValidator(permValidator);
    e.addValidator(validator);
  }
}
