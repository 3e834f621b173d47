/*
 * Drives the disable operation for base data. It requests the disabler, disable date, creator and
 * long-number fields, and registers the permission validator ahead of BaseDataDisableValidator.
 * Before the transaction it hands the records to BaseDataServiceHelper.handleDisable. For
 * tree-type entities it first fetches the descendants of the selected nodes through
 * TreeBaseDataCommonService and disables them together with the selection.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.form.plugin.bdctrl.validator.BaseDataPermValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Disable plugin of Base data.
 */
public class BaseDataDisablePlugin extends AbstractOperationServicePlugIn {

  private static final String DISABLER = "disabler";
  private static final String DISABLEDATE = "disabledate";

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs args) {
    args.getFieldKeys().add(DISABLER);
    args.getFieldKeys().add(DISABLEDATE);
    args.getFieldKeys().add("createorg");
    args.getFieldKeys().add("longnumber");
  }

  @Override
  public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
    super.beforeExecuteOperationTransaction(e);
    DynamicObject[] objs = e.getDataEntities();
    if (objs == null || objs.length == 0) {
      return;
    }

    // The entity type is taken from the first record and applied to the whole batch.
    String entity = objs[0].getDataEntityType().getName();
    // 树形基础资料需要级联禁用子节点
    if (!BaseDataCommonService.isTreeType(entity)) {
      BaseDataServiceHelper.handleDisable(entity, objs);
      return;
    }
    List<Long> dataIds = new ArrayList<>(objs.length);

    for (DynamicObject data : objs) {
      dataIds.add((Long) data.getPkValue());
    }
    // 查询所选数据的下级节点，一并禁用
    BasedataEntityType dt = (BasedataEntityType) objs[0].getDynamicObjectType();
    // All fields of the type are selected so that child nodes carry the same columns as the
    // selected records; an empty field map falls back to fetching only id.
    Map<String, IDataEntityProperty> fields = dt.getAllFields();
    List<String> selectFields;
    if (CollectionUtils.isEmpty(fields)) {
      selectFields = Collections.singletonList("id");
    } else {
      selectFields = new ArrayList<>(fields.keySet());
    }
    TreeBaseDataCommonService service = new TreeBaseDataCommonService(entity);
    List<DynamicObject> childNodes = service.getChildNodesByParentIds(
        dataIds, null, selectFields, false);

    // Arrays.asList is fixed-size, so it is copied into an ArrayList before addAll appends the
    // child nodes.
    List<DynamicObject> disableDataList = new ArrayList<>(Arrays.asList(objs));
    disableDataList.addAll(childNodes);
    BaseDataServiceHelper.handleDisable(entity, disableDataList.toArray(new DynamicObject[0]));
  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    super.onAddValidators(e);
    String entityKey = this.billEntityType.getName();
    // Both validators receive the entity key of the operation's bill entity type.
    BaseDataDisableValidator validator = new BaseDataDisableValidator();
    BaseDataPermValidator permValidator = new BaseDataPermValidator();
    permValidator.setEntityKey(entityKey);
    validator.setEntityKey(entityKey);
    // 先增加数据权限校验
    e.addValidator(permValidator);
    e.addValidator(validator);

  }
}
