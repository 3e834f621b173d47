/*
 * Checks which bd_material and bd_materialgroup rows the F7 lookup, the list, the mobile list and
 * the tree list show for a chosen use org. It also checks what the list's new, copy, delete and
 * clear-cache buttons, the edit form's save and the import do. setUp signs in at root, configures
 * control for root and a, and saves R1 at root and A1 at a; b is made with false as its fourth
 * argument. The list is driven by choosing an org in its filter panel, and results are compared as
 * sets of numbers read from list rows, the F7, the store or the import results.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import standin.Filters;
import standin.Store;
import standin.Host;
import standin.Permissions;

/** The base data list's add and the F7 use-org filter, on a root control unit with two children. */
class BaseDataListJobsTest {

    long root;
    long a;
    long b;
    /**
     * Primary key of R1, saved by root and not assigned to a unless a test does so.
     */
    Object r1;

    @BeforeEach
    void setUp() {
        Host.reset();
        root = (Long) Host.org("100", "总公司", null, true, "16").getPkValue();
        a = (Long) Host.org("101", "甲公司", root, true, "16").getPkValue();
        b = (Long) Host.org("102", "乙公司", root, false, "16").getPkValue();
        Host.signIn(1L, root);
        // The import test later expects control strategy "1" for rows created by root and "2" for
        // rows created by a, matching the pairs given here.
        BaseDataOperationTest.control("2", root, "1", a, "2");
        r1 = BaseDataOperationTest.saved("bd_material", "R1", root).getPkValue();
        BaseDataOperationTest.saved("bd_material", "A1", a);
    }

    /**
     * A set of numbers, so order is ignored.
     */
    static Set<String> numbers(List<DynamicObject> rows) {
        return rows.stream().map(o -> o.getString("number")).collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Lookup parameters for bd_material with the given use org; tests pass 0L for no use org.
     */
    ListShowParameter f7(long useOrg) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("bd_material");
        p.setLookUp(true);
        p.setUseOrgId(useOrg);
        return p;
    }

    @Test
    void f7ForChildOrgListsOnlyItsRows() {
        // a sees only its own A1 and root sees only R1, since R1 isn't assigned to a here.
        assertEquals(new HashSet<>(java.util.Arrays.asList("A1")), numbers(Host.fuzzyF7(f7(a), "")));
        assertEquals(new HashSet<>(java.util.Arrays.asList("R1")), numbers(Host.fuzzyF7(f7(root), "")));
    }

    @Test
    void f7WithNoOrgListsAsTheCallersFilterSays() {
        // With use org 0 both rows are listed and only the search text narrows them: "A" keeps A1.
        assertEquals(new HashSet<>(java.util.Arrays.asList("R1", "A1")), numbers(Host.fuzzyF7(f7(0L), "")));
        assertEquals(new HashSet<>(java.util.Arrays.asList("A1")), numbers(Host.fuzzyF7(f7(0L), "A")));
        ListShowParameter p = f7(0L);
        // A filter the caller adds still applies: R1 also matches "1" but is dropped by createorg
        // = a.
        p.getListFilterParameter().getQFilters().add(new QFilter("createorg", "=", a));
        assertEquals(new HashSet<>(java.util.Arrays.asList("A1")), numbers(Host.fuzzyF7(p, "1")));
    }

    /** The list with the org chosen in its filter panel. */
    ListView list(long org) {
        ListView list = Host.openList("bd_material");
        Host.filterSearch(list, "customfilter", new QFilter("useorg.id", "=", org));
        return list;
    }

