/*
 * Drives the filter panel of a report over basic-data log records. Before a query runs, it checks
 * the chosen filters. It shows or hides filter fields by operation type and limits the F7 picker
 * of the operated-data field. It retypes that field to the entity chosen as operation object and,
 * when a number hyperlink is clicked, opens the log record read-only. propertyChanged stores the
 * chosen entity id in the page cache under entityId, and getEntityType reads it from there.
 * Picking operated data requires an operation object to be chosen first.
 */
package kd.bos.form.plugin.bdlog;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料日志报表
 */
public class BDLogReportFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {

    /**
     * Written to only when cloning the entity type fails in getEntityType.
     */
    private static Log log = LogFactory.getLog(BDLogReportFormPlugin.class);

    private final static String ID = "id";
    private final static String NUMBER = "number";
    private final static String CONTROL_REPORT_LIST = "reportlistap";
    /**
     * Keys of the filter fields read and changed below.
     */
    private final static String FILTER_OPERATE_DATA = "operateddatas";
    private final static String FILTER_OPERATE_TYPE = "operattype";
    private final static String FILTER_OPERATE_OBJ = "operatobj";
    private final static String FILTER_OPERATED_ORG = "operatedorgs";
    private final static String CACHE_ENTITY_ID = "entityId";
    /**
     * Numbers of operation types, compared with the number field of the selected operation type.
     */
    private final static String OP_TYPE_INDIVIDUATION = "individuation";
    private final static String OP_TYPE_BD_CTRL_CHANGE = "bdctrlchange";
    private final static String OP_TYPE_SET_CTRL_UNIT = "setctrlunit";
    private final static String OP_TYPE_CANCEL_CTRL_UNIT = "cancelctrlunit";

