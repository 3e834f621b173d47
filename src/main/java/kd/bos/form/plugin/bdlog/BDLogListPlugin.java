/*
 * List plugin for master data logs that enforces query rules and redirects some filter fields.
 * When the filter container is set up, four operated organization and operated data columns are
 * marked as non-entity fields, and the operation type filter defaults to the assign type. A scheme
 * search is rejected unless it names both operation type and operation object, compares them only
 * with equals, and joins conditions only with AND. Before the list query runs, setFilter renames
 * those four fields to their entry-level properties, using the shared static map that both steps
 * read. Toolbar item clicks open the archive settings form or the log report.
 */
package kd.bos.form.plugin.bdlog;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.log.enums.BDCtrlOperateType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterObject;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 描述：主数据日志列表插件<br>
 *
 * @see AbstractListPlugin
 */
public class BDLogListPlugin extends AbstractListPlugin {

    private static final String BTN_ARCHIVE_SETTINGS = "tblarchivesettings";
    private static final String BTN_REPORT_QUERY = "reportquery";
    private static final String FORM_ARCHIVE_SETTINGS = "bdctrl_log_setting"; // 归档设置页面
    private static final String PROP_OP_OBJ_NAME = "operatobjname"; // 操作对象
    private static final String PROP_OP_TYPE = "operattypename"; // 操作类型
    private static final String PROP_OPERATED_ORG_NUMBER = "operatedorgnumber";
    private static final String PROP_OPERATED_ORG_NAME = "operatedorgname";
    private static final String PROP_OPERATED_DATA_NUMBER = "operateddatanumber";
    private static final String PROP_OPERATED_DATA_NAME = "operateddataname";
    private static final String PROP_DATA_ENTRY_NUMBER = "dataentry.datanumber";
    private static final String PROP_DATA_ENTRY_NAME = "dataentry.dataname";
    private static final String PROP_ORG_ENTRY_NUMBER = "orgentry.orgnumber";
    private static final String PROP_ORG_ENTRY_NAME = "orgentry.orgname";
    /**
     * Maps the four filter field names, which equal the PROP_OPERATED_* values, to properties on
     * the org and data entries; it is filled once in the static block and then only read.
     */
    private static Map<String, String> customFilterFieldMap = new HashMap<>(4);