    @Test
    void listShowsTheRowsTheChosenOrgMayUse() {
        DynamicObject a2 = BaseDataOperationTest.saved("bd_material", "A2", a);
        // A2 is created by a and assigned to root, so both orgs may use it.
        BaseDataServiceHelper.batchAssignWithDetail("bd_material", a, Arrays.asList((Long) a2.getPkValue()), Arrays.asList(root));
        Host.signIn(1L, a);
        ListView list = Host.openList("bd_material");
        @SuppressWarnings("unchecked")
        CommonFilterColumn org = ((List<CommonFilterColumn>) list.getControlState("filtercontainerap").get("columns")).get(0);
        assertEquals(Arrays.asList(String.valueOf(root), String.valueOf(a)),
                org.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
        assertEquals(Arrays.asList(String.valueOf(a)), org.getDefaultValues());
        assertEquals(new HashSet<>(Arrays.asList("A1", "A2")), numbers(Host.rows(list)));

        Host.filterSearch(list, "customfilter", new QFilter("useorg.id", "=", root));
        assertEquals(new HashSet<>(Arrays.asList("R1", "A2")), numbers(Host.rows(list)));

        // With both orgs chosen the list shows the union, and delete is refused while more than
        // one org is selected.
        Host.filterSearch(list, "customfilter", new QFilter("useorg.id", "in", Arrays.asList(root, a)));
        assertEquals(new HashSet<>(Arrays.asList("R1", "A1", "A2")), numbers(Host.rows(list)));
        Host.itemClick(list, "tbldel");
        assertEquals("多选组织状态下，不支持该操作。", list.getLastMessage());
    }

    @Test
    void mobileListShowsTheChosenOrgsRows() {
        // Opened without a filter, the mobile list shows R1 only.
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_moblist");
        p.setBillFormId("bd_material");
        ListView mob = (ListView) Host.open(p);
        assertEquals(new HashSet<>(Arrays.asList("R1")), numbers(Host.rows(mob)));
        Host.filterSearch(mob, "customfilter", new QFilter("useorg.id", "=", a));
        assertEquals(new HashSet<>(Arrays.asList("A1")), numbers(Host.rows(mob)));
    }

    /**
     * Texts of the tree's top-level nodes.
     */
    static List<String> children(ListView list) {
        return list.getTreeListView().getRoot().getChildren().stream().map(n -> n.getText()).collect(Collectors.toList());
    }

    @Test
    void treeListShowsTheChosenOrgsRowsByNode() {
        // Root owns P with child C, and a owns Q.
        DynamicObject p = BaseDataOperationTest.saved("bd_materialgroup", "P", root);
        assertTrue(BaseDataOperationTest.op("save", "bd_materialgroup", null, BaseDataOperationTest.child("C", root, p)).isSuccess());
        BaseDataOperationTest.saved("bd_materialgroup", "Q", a);
        ListView list = Host.openList("bd_materialgroup");
        // For root the tree shows P at the top level while the list holds both P and C; clicking P
        // narrows the rows to C.
        assertEquals(Arrays.asList("P"), children(list));
        assertEquals(new HashSet<>(Arrays.asList("P", "C")), numbers(Host.rows(list)));
        Host.clickNode(list, String.valueOf(p.getPkValue()));
        assertEquals(new HashSet<>(Arrays.asList("C")), numbers(Host.rows(list)));

        Host.filterSearch(list, "customfilter", new QFilter("useorg.id", "=", a));
        // Choosing a rebuilds the tree from a's rows.
        assertEquals(Arrays.asList("Q"), children(list));
    }

    @Test
    void listButtonsNeedSelectedRowsAndClearCacheReloads() {
        ListView list = Host.openList("bd_material");
        // Delete with nothing selected prompts, and clear cache reports completion.
        Host.itemClick(list, "tbldel");
        assertEquals("请选择要执行的数据。", list.getLastMessage());
        Host.itemClick(list, "tbl_clearcache");
        assertEquals("清除缓存完成。", list.getLastMessage());
    }

    @Test
    void newFromListOpensTheFormForAnOrgThatMayCreate() {
        ListView list = list(a);
        Host.itemClick(list, "tblnew");
        FormView form = Host.lastChild(list);
        assertEquals("bd_material", form.getEntityId());
        // The list keeps the chosen org in its page cache under useOrg.
        assertEquals(String.valueOf(a), list.getPageCache().get("useOrg"));

        ListView other = list(b);
        // b may not create base data, so new is refused with a message naming b and no form opens.
        Host.itemClick(other, "tblnew");
        assertEquals("组织“乙公司”在基础资料的控制视图上不是管控单元或不在控制视图上，不允许创建基础数据。", other.getLastMessage());
        assertNull(Host.lastChild(other));
    }

    @Test
    void copyFromTheListOpensANewRecordOfTheListsOrg() {
        // R1 is assigned to a, so it appears in a's list and can be copied from there.
        BaseDataServiceHelper.batchAssignWithDetail("bd_material", root, Arrays.asList((Long) r1), Arrays.asList(a));
        ListView list = list(a);
        Host.itemClick(list, "tblcopy");
        assertEquals("请选择要执行的数据。", list.getLastMessage());
        Host.select(list, r1);
        Host.itemClick(list, "tblcopy");
        FormView form = Host.lastChild(list);
        // The copy opens as a new record flagged iscopy, with id and masterid at 0, create and use
        // org set to a, and a's strategy "2".
        assertEquals(OperationStatus.ADDNEW, form.getFormShowParameter().getStatus());
        assertEquals(Boolean.TRUE, form.getFormShowParameter().getCustomParam("iscopy"));
        DynamicObject copy = form.getModel().getDataEntity();
        assertEquals("R1", copy.getString("name"));
        assertEquals(0L, copy.getLong("id"));
        assertEquals(0L, copy.getLong("masterid"));
        assertEquals(a, copy.getLong("createorg"));
        assertEquals(a, copy.getLong("useorg"));
        assertEquals("2", copy.getString("ctrlstrategy"));
        Host.setValue(form, "number", "R1C");
        assertTrue(Host.invoke(form, "save").isSuccess());
        // Saving with a fresh number adds R1C to a's rows beside A1 and R1.
        assertEquals(new HashSet<>(Arrays.asList("A1", "R1", "R1C")), numbers(Host.rows(list(a))));

        ListView other = list(b);
        Host.select(other, r1);
        Host.itemClick(other, "tblcopy");
        assertEquals("组织“乙公司”在基础资料的控制视图上不是管控单元或不在控制视图上，不允许创建基础数据。", other.getLastMessage());
        assertNull(Host.lastChild(other));
    }

    @Test
    void newWithoutPermissionIsCancelled() {
        // Takes one bd_material permission away before new is clicked, so the list cancels it.
        Permissions.withdraw("bd_material", "47156aff000000ac");
        ListView list = list(a);
        Host.itemClick(list, "tblnew");
        assertEquals("没有当前组织下的操作权限，禁止操作。", list.getLastMessage());
        assertNull(Host.lastChild(list));
    }

    @Test
    void editFormOfANewRecordTakesTheListsOrgAndSaves() {
        ListView list = list(a);
        Host.itemClick(list, "tblnew");
        FormView form = Host.lastChild(list);
        // useorg, createorg and org all take the list's org.
        for (String field : new String[] {"useorg", "createorg", "org"}) {
            assertEquals(a, form.getModel().getDataEntity().getLong(field), field);
        }
        assertEquals("2", form.getModel().getValue("ctrlstrategy"));
        // The createorg field's filter, applied to every org, matches root and a but not b.
        QFilter offered = (QFilter) form.getControlState("createorg").get("qfilter");
        assertEquals(new HashSet<>(java.util.Arrays.asList(root, a)),
                Filters.filter(Store.loadAll("bos_org"), offered).stream().map(o -> (Long) o.getPkValue()).collect(Collectors.toSet()));

        // createorg is locked on the form opened from the list. A form opened directly lets
        // createorg be set, and it still derives strategy "2" for a.
        assertFalse(form.isEnable("createorg"));
        FormView direct = Host.open("bd_material");
        Host.setValue(direct, "createorg", a);
        assertEquals("2", direct.getModel().getValue("ctrlstrategy"));
        Host.setValue(form, "number", "A2");
        Host.setValue(form, "name", "A2");
        assertTrue(Host.invoke(form, "save").isSuccess());
        // The saved row keeps a as create org and as org, with strategy "2".
        DynamicObject saved = Store.loadAll("bd_material").stream().filter(o -> "A2".equals(o.getString("number"))).findFirst().get();
        assertEquals(a, saved.getLong("createorg"));
        assertEquals(a, saved.getLong("org"));
        assertEquals("2", saved.getString("ctrlstrategy"));
    }

    @Test
    void savingAnotherOrgsRecordIsRefused() {
        ListView list = list(a);
        Host.select(list, r1);
        // R1 is opened for editing from a's list although root created it; save fails with a
        // message and the stored name stays R1.
        Host.invoke(list, "modify");
        FormView form = Host.lastChild(list);
        Host.setValue(form, "name", "改");
        assertFalse(Host.invoke(form, "save").isSuccess());
        assertEquals("不能修改非本组织创建的数据。", form.getLastMessage());
        assertEquals("R1", Host.load("bd_material", r1).getString("name"));
    }

    /**
     * An import row that uses the number as the name; the create org is given by number, or left
     * out when createOrgNumber is null.
     */
    static Map<String, Object> importRow(String number, String createOrgNumber) {
        Map<String, Object> row = new HashMap<>();
        row.put("number", number);
        row.put("name", number);
        if (createOrgNumber != null) {
            row.put("createorg", new HashMap<>(java.util.Collections.singletonMap("number", createOrgNumber)));
        }
        return row;
    }

    /**
     * Import options that ask for new rows only.
     */
    static Map<String, Object> option() {
        return new HashMap<>(java.util.Collections.singletonMap("importtype", "new"));
    }

    @Test
    void importStoresRowsWithTheirCreateOrg() {
        List<String> results = Host.importData("bd_material", option(), Arrays.asList(importRow("I1", "101"), importRow("I2", "100")));
        // Null results mean no error. Each row's createorg, org and srccreateorg all become the
        // org named by number, and the strategy follows that org.
        assertEquals(Arrays.asList(null, null), results);
        for (String[] expected : new String[][] {{"I1", String.valueOf(a), "2"}, {"I2", String.valueOf(root), "1"}}) {
            DynamicObject o = Store.loadAll("bd_material").stream().filter(x -> expected[0].equals(x.getString("number"))).findFirst().get();
            for (String field : new String[] {"createorg", "org", "srccreateorg"}) {
                assertEquals(Long.parseLong(expected[1]), o.getLong(field), expected[0] + " " + field);
            }
            assertEquals(expected[2], o.getString("ctrlstrategy"), expected[0]);
        }
    }

    @Test
    void importUpdateOfAnAssignedRowByTextIdKeepsItsCreateOrg() {
        // R1 is assigned to a first. The row finds R1 by its id written as text and asks for
        // create org 101 and strategy "1".
        BaseDataServiceHelper.batchAssignWithDetail("bd_material", root, Arrays.asList((Long) r1), Arrays.asList(a));
        Map<String, Object> row = importRow("R1", "101");
        row.put("id", String.valueOf(r1));
        row.put("name", "改");
        row.put("ctrlstrategy", "1");
        assertEquals(Arrays.asList((String) null), Host.importData("bd_material", new HashMap<>(), Arrays.asList(row)));
        DynamicObject stored = Host.load("bd_material", r1);
        assertEquals("改", stored.getString("name"));
        // The name is updated, but the create org stays root.
        assertEquals(root, stored.getLong("createorg"));
    }

    @Test
    void importRowWithNoCreateOrgIsCancelled() {
        List<String> results = Host.importData("bd_material", option(), Arrays.asList(importRow("I1", null), importRow("I2", "101")));
        // The row without a create org gets an error message, while the next row is still saved.
        assertEquals(Arrays.asList("请填写创建组织信息。", null), results);
        assertEquals(new HashSet<>(Arrays.asList("R1", "A1", "I2")), numbers(Store.loadAll("bd_material")));
    }

    @Test
    void importTreeRowUnderDisabledParentIsCancelled() {
        DynamicObject parent = BaseDataOperationTest.saved("bd_materialgroup", "P", root);
        // P is disabled first; a child row naming P as parent is rejected, and only P remains
        // stored.
        assertTrue(BaseDataOperationTest.op("disable", "bd_materialgroup", root, parent).isSuccess());
        Map<String, Object> row = importRow("C", "100");
        row.put("parent", new HashMap<>(java.util.Collections.singletonMap("number", "P")));
        assertEquals(Arrays.asList("上级P：该数据被禁用，请先启用再新增下级明细。"), Host.importData("bd_materialgroup", option(), Arrays.asList(row)));
        assertEquals(1, Store.loadAll("bd_materialgroup").size());
    }
}
