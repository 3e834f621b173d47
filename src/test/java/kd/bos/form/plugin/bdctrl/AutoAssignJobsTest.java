/*
 * Drives the bd_material auto-assign plan screens as a user would, then checks what Store holds
 * and which messages the views show. setUp must run before each test: Host.reset empties the
 * store, and the three orgs are stored fresh, so their ids differ from run to run. Plans come
 * either from the plan list's new form (newPlan) or straight from the store (storedPlan), and
 * planForm reopens a stored plan by its id. Forms, pickers and saved materials come from helpers
 * of AssignJobsTest and BaseDataOperationTest.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.JobForm;
import standin.Host;
import standin.Store;

/** Auto-assign plans of bd_material, kept and listed, on a root control unit with two children. */
class AutoAssignJobsTest {

    /**
     * Primary keys of the orgs setUp stores: a and b hang under root in view 16, and all three are
     * stored as control units.
     */
    long root;
    long a;
    long b;

    @BeforeEach
    void setUp() {
        // Host.reset signs user 1 in at org 0, so the signIn below is what makes root the current
        // org of every later request.
        Host.reset();
        // Root is stored first and with no parent, so Host.org records it as the root org. The
        // children come after it so their long numbers can extend root's structure row.
        root = (Long) Host.org("100", "总公司", null, true, "16").getPkValue();
        a = (Long) Host.org("101", "甲公司", root, true, "16").getPkValue();
        b = (Long) Host.org("102", "乙公司", root, true, "16").getPkValue();
        Host.signIn(1L, root);
        BaseDataOperationTest.control("2");
    }