    static {
        customFilterFieldMap.put("operatedorgnumber", PROP_ORG_ENTRY_NUMBER);
        customFilterFieldMap.put("operatedorgname", PROP_ORG_ENTRY_NAME);
        customFilterFieldMap.put("operateddatanumber", PROP_DATA_ENTRY_NUMBER);
        customFilterFieldMap.put("operateddataname", PROP_DATA_ENTRY_NAME);
    }

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(new String[]{BTN_ARCHIVE_SETTINGS});
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumns) {
            // 操作详情过滤处理
            String fieldName = filterColumn.getFieldName();
            if (StringUtils.isNotEmpty(fieldName) && customFilterFieldMap.containsKey(fieldName)) {
                // These columns are not fields of the list entity itself; setFilter later points
                // their conditions at the real entry properties.
                filterColumn.setEntityField(false);
            }
            // 操作类型默认为分配
            if ("operattype.name".equals(filterColumn.getFieldName())) {
                // The default is the assign type's id, converted to a string.
                filterColumn.setDefaultValue(BDCtrlOperateType.ASSIGN.getId().toString());
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getFilterValues();
        // Only searches that carry a "schemefilter" entry are checked; any other search passes
        // through without these rules.
        if (filterValues == null || filterValues.isEmpty() || !filterValues.containsKey("schemefilter")) {
            return;
        }
        String msg = ResManager.loadKDString("日志查询时：\r\n" +
                "1.需指定一种“操作类型”及“操作对象”且仅支持“等于”条件。\r\n" +
                "2.逻辑连接符仅支持“并且”。", "BDLogListPlugin_0", "bos-bd-formplugin", new Object[0]);
        FilterObject filterObject = args.getFilterModel().getFilterObject();
        // 必须同时指定"操作类型"和"操作对象"两个字段
        List<String> selectFields = filterObject.getSelectFields();
        // For example, a scheme that filters only on operation type fails here and shows the rule
        // message.
        if (CollectionUtils.isEmpty(selectFields)
                || !selectFields.contains(PROP_OP_TYPE)
                || !selectFields.contains(PROP_OP_OBJ_NAME)) {
            throw new KDBizException(msg);
        }
        // 获取高级过滤条件
        QFilter filter = filterObject.getQFilter();
        // Both failure paths throw the same message, which states all of the rules together.
        if (!checkFilter(filter)) {
            throw new KDBizException(msg);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // With no filters there is nothing to rename.
        if (CollectionUtils.isEmpty(qFilters)) {
            return;
        }
        for (QFilter filter : qFilters) {
            // Each top-level filter is rewritten in place, together with its nested filters.
            setEmptyFieldProperty(filter);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (BTN_ARCHIVE_SETTINGS.equals(itemKey)) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(FORM_ARCHIVE_SETTINGS);
            // The archive settings form opens modally over this list.
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(fsp);
        } else if (BTN_REPORT_QUERY.equals(itemKey)) {
            ReportShowParameter rsp = new ReportShowParameter();
            rsp.setFormId("bd_rpt_log");
            // The log report opens in a new tab of the main page instead of a modal window.
            rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(rsp);
        }
    }

    /**
     * 主数据日志查询条件限制检验
     */
    private boolean checkFilter(QFilter filter) {
        // The root condition is checked first: if it is on operation type or operation object, it
        // needs a value that is non-null and not "EMPTY", and it must use "=".
        String filterProperty = filter.getProperty();
        if (PROP_OP_TYPE.equals(filterProperty) || PROP_OP_OBJ_NAME.equals(filterProperty)) {
            Object filterValue = filter.getValue();
            if (filterValue == null || "EMPTY".equalsIgnoreCase(filterValue.toString()) || !"=".equals(filter.getCP())) {
                return false;
            }
        }
        // A filter with no nested conditions has already passed the root check, so it is accepted.
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        if (CollectionUtils.isEmpty(nests)) {
            return true;
        }
        for (QFilter.QFilterNest nest : nests) {
            String op = nest.getOp();
            // Any nested condition joined by something other than AND, such as OR, rejects the
            // whole filter.
            if (!"AND".equalsIgnoreCase(op)) {
                return false;
            }
            QFilter nestFilter = nest.getFilter();
            String nestFilterProperty = nestFilter.getProperty();
            // Conditions on any other field may use any comparison and may have empty values.
            if (PROP_OP_TYPE.equals(nestFilterProperty) || PROP_OP_OBJ_NAME.equals(nestFilterProperty)) {
                // "操作类型"和"操作对象"的值必须存在
                Object nestFilterValue = nestFilter.getValue();
                if (nestFilterValue == null || "EMPTY".equalsIgnoreCase(nestFilterValue.toString())) {
                    return false;
                }
                // 只有“操作类型”、“操作对象”指定了仅支持“等于”条件
                String cp = nestFilter.getCP();
                if (!"=".equals(cp)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 设置查询字段实际字段编号
     */
    private void setEmptyFieldProperty(QFilter filter) {
        // For example, a condition on "operatedorgname" becomes a condition on "orgentry.orgname".
        String filterProperty = filter.getProperty();
        if (customFilterFieldMap.containsKey(filterProperty)) {
            filter.__setProperty(customFilterFieldMap.get(filterProperty));
        }
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        if (CollectionUtils.isEmpty(nests)) {
            return;
        }

        // Nested conditions get the same renaming; __setProperty changes each filter object in
        // place.
        for (QFilter.QFilterNest nest : nests) {
            QFilter nestFilter = nest.getFilter();
            String nestFilterProperty = nestFilter.getProperty();
            if (customFilterFieldMap.containsKey(nestFilterProperty)) {
                nestFilter.__setProperty(customFilterFieldMap.get(nestFilterProperty));
            }
        }
    }

}
