/*
 * Lets the user pick target organizations to which one or more base-data records are assigned, and
 * performs the assignment. initialize reads the record ids and the entity from the show
 * parameters. It loads the first record's create org, admin org and control strategy, and limits
 * the org list to assignable target orgs minus those two. Row clicks copy the selection into a
 * selected-items list, and search and paging rebuild an id-in filter ANDed with an OR of like
 * conditions, sharing the search text and field list through the page cache. The OK button skips
 * orgs whose number check reports a duplicate, assigns the rest in one batch, and reports the
 * outcome.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;

/**
 * 分配组织
 *
 */
public class AssignOrgPlugin extends AbstractFormPlugin implements ListRowClickListener,SearchEnterListener{

    /**BD_ORG:组织*/
    public static final String BD_ORG = "org";
    public static final String Entity_Number = "entityNumber";
    public static final String USEORGID = "useOrgId";

    /**分配按钮*/
    public static final String BTN_OK = "btnok";
    /**billListap*/
    public static final String BILLLIST_AP = "billListap";

    public static final String BOS_FORM_BUSINESS = "bos-form-business";

    /**
     * Shared by initialize, the pager listener, search and click; initialize fills them only while
     * useOrg or ctrlType is still null.
     */
    private Long useOrg = null;
    private Long adminOrgId = null;
    private Long createOrgId = null;
    private String ctrlType = null;