    /**
     * Opens the plan list for bd_material only: runAndListPlans expects a plan of bd_materialgroup
     * with the same number to stay off this list.
     */
    static ListView planList() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("bd_autoassign");
        p.setCustomParam("entityNumber", "bd_material");
        return (ListView) Host.open(p);
    }

    /** A new plan from the plan list, with a row per assign org, each to use org a. */
    static FormView newPlan(ListView list, long... assignOrgs) {
        // tblnew opens the new-plan form as a child of the list, and lastChild returns that newest
        // child.
        Host.itemClick(list, "tblnew");
        FormView v = Host.lastChild(list);
        // Each addrow appends a row, so row i gets assignOrgs[i]. With no orgs, as in keepPlan's
        // last line, only the empty form opens. planRefusals passes twenty zero ids just to fill
        // twenty rows.
        for (int i = 0; i < assignOrgs.length; i++) {
            Host.itemClick(v, "addrow");
            Host.setValue(v, "assignOrgId", assignOrgs[i], i);
        }
        return v;
    }

    static FormView planForm(long plan) {
        // The pk makes Host.show load the stored plan and fire afterLoadData, instead of creating
        // new data.
        kd.bos.form.FormShowParameter open = AssignJobsTest.form("bd_autoassign", "entityNumber", "bd_material");
        open.setPkId(plan);
        return Host.open(open);
    }

    /**
     * Writes a plan straight to the store, skipping the form and its checks: one plandetail row
     * assigning from assignOrg. Returns the new plan's pk.
     */
    long storedPlan(String number, long assignOrg) {
        DynamicObject plan = Host.insert("bd_autoassign", "number", number, "entityId", "bd_material");
        // The detail row is added to the plan's collection before Store.save, so it is saved
        // together with the plan.
        plan.getDynamicObjectCollection("plandetail").addNew().set("assignOrgId", assignOrg);
        Store.save(plan);
        return (Long) plan.getPkValue();
    }

    @Test
    void keepPlan() {
        ListView list = planList();
        FormView v = newPlan(list, root, a);
        // The first new plan is numbered Auto-000001. The last line of this test expects
        // Auto-000002 once one plan is saved.
        assertEquals("Auto-000001", v.getModel().getValue("number"));
        Host.setValue(v, "useorg", Collections.singletonList(a), 0);
        Host.setValue(v, "useorg", Collections.singletonList(b), 1);
        Host.itemClick(v, "bar_save");
        // Save first asks a confirm. Only the Yes answer completes it, and that produces two
        // evt_event and two evt_subscription rows.
        assertTrue(v.getConfirmMessage().contains("是否自动生成"));
        Host.answer(v, MessageBoxResult.Yes);
        assertEquals(2, Store.loadAll("evt_event").size());
        assertEquals(2, Store.loadAll("evt_subscription").size());
        List<DynamicObject> plans = Store.loadAll("bd_autoassign");
        // The view's messages are the failure text, so a refused save shows its reason.
        assertEquals(1, plans.size(), v.getMessages().toString());
        DynamicObjectCollection rows = plans.get(0).getDynamicObjectCollection("plandetail");
        // The detail rows keep the order they were entered in: root, then a. Row 1's use org b is
        // read below through fbasedataid_id.
        assertEquals(Arrays.asList(root, a), rows.stream().map(r -> r.getLong("assignOrgId_id")).collect(Collectors.toList()));
        assertEquals(b, rows.get(1).getDynamicObjectCollection("useorg").get(0).getLong("fbasedataid_id"));
        assertEquals("Auto-000002", newPlan(list).getModel().getValue("number"));
    }

    @Test
    void planRefusals() {
        // Twenty rows fill the entry, so the twenty-first addrow is refused with the row-limit
        // message.
        FormView v = newPlan(planList(), new long[20]);
        Host.itemClick(v, "addrow");
        assertEquals("最多只能添加20行数据。", v.getLastMessage());

        FormView c = newPlan(planList(), root);
        Host.setValue(c, "useorg", Collections.singletonList(a), 0);
        // After a use org is set on row 0, changing ctrlstrategy to "1" and answering Yes leaves
        // that row's useorg null or empty.
        Host.setValue(c, "ctrlstrategy", "1");
        Host.answer(c, MessageBoxResult.Yes);
        Object useOrgs = c.getModel().getEntryEntity("plandetail").get(0).get("useorg");
        assertTrue(useOrgs == null || ((List<?>) useOrgs).isEmpty());
    }

    @Test
    void runAndListPlans() {
        // Two plans for bd_material assign from a and from b. The third row has a duplicate
        // number, but its entity is bd_materialgroup, so the list must not show it.
        long p1 = storedPlan("Auto-000001", a);
        storedPlan("Auto-000002", b);
        Host.insert("bd_autoassign", "number", "Auto-000001", "entityId", "bd_materialgroup");
        ListView list = planList();
        assertEquals(Arrays.asList("Auto-000001", "Auto-000002"), AssignJobsTest.numbers(Host.rows(list)));
        // Filtering on org b leaves only the plan whose detail assigns from b.
        Host.filterSearch(list, "customfilter", new QFilter("org.id", "in", Collections.singletonList(b)));
        assertEquals(Collections.singletonList("Auto-000002"), AssignJobsTest.numbers(Host.rows(list)));
        // A nested filter: Host.filterSearch sends each part to the panel separately. The number
        // condition matches both plans, so the org part alone decides the result.
        Host.filterSearch(list, "customfilter", new QFilter("org.id", "in", Collections.singletonList(b))
                .and(new QFilter("number", "in", Arrays.asList("Auto-000001", "Auto-000002"))));
        assertEquals(Collections.singletonList("Auto-000002"), AssignJobsTest.numbers(Host.rows(list)));

        FormView f = planForm(p1);
        // Enabling stores enable "1". From then on the form allows bar_assign, locks addrow, and
        // refuses save until the plan is disabled again.
        Host.invoke(f, "enable");
        assertEquals("1", Store.loadById("bd_autoassign", p1).getString("enable"));
        assertTrue(f.isEnable("bar_assign") && !f.isEnable("addrow"));
        Host.itemClick(f, "bar_save");
        assertEquals("请先禁用再修改。", f.getLastMessage());

        list = planList();
        // Run with no row ticked is refused. After p1 is ticked, it dispatches a job whose params
        // carry the entity and an array holding p1's id.
        Host.itemClick(list, "tbl_assign");
        assertEquals("请选择要执行的数据。", list.getLastMessage());
        Host.select(list, p1);
        Host.itemClick(list, "tbl_assign");
        JobInfo job = JobForm.dispatched().get(JobForm.dispatched().size() - 1);
        assertEquals("kd.bos.bd.task.AutoAssignJobTask", job.getTaskClassname());
        assertEquals("bd_material", job.getParams().get("entityId"));
        assertEquals(Collections.singletonList(p1), Arrays.asList((Object[]) job.getParams().get("autoAssignPlanId")));
        // Closing the child form that the run opened makes the list show the completion message.
        Host.close(Host.lastChild(list));
        assertEquals("执行完成。", list.getLastMessage());
        // Once disabled (enable "0"), the plan can no longer be run from the list.
        Host.invoke(list, "disable");
        assertEquals("0", Store.loadById("bd_autoassign", p1).getString("enable"));
        Host.itemClick(list, "tbl_assign");
        assertEquals("请先启用再执行立即分配。", list.getLastMessage());

        // p1 is still ticked from before, and tbl_viewresult opens a child list of
        // bd_autoassign_result.
        Host.itemClick(list, "tbl_viewresult");
        FormView results = Host.lastChild(list);
        assertEquals("bd_autoassign_result", ((ListShowParameter) results.getFormShowParameter()).getBillFormId());
    }

    @Test
    void viewResults() {
        long plan = storedPlan("Auto-000001", a);
        // The id of the plan's only detail row: result rows and log rows point at the plan through
        // it.
        long detail = Store.loadById("bd_autoassign", plan).getDynamicObjectCollection("plandetail").get(0).getLong("id");
        Host.insert("bd_autoassign_result", "planDetailId", detail, "entityId", "bd_material", "assignresult", "ok");
        Host.insert("bd_autoassign_result", "planDetailId", detail, "entityId", "bd_material", "assignresult", "ok2");
        // This result belongs to another detail id and must not appear among the plan's results.
        Host.insert("bd_autoassign_result", "planDetailId", 999L, "entityId", "bd_material", "assignresult", "other");
        // Two log rows for the same detail, at 1000 ms and 2000 ms. viewdetail on a result is
        // expected to open the later one, newest.
        Host.insert("bd_log", "number", "old", "operatsourceid", detail, "operattime", new java.util.Date(1000L));
        DynamicObject newest = Host.insert("bd_log", "number", "new", "operatsourceid", detail, "operattime", new java.util.Date(2000L));
        ListView list = planList();
        Host.select(list, plan);
        Host.itemClick(list, "tbl_viewresult");
        ListView results = (ListView) Host.lastChild(list);
        List<DynamicObject> rows = Host.rows(results);
        assertEquals(Arrays.asList("ok", "ok2"), results(rows));
        Host.select(results, rows.get(0).getPkValue());
        Host.invoke(results, "viewdetail");
        assertEquals(newest.getPkValue(), Host.lastChild(results).getFormShowParameter().getPkId());

        // The plan form's own bar_viewresult shows the same two results as the list.
        FormView f = planForm(plan);
        Host.itemClick(f, "bar_viewresult");
        assertEquals(Arrays.asList("ok", "ok2"), results(Host.rows((ListView) Host.lastChild(f))));
    }

    /**
     * Sorted, so the comparisons do not depend on the order the list returns rows in.
     */
    static List<String> results(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("assignresult")).sorted().collect(Collectors.toList());
    }

    @Test
    void filterConditionSchemes() {
        // Two schemes of bd_material and one of bd_materialgroup. The selector lists only the
        // first two.
        DynamicObject used = Host.insert("bd_filtercondition", "name", "甲方案", "entityId", "bd_material");
        DynamicObject unused = Host.insert("bd_filtercondition", "name", "丙方案", "entityId", "bd_material");
        Host.insert("bd_filtercondition", "name", "组方案", "entityId", "bd_materialgroup");
        // Three audited materials. Only CL-1 and CL-2 match the "CL%" condition saved below, so
        // the preview expects exactly those two.
        for (String number : new String[] {"CL-1", "CL-2", "XX-9"}) {
            DynamicObject m = BaseDataOperationTest.saved("bd_material", number, root);
            BaseDataOperationTest.op("submit", "bd_material", null, m);
            BaseDataOperationTest.op("audit", "bd_material", null, m);
        }
        // The stored plan's detail references the scheme used, so its delete is refused further
        // down. unused has no reference and can be deleted.
        long plan = storedPlan("Auto-000001", a);
        DynamicObject stored = Store.loadById("bd_autoassign", plan);
        stored.getDynamicObjectCollection("plandetail").get(0).set("filterCondition", used.getPkValue());
        Store.save(stored);
        FormView v = newPlan(planList(), root);
        // The filterselect link of row 0 opens the scheme form as a child of the plan form.
        Host.hyperLinkClick(v, "plandetail", "filterselect", 0);
        FormView f = Host.lastChild(v);
        assertEquals(Arrays.asList("丙方案", "甲方案"), schemeNames(f));

        Host.itemClick(f, "btn_addnew");
        // Clicking node "0" before setting the condition and name. The first save, without a name,
        // is refused; the second succeeds and the new scheme joins the tree.
        Host.clickTreeNode(f, "treeView", "0");
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(new SimpleFilterRow("number", "like", "CL%"));
        ((FilterGrid) f.getControl("filterGrid")).SetValue(condition);
        Host.itemClick(f, "btn_save");
        assertEquals("请填写“过滤方案名称”。", f.getLastMessage());
        Host.setValue(f, "name", "乙方案");
        Host.itemClick(f, "btn_save");
        assertEquals("保存成功。", f.getLastMessage());
        assertEquals(Arrays.asList("丙方案", "乙方案", "甲方案"), schemeNames(f));

        Host.clickTreeNode(f, "treeView", used.getPkValue().toString());
        Host.itemClick(f, "btn_delete");
        assertEquals("过滤方案已经被引用，不能删除。", f.getLastMessage());
        Host.clickTreeNode(f, "treeView", unused.getPkValue().toString());
        Host.itemClick(f, "btn_delete");
        // Delete only goes through after the confirm is answered Yes, and then the stored row is
        // gone.
        Host.answer(f, MessageBoxResult.Yes);
        assertEquals(null, Store.loadById("bd_filtercondition", unused.getPkValue()));

        // The new scheme's pk, found by name, since the save did not return it.
        Object saved = Store.loadAll("bd_filtercondition").stream().filter(o -> "乙方案".equals(o.getString("name"))).findFirst().get().getPkValue();
        Host.clickTreeNode(f, "treeView", saved.toString());
        // btn_return writes the focused scheme into row 0 of the plan: its pk as filterCondition
        // and its name as filterselect.
        Host.itemClick(f, "btn_return");
        assertEquals(saved, v.getModel().getEntryEntity("plandetail").get(0).get("filterCondition"));
        assertEquals("乙方案", v.getModel().getEntryEntity("plandetail").get(0).get("filterselect"));

        // Preview opens a list without btnok that shows only the materials passing the scheme.
        Host.hyperLinkClick(v, "plandetail", "preview", 0);
        assertTrue(!Host.lastChild(v).isVisible("btnok"));
        assertEquals(Arrays.asList("CL-1", "CL-2"), AssignJobsTest.numbers(Host.rows((ListView) Host.lastChild(v))));
    }

    @Test
    void searchFilterConditionSchemesOfTheEntity() {
        Host.insert("bd_filtercondition", "name", "甲方案", "entityId", "bd_material");
        Host.insert("bd_filtercondition", "name", "组方案", "entityId", "bd_materialgroup");
        FormView v = newPlan(planList(), root);
        Host.hyperLinkClick(v, "plandetail", "filterselect", 0);
        FormView f = Host.lastChild(v);
        // "组" only matches the bd_materialgroup scheme, which is not this entity's, so the search
        // reports that no scheme exists. "甲" loads that scheme's name into the form.
        Host.search(f, "searchAp", "组");
        assertEquals("方案不存在。", f.getLastMessage());
        Host.search(f, "searchAp", "甲");
        assertEquals("甲方案", String.valueOf(f.getModel().getValue("name")));
    }

    /**
     * The texts of node "-1"'s children, in the tree's order. The assertions give the order
     * expected.
     */
    static List<String> schemeNames(FormView f) {
        TreeView tree = f.getControl("treeView");
        return tree.getNodes().get("-1").getChildren().stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    @Test
    void orgFilterSchemes() {
        // The org filter scheme form for bd_material with root as assign org, ctrlStrtgy "2" and
        // orgfilterscheme "-1".
        FormView s = Host.open(AssignJobsTest.form("bd_org_filterscheme", "entityNumber", "bd_material", "ctrlStrtgy", "2",
                "assignOrgId", root, "orgfilterscheme", "-1"));
        // Save is refused while the scheme has neither orgs nor a filter condition.
        Host.itemClick(s, "bar_save");
        assertEquals("请选择组织或添加过滤条件。", s.getLastMessage());
        Host.itemClick(s, "orgselect");
        AssignJobsTest.pick(s, a, b);
        Host.setValue(s, "name", "两家公司");
        Host.itemClick(s, "bar_save");
        List<DynamicObject> schemes = Store.loadAll("bd_org_filterscheme");
        assertEquals(1, schemes.size(), s.getMessages().toString());
        // The saved scheme keeps the picked orgs in entry rows, a then b.
        assertEquals(Arrays.asList(a, b), schemes.get(0).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getLong("selectedorg_id")).collect(Collectors.toList()));

        // Once a plan's detail references the scheme, bar_delete is refused and the scheme stays
        // stored.
        long plan = storedPlan("Auto-000001", a);
        DynamicObject stored = Store.loadById("bd_autoassign", plan);
        stored.getDynamicObjectCollection("plandetail").get(0).set("orgfilterscheme", schemes.get(0).getPkValue());
        Store.save(stored);
        Host.itemClick(s, "bar_delete");
        assertEquals("当前方案已被引用，不能删除。", s.getLastMessage());
        assertEquals(1, Store.loadAll("bd_org_filterscheme").size());
    }

    @Test
    void orgFilterSchemeSelectorAndNewScheme() {
        FormView s = Host.open(AssignJobsTest.form("bd_org_filterscheme", "entityNumber", "bd_material", "ctrlStrtgy", "2",
                "assignOrgId", root, "orgfilterscheme", "-1"));
        Host.itemClick(s, "orgselect");
        AssignJobsTest.pick(s, a);
        // Opening the org picker again offers root and b, leaving out a, which is already picked.
        Host.itemClick(s, "orgselect");
        assertEquals(Arrays.asList(root, b), Host.rows((ListView) Host.lastChild(s)).stream().map(o -> o.getPkValue())
                .collect(Collectors.toList()));

        // A scheme with a number condition is saved. btn_addnew must then start with an empty
        // filter grid.
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(new SimpleFilterRow("number", "like", "10%"));
        ((FilterGrid) s.getControl("filtergrid")).SetValue(condition);
        Host.setValue(s, "name", "甲公司方案");
        Host.itemClick(s, "bar_save");
        Host.itemClick(s, "btn_addnew");
        assertTrue(((FilterGrid) s.getControl("filtergrid")).getFilterGridState().getFilterCondition().getFilterRow().isEmpty());
    }
}
