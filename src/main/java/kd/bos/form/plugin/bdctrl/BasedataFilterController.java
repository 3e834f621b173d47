/*
 * Builds the core query filters for base data lists, tree lists, F7 pickers and fuzzy search
 * boxes. buildBaseDataCoreFilter resolves the entity and the organizations in scope, then asks the
 * permission service for a data rule. It then branches on the model: new-model entities get their
 * bitindex filter swapped by one of the two private helpers, while other entities get a use-range
 * filter built from the organization list. Filters are added to the event, or, for fuzzy search,
 * written into the list filter parameter.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasedataController;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class BasedataFilterController extends AbstractBasedataController {

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        ListShowParameter listShowParameter = event.getListShowParameter();
        String entityNumber;
        List<QFilter> billListFilters;
        // Tree lists take the entity from the tree's group property and read the tree filter
        // parameter; every other source uses the list's form id and list filter parameter.
        if (event.getSource() instanceof TemplateTreePlugin) {
            TemplateTreePlugin templateTreePlugin = (TemplateTreePlugin) event.getSource();
            TreeListModel treeListModel = (TreeListModel) templateTreePlugin.getTreeListView().getTreeModel();
            BasedataEntityType entityType = treeListModel.getGroupProp().getEntityType();
            entityNumber = entityType.getName();
            billListFilters = listShowParameter.getTreeFilterParameter().getQFilters();
        } else {
            entityNumber = listShowParameter.getBillFormId();
            billListFilters = listShowParameter.getListFilterParameter().getQFilters();
        }
        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }
        // The form id is mapped to its entity type id, and that id, not the form id, is what the
        // permission and use-range calls below receive.
        String entityType = FormMetadataCache.getFormConfig(entityNumber).getEntityTypeId();
        //获取使用组织id
        List<Long> orgIdList = listShowParameter.getUseOrgIds();
        if (orgIdList == null) {
            // 当id集合为null时,new一个ArrayList
            orgIdList = new ArrayList<Long>(1);
        } else {
            // 将id集合中的元素统一转成long型
            List<Long> tempOrgList = new ArrayList<Long>(orgIdList.size());
            // Elements are read as Object and passed through String, so any value whose text is a
            // number ends up as a Long.
            for (Object orgId : orgIdList) {
                tempOrgList.add(Long.valueOf(String.valueOf(orgId)));
            }
            orgIdList = tempOrgList;
        }
        long useOrgId = listShowParameter.getUseOrgId();
        // The single use-org id is appended without a duplicate check; for example, ids [1, 2]
        // with use org 3 give [1, 2, 3], and use org 2 would give [1, 2, 2]. Zero means there is
        // no single org.
        if (0 != useOrgId) {
            orgIdList.add(useOrgId);
        }
        // With no organization at all, no permission or use-range filter is added and the event
        // keeps only its existing filters.
        if (kd.bos.orm.util.CollectionUtils.isEmpty(orgIdList)) {
            return;
        }
        // 获取数据权限过滤条件
        QFilter dataPermissionFilter = null;

        long userId = RequestContext.get().getCurrUserId();
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityType);
        if (null != met && null != met.getAppId()) {
            String appId = met.getAppId();
            PermissionService service = (PermissionService) ServiceFactory.getService(PermissionService.class);
            // The map carries only the isLookUp flag of the list being shown.
            Map<String, Object> customParam = new HashMap<String, Object>(1 << 4);
            //是否是查询界面
            customParam.put("isLookUp", listShowParameter.isLookUp());
            dataPermissionFilter = service.getDataRuleWithoutDim(userId, appId, entityType, "47150e89000000ac", orgIdList, customParam);
        }

        // In the new model, only an F7 bill list or a fuzzy search box gets its bitindex filter
        // replaced; any other source gets just the permission filter.
        if (BaseDataCommonService.isNewModel(entityType)) {
            //bos 新版基础资料
            BasedataControllerSourceEnum sourceEnum = event.getSourceEnum();
            Object source = event.getSource();

            if (source instanceof BillList && sourceEnum == BasedataControllerSourceEnum.F7) {
                setBillListFilterOnNewModel(event, listShowParameter);
            } else if (source instanceof BasedataEdit && sourceEnum == BasedataControllerSourceEnum.FUZZY) {
                setBaseDataEditFilterOnNewModel((BasedataEdit) source, listShowParameter, entityType, orgIdList);
            }
            if (dataPermissionFilter != null) {
                event.getQfilters().add(dataPermissionFilter);
            }
        } else {
            if (null != dataPermissionFilter) {
                event.addQFilter(dataPermissionFilter);
            }
            // Without list filters, the use-range filter is added. With list filters, it is added
            // only when none of them prints with "_U" after its first character; otherwise the
            // method returns and only the permission filter added above remains.
            if (kd.bos.orm.util.CollectionUtils.isEmpty(billListFilters)) {
                QFilter baseDataUseRangefilter;
                if (orgIdList.size() == 1) {
                    baseDataUseRangefilter = BaseDataServiceHelper.getBaseDataFilter(entityType, orgIdList.get(0));
                } else {
                    // Duplicates across organizations are removed unless the custom parameter is
                    // exactly "0" or the entity is a tree type. An absent parameter counts as
                    // removal, since null is not "0".
                    String isRemoveDupParam = (String) listShowParameter.getCustomParam("isRemoveDuplicate");
                    boolean isRemoveDup = !"0".equals(isRemoveDupParam) && !BaseDataCommonService.isTreeType(entityType);
                    baseDataUseRangefilter = BaseDataServiceHelper.getBaseDataFilter(entityType, orgIdList, isRemoveDup);
                }
                if (baseDataUseRangefilter != null) {
                    event.addQFilter(baseDataUseRangefilter);
                }
            } else {
                for (QFilter qfilter : billListFilters) {
                    if (null == qfilter) {
                        continue;
                    }
                    if (qfilter.toString().indexOf("_U") > 0) {
                        return;
                    }
                }
                QFilter baseDataUseRangefilter;
                if (orgIdList.size() == 1) {
                    baseDataUseRangefilter = BaseDataServiceHelper.getBaseDataFilter(entityType, orgIdList.get(0));
                } else {
                    String isRemoveDupParam = (String) listShowParameter.getCustomParam("isRemoveDuplicate");
                    boolean isRemoveDup = !"0".equals(isRemoveDupParam) && !BaseDataCommonService.isTreeType(entityType);
                    baseDataUseRangefilter = BaseDataServiceHelper.getBaseDataFilter(entityType, orgIdList, isRemoveDup);
                }
                if (baseDataUseRangefilter != null) {
                    event.addQFilter(baseDataUseRangefilter);
                }
            }
        }


    }

    /**
     * 新版过滤条件设置（适应于baseDataEdit）
     */
    private void setBaseDataEditFilterOnNewModel(
            BasedataEdit baseDataEdit,
            ListShowParameter parameter,
            String entity,
            List<Long> orgIds) {
        // Returns unchanged when there is no search filter or more than one organization; orgIds
        // is non-empty here because the caller returned on an empty list.
        QFilter searchFilter = baseDataEdit.getSearchFilter();
        if (null == searchFilter || orgIds.size() > 1) {
            return;
        }
        //处理org ids
        Long orgId = orgIds.get(0);
        //获取列表过滤条件
        ListFilterParameter filterParameter = parameter.getListFilterParameter();
        Iterator<QFilter> iterator = filterParameter.getQFilters().iterator();
        boolean executeRemove = false;
        while (iterator.hasNext()) {
            QFilter filter = iterator.next();
            if (null == filter) {
                continue;
            }
            String property = filter.getProperty();
            // Only the first filter whose property names bitindex is removed. The lookup filter
            // built from entity, organization and search filter replaces it only if such a filter
            // was found.
            if (null != property && property.contains("bitindex")) {
                iterator.remove();
                executeRemove = true;
                break;
            }
        }
        if (executeRemove) {
            filterParameter.getQFilters().add(BaseDataServiceHelper.getLookUpListFilter(entity, orgId, searchFilter));
        }

    }

    /**
     * 新版过滤条件设置(适用于 billList)
     */
    private void setBillListFilterOnNewModel(
            BaseDataCustomControllerEvent event,
            ListShowParameter parameter) {
        //移除bitindex过滤条件
        List<QFilter> filters = event.getQfilters();
        // Same removal as in the edit case, but on the event's own filter list and with no later
        // check, so the use-range parameter below is added whether or not a bitindex filter
        // existed.
        Iterator<QFilter> iterator = filters.iterator();
        while (iterator.hasNext()) {
            QFilter filter = iterator.next();
            if (null == filter) {
                continue;
            }
            String property = filter.getProperty();
            if (null != property && property.contains("bitindex")) {
                iterator.remove();
                break;
            }
        }
        //是否为通用搜索
        Object searchMark = parameter.getCustomParam("bd_list_common_search");
        // A missing flag means a normal list; the flag selects which custom parameter holds the
        // use-range filter.
        boolean isCommonSearch = null != searchMark && (boolean) searchMark;
        //适用范围的toString过滤条件
        String filterKey = isCommonSearch ? "bd_list_common_search_filter" : "bd_use_filter_default";
        Object useRangParam = parameter.getCustomParam(filterKey);
        if (null != useRangParam) {
            // The filter may arrive serialized as a string or as a QFilter object; an absent
            // parameter adds nothing.
            if (useRangParam instanceof String) {
                filters.add(QFilter.fromSerializedString(useRangParam.toString()));
            } else {
                filters.add((QFilter) useRangParam);
            }
        }
    }
}