    @Override
    public void initialize() {
        super.initialize();

        String entityNumber = null;
        if(useOrg == null  || ctrlType == null){
            List<Long> ids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ids");
            entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
            // Only the first id is queried, so that record's create org, admin org and control
            // strategy stand for the whole batch.
            DynamicObject data = QueryServiceHelper.queryOne(entityNumber, "id, createorg, org, ctrlstrategy", new QFilter[] { new QFilter("id", "=", ids.get(0)) });
            // useOrgId may arrive as Integer or Long; an Integer is widened, and any other type
            // leaves useOrg unchanged.
            if (this.getView().getFormShowParameter().getCustomParam("useOrgId") instanceof Integer){
                useOrg = ((Integer)this.getView().getFormShowParameter().getCustomParam("useOrgId")).longValue();
            } else if (this.getView().getFormShowParameter().getCustomParam("useOrgId") instanceof Long) {
                useOrg = (Long) this.getView().getFormShowParameter().getCustomParam("useOrgId");
            }

            createOrgId = data.getLong("createorg");
            adminOrgId = data.getLong("org");
            ctrlType = data.getString("ctrlstrategy");
        }

        // The "query" parameter is unboxed to a primitive; in view mode only the OK button is
        // hidden, while search and the org filter are still set up.
        boolean isQuery = (boolean)this.getView().getFormShowParameter().getCustomParam("query");
        if(isQuery){    // 查看
            this.getView().setVisible( Boolean.FALSE, new String[] {BTN_OK});
        } else {  // 只要编辑态就需要分配列表供数据交互使用
            BillList billList = this.getControl(BILLLIST_AP);
            billList.addListRowClickListener(this);

            // Copied into a local that is never reassigned so the anonymous pager listener can
            // capture it.
            String finalEntityNumber = entityNumber;
            billList.addPagerClickListener(new PagerClickListener() {
                @Override
                public void pagerClick(PagerClickEvent pagerClickEvent) {
                    // Paging re-applies the last search cached by search(), so moving between
                    // pages keeps the keyword filter; with no cached text it leaves the filter as
                    // it is.
                    String searchfiled = getPageCache().get("searchfiled");
                    if(StringUtils.isNotBlank(searchfiled)){
                        String viewSchema = BaseDataServiceHelper.getCtrlStgyViewSchema(finalEntityNumber);
                        // A blank view schema falls back to the value 16 before being parsed as
                        // the view id.
                        List<Long> ids = BaseDataServiceHelper.getAssignDesOrgs(useOrg, ctrlType, Long.parseLong(StringUtils.isBlank(viewSchema) ? "16" : viewSchema));
                        // remove(Object) is chosen because the argument is a Long, so it deletes
                        // by value, not by index: ids [101, 102, 103] with adminOrgId 102 becomes
                        // [101, 103].
                        ids.remove(adminOrgId);
                        ids.remove(createOrgId);
                        QFilter idFilter = new QFilter("id", "in", ids);
                        String filedlistStr = getPageCache().get("filedList");
                        List<String> filedList;
                        if(StringUtils.isNotBlank(filedlistStr)){
                            // The field list was stored as a JSON string by search().
                            filedList = SerializationUtils.fromJsonString(filedlistStr, List.class);
                            //只要加这几个条件就行了
                            QFilter orFilter = new QFilter(filedList.get(0), "like", "%"+searchfiled+"%");
                            // The conditions are chained with OR: fields [name, number] and text
                            // "A" give name like %A% or number like %A%, which is then ANDed with
                            // the id filter.
                            for(int i =1;i< filedList.size();i++){
                                QFilter filter = new QFilter(filedList.get(i), "like", "%"+searchfiled+"%");
                                orFilter = QFilter.or(orFilter,filter);
                            }
                            billList.setFilter(idFilter.and(orFilter));
                        }
                    }
                }
            });

            this.addClickListeners(BTN_OK);
        }

        Search search = this.getControl("searchap");
        search.addEnterListener(this);

        //可分配的目标组织中排除数据的管理组织和创建组织
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
        // The first load takes the view id from the control view's primary key, while search and
        // paging use the strategy view schema.
        List<Long> ids = BaseDataServiceHelper.getAssignDesOrgs(useOrg,ctrlType,(Long)ctrlview.getPkValue());
        ids.remove(adminOrgId);
        ids.remove(createOrgId);
        BillList billList = this.getControl(BILLLIST_AP);
        // Added to the list's filter parameters so even the first load shows only assignable orgs.
        billList.getFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (control.getKey().equals(BTN_OK)) {
            BillList billList = this.getControl(BILLLIST_AP);
            ListSelectedRowCollection col = billList.getSelectedRows();
            // With nothing selected a tip is shown and no assignment happens.
            if(col.size() == 0){
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要分配的组织。", "AssignOrgPlugin_0", BOS_FORM_BUSINESS, new Object[0]));
                return ;
            }

            List<Long> dataIDs = (List<Long>)this.getView().getFormShowParameter().getCustomParam("ids");
            List<String> numberList = (List<String>) this.getView().getFormShowParameter().getCustomParam("numbers");
            // 取得目标组织列表
            List<Long> orgIDs = new ArrayList<>(10);
            String entity = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
            for(ListSelectedRow row :col){
                // Primary keys are turned into a string first so that any numeric key type becomes
                // a Long.
                orgIDs.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
            }
            // The set drops repeated org ids, so each target org is assigned at most once.
            Set<Long> orgIds = new HashSet<>(orgIDs.size());    // 过滤出需要分配的组织
            boolean flag = false;
            for(Long orgID : orgIDs){
                //检测目标组织中是否存在相同的编码
                Boolean isDuplicate = null;
                // An entity-specific plugin may decide the duplicate check by record ids; if there
                // is no plugin, or it returns null, the generic check by record numbers is used
                // instead.
                IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entity);
                if(baseDataCtrlPlugin != null){
                    isDuplicate = baseDataCtrlPlugin.chectDuplicate(entity, orgID, dataIDs);
                }
                if(isDuplicate == null){
                    isDuplicate = BaseDataServiceHelper.chectDuplicate(entity, orgID, numberList);
                }
                // Orgs that already hold the same number are skipped, and flag remembers that at
                // least one was skipped.
                if(isDuplicate){
                    flag = true; // 存在相同编码
                    continue;
                }
                orgIds.add(orgID);
            }
            //分配
            BaseDataServiceHelper.batchAssign(entity, useOrg, dataIDs, new ArrayList<>(orgIds));

            // The tip is passed the extra argument 2000, and the success message is shown only
            // when no org was skipped.
            if(flag){
                this.getView().showTipNotification(ResManager.loadKDString("目标组织的基础数据存在相同的编码。",
                        "AssignOrgPlugin_1", BOS_FORM_BUSINESS,new Object[0]),
                    2000 );
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功",
                        "AssignOrgPlugin_2", BOS_FORM_BUSINESS,new Object[0]));
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void listRowClick(ListRowClickEvent listRowClickEvent) {
        // Each click rebuilds the selected list from all rows currently selected, using the
        // primary key as the value and the row name as the text.
        ListSelectedRowCollection col = listRowClickEvent.getListSelectedRowCollection();
        F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
        f7SelectedList.removeAllItems();
        List<ValueTextItem> items = new ArrayList<>();
        ValueTextItem item;
        for (ListSelectedRow row : col) {
            item = new ValueTextItem(String.valueOf(row.getPrimaryKeyValue()),row.getName());
            items.add(item);
        }
        f7SelectedList.addItems(items);
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
        String viewSchema = BaseDataServiceHelper.getCtrlStgyViewSchema(entityNumber);
        // The allowed org ids are recomputed on each search, with the admin and create orgs
        // removed again just as in initialize.
        List<Long> ids = BaseDataServiceHelper.getAssignDesOrgs(useOrg, ctrlType, Long.parseLong(StringUtils.isBlank(viewSchema) ? "16" : viewSchema));
        ids.remove(adminOrgId);
        ids.remove(createOrgId);


        BillList billList = this.getControl(BILLLIST_AP);
        List<Map<String,Object>> searchFields = searchEnterEvent.getSearchFields();
        QFilter idFilter = new QFilter("id", "in", ids);
        // A null field list means the search box was cleared; removing the cached text stops the
        // pager listener from re-applying the old keyword.
        if(searchFields == null){//说明查询条件被删掉了
            getPageCache().remove("searchfiled");
            billList.setFilter(idFilter);
        }else{
            // Only the first search entry and its first value are used, and the same text is
            // matched against every listed field.
            List<String> filedList = (List<String>) searchFields.get(0).get("fieldName");
            List<String> text = (List<String>) searchFields.get(0).get("value");
            String filelistStr = SerializationUtils.toJsonString(filedList);
            // Cached so pagerClick can rebuild the same filter on later pages.
            getPageCache().put("filedList", filelistStr);
            getPageCache().put("searchfiled", text.get(0));
            //只要加这几个条件就行了
            QFilter orFilter = new QFilter(filedList.get(0), "like", "%"+text.get(0)+"%");
            for(int i =1;i< filedList.size();i++){
                QFilter filter = new QFilter(filedList.get(i), "like", "%"+text.get(0)+"%");
                orFilter = QFilter.or(orFilter,filter);
            }
            billList.setFilter(idFilter.and(orFilter));
        }
        // setFilter replaces the earlier filter, and refresh reloads the list with it.
        billList.refresh();
    }
}