    /**
     * Wires clicks on the report list's hyperlinks and F7 opening of the operated-data field to
     * this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        ReportList reportList = this.getControl(CONTROL_REPORT_LIST);
        reportList.addHyperClickListener(this);

        MulBasedataEdit mulbasedatafield = this.getControl(FILTER_OPERATE_DATA);
        mulbasedatafield.addBeforeF7SelectListener(this);
    }

    /**
     * Set- and cancel-control-unit operations pass with no further checks. Every other type needs
     * both an operation type and an operation object. For example, type "setctrlunit" with no
     * object returns true, while a null type shows an error and stops the query.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject operateType = filterInfo.getDynamicObject(FILTER_OPERATE_TYPE);
        if (operateType != null) {
            String operateTypeNumber = operateType.getString(NUMBER);
            if(OP_TYPE_SET_CTRL_UNIT.equals(operateTypeNumber) || OP_TYPE_CANCEL_CTRL_UNIT.equals(operateTypeNumber)) {
                return true;
            }
        }
        if(operateType == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择“操作类型”。", "BDLogReportFormPlugin_0", "bos-bd-formplugin",  new Object[0]));
            return false;
        }
        
        DynamicObject operateObj = filterInfo.getDynamicObject(FILTER_OPERATE_OBJ);
        if (operateObj == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择“操作对象”。", "BDLogReportFormPlugin_1", "bos-bd-formplugin",  new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

        String fieldName = hyperLinkClickEvent.getFieldName();
        // Only clicks in the number column open anything; other columns are ignored.
        if (NUMBER.equals(fieldName)) {
            BaseShowParameter bsp = new BaseShowParameter();
            bsp.setFormId("bd_log");
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bsp.setBillStatus(BillOperationStatus.VIEW);
            bsp.setStatus(OperationStatus.VIEW);
            // The clicked row's id value is the key of the log record opened in view status.
            bsp.setPkId(hyperLinkClickEvent.getRowData().get(ID));
            this.getView().showForm(bsp);
        }
    }

    /**
     * f7选择前事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Without an operation object there is no entity to list, so the picker is cancelled with
        // a tip.
        DynamicObject operateObjType = (DynamicObject) this.getModel().getValue(FILTER_OPERATE_OBJ);

        if (operateObjType == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“操作对象”。", "BDLogReportFormPlugin_1", "bos-bd-formplugin",  new Object[0]));
            evt.setCancel(true);
            return;
        }
        String filterName = evt.getProperty().getName();

        if (FILTER_OPERATE_DATA.equals(filterName)) {
            ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
            // The chosen object's number serves as the entity id, both for the list's bill form
            // and for looking up its configured F7 list form.
            String entityId = operateObjType.getString(NUMBER);
            lsp.setBillFormId(entityId);
            String f7ListFormId = FormMetadataCache.getListFormConfig(entityId).getF7ListFormId();
            lsp.setFormId(f7ListFormId);
            List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
            String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
            // Keeps only rows whose id equals the master-id property that BaseDataServiceHelper
            // names for this entity.
            qFilters.add(QFilter.of("id = " + masterIdPropName));
        }
    }

    //将“操作数据”字段引用的基础资料替换为所选操作对象的实体类型
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // An empty cache entry means no operation object has been chosen, so the original entity
        // type is kept.
        String entityId = (String) getView().getPageCache().get(CACHE_ENTITY_ID);
        if (StringUtils.isEmpty(entityId)) {
            return;
        }
        MainEntityType baseType = EntityMetadataCache.getDataEntityType(entityId);
        MainEntityType mainType;
        try {
            // Changes are made on a clone of the original type. If cloning fails, the error is
            // logged and no new type is set.
            mainType = (MainEntityType) e.getOriginalEntityType().clone();
        } catch (CloneNotSupportedException ex) {
            log.error(ex.getMessage(), ex);
            return;
        }
        // The multi-select property and its inner basedata property are both pointed at the chosen
        // entity.
        MulBasedataProp baseProp = (MulBasedataProp) mainType.findProperty(FILTER_OPERATE_DATA);

        baseProp.setBaseEntityId(baseType.getName());
        BasedataProp bp = (BasedataProp) baseProp.getRefBaseProp();
        bp.setComplexType(baseType);
        bp.setBaseEntityId(baseType.getName());
        // The old reference-id property is dropped and rebuilt from the retargeted basedata
        // property. It is not a primary key. Without an alias it is ignored by the database;
        // otherwise it takes the alias and table group. It is named after the property plus "_id".
        DynamicSimpleProperty refIdProp = (DynamicSimpleProperty) mainType.findProperty(baseProp.getRefIdProp().getName());
        mainType.getProperties().remove(refIdProp);
        refIdProp = bp.createRefIDProp();
        refIdProp.setPrimaryKey(false);
        if (kd.bos.orm.util.StringUtils.isEmpty(bp.getAlias())) {
            refIdProp.setDbIgnore(true);
        } else {
            refIdProp.setAlias(bp.getAlias());
            refIdProp.setTableGroup(bp.getTableGroup());
        }
        refIdProp.setName(bp.getName() + "_id");
        mainType.addProperty(refIdProp);
        bp.setRefIdPropName(bp.getName() + "_id");
        bp.setRefIdProp(refIdProp);
        // The retyped clone is handed back as the form's entity type.
        e.setNewEntityType(mainType);
    }

    /**
     * 属性值变更事件监听
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        if (FILTER_OPERATE_OBJ.equals(fieldName)) {
            // Earlier operated data belonged to the previous object's entity, so it is cleared on
            // every object change.
            getView().getModel().setValue(FILTER_OPERATE_DATA, null);
            DynamicObject operateObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // Clearing the object returns here and leaves the previous entity id in the page
            // cache.
            if (operateObj == null) {
                return;
            }
            String entityId = operateObj.getString(NUMBER);
            getView().getPageCache().put(CACHE_ENTITY_ID, entityId);
        } else if (FILTER_OPERATE_TYPE.equals(fieldName)) {
            DynamicObject operateType = (DynamicObject) this.getModel().getValue(FILTER_OPERATE_TYPE);
            if (operateType == null) {
                return;
            }
            // All three fields are shown first, so hiding done for an earlier type is undone.
            this.getView().setVisible(true, new String[]{FILTER_OPERATE_OBJ, FILTER_OPERATED_ORG, FILTER_OPERATE_DATA});
            String operateTypeNumber = operateType.getString(NUMBER);
            // Control-change and individuation types hide only the organisation field. Set- and
            // cancel-control-unit types hide object and data and clear the object. Any other type
            // leaves all three fields visible.
            if (OP_TYPE_BD_CTRL_CHANGE.equals(operateTypeNumber) || OP_TYPE_INDIVIDUATION.equals(operateTypeNumber)) {
                this.getView().setVisible(false, new String[]{FILTER_OPERATED_ORG});
            } else if(OP_TYPE_SET_CTRL_UNIT.equals(operateTypeNumber) || OP_TYPE_CANCEL_CTRL_UNIT.equals(operateTypeNumber)) {
                this.getView().setVisible(false, new String[]{FILTER_OPERATE_OBJ, FILTER_OPERATE_DATA});
                this.getModel().setValue(FILTER_OPERATE_OBJ, null);
            }
        }
    }
}
