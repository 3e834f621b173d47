/*
 * Narrows the base-data list shown during fuzzy search to assistant data. It resolves the use
 * organisations from the list parameters and, when the source is a BasedataEdit field, from that
 * field's view. It then adds the user's data-permission filter for bos_assistantdata_detail over
 * those organisations. When a group id is present and use organisations were found, it also adds a
 * group filter for the clicked tree node.
 */
package kd.bos.form.plugin;

import java.util.List;
import java.util.Objects;

import kd.bos.base.AbstractBasedataController;
import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;

/**
 * 描述：辅助资料分组过滤控制器。
 * 基础资料核心平台根据资料ID控制各个资料的按不同字段进行权限控制
 *
 */
public class AssistantDataFilterController extends AbstractBasedataController {
    private static final String ENTITY_ASSISTANT_DATA = "bos_assistantdata_detail";


    /**
     * 基础资料核心平台容器，在基础资料执行模糊查询时调用此接口
     *
     * @param evt 事件参数
     */
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent evt) {
        // Only fuzzy-query sources are filtered here; any other source enum leaves the event
        // without added filters.
        if (evt.getSourceEnum() != BasedataControllerSourceEnum.FUZZY) {
            return;
        }

        ListShowParameter parameter = evt.getListShowParameter();
        // 获取使用组织
        IFormView view = null;
        // The view stays null unless the event comes from a BasedataEdit, so getUseOrgIds must
        // cope with a null view.
        Object source = evt.getSource();
        if (source instanceof BasedataEdit) {
            view = ((BasedataEdit)source).getView();
        }
        List<Long> useOrgIds = AssistantLisUtil.getUseOrgIds(parameter, view);

        // 加入权限过滤条件
        // 使用组织包含当前使用组织的资料数据权限
        long currUserId = RequestContext.get().getCurrUserId();
        PermissionService service = ServiceFactory.getService(PermissionService.class);
        // The data rule is fetched for the current user and the list's app, without dimension,
        // scoped to the resolved use organisations and to the fixed permission item id passed as
        // the fourth argument.
        QFilter dataRule = service.getDataRuleWithoutDim(currUserId, parameter.getAppId(), ENTITY_ASSISTANT_DATA,
                "47150e89000000ac", useOrgIds);
        // The permission service may return null, and in that case no permission filter is added.
        if (Objects.nonNull(dataRule)) {
            evt.addQFilter(dataRule);
        }

        // 加入点击树节点id的分组过滤
        String group = AssistantLisUtil.getGroupId(parameter);
        // Both conditions are needed: Long.valueOf would fail on an empty group id, and the group
        // filter is built against the use-organisation list.
        if (!StringUtils.isEmpty(group) && !CollectionUtils.isEmpty(useOrgIds)) {
            evt.addQFilter(AssistantDataServiceHelper.getAssistantDataFilter(Long.valueOf(group), useOrgIds));
        }
    }
}
