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
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Store;

/** Auto-assign plans of bd_material, kept and listed, on a root control unit with two children. */
class AutoAssignJobsTest {

    long root;
    long a;
    long b;

    @BeforeEach
    void setUp() {
        Host.reset();
        root = (Long) Host.org("100", "总公司", null, true, "16").getPkValue();
        a = (Long) Host.org("101", "甲公司", root, true, "16").getPkValue();
        b = (Long) Host.org("102", "乙公司", root, true, "16").getPkValue();
        Host.signIn(1L, root);
        Host.insert("bos_entityobject", "id", "bd_material", "number", "bd_material", "name", "bd_material");
        Host.insert("bd_basedataview", "basedata", "bd_material", "ctrlview", 16L);
    }

    static ListView planList() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("bd_autoassign");
        p.setCustomParam("entityNumber", "bd_material");
        return (ListView) Host.open(p);
    }

    /** A new plan from the plan list, with a row per assign org, each to use org a. */
    static FormView newPlan(ListView list, long... assignOrgs) {
        Host.itemClick(list, "tblnew");
        FormView v = Host.lastChild(list);
        for (int i = 0; i < assignOrgs.length; i++) {
            v.getModel().createNewEntryRow("plandetail");
            Host.setValue(v, "assignOrgId", assignOrgs[i], i);
        }
        return v;
    }

    long storedPlan(String number, String enable, long assignOrg) {
        DynamicObject plan = Host.insert("bd_autoassign", "number", number, "entityId", "bd_material", "enable", enable);
        plan.getDynamicObjectCollection("plandetail").addNew().set("assignOrgId", assignOrg);
        Store.save(plan);
        return (Long) plan.getPkValue();
    }

    @Test
    void keepPlan() {
        ListView list = planList();
        FormView v = newPlan(list, root, a);
        assertEquals("Auto-000001", v.getModel().getValue("number"));
        Host.setValue(v, "useorg", Collections.singletonList(a), 0);
        Host.setValue(v, "useorg", Collections.singletonList(b), 1);
        Host.itemClick(v, "bar_save");
        assertTrue(v.getConfirmMessage().contains("是否自动生成"));
        Host.answer(v, MessageBoxResult.Yes);
        assertEquals(2, Store.loadAll("evt_event").size());
        assertEquals(2, Store.loadAll("evt_subscription").size());
        List<DynamicObject> plans = Store.loadAll("bd_autoassign");
        assertEquals(1, plans.size(), v.getMessages().toString());
        DynamicObjectCollection rows = plans.get(0).getDynamicObjectCollection("plandetail");
        assertEquals(Arrays.asList(root, a), rows.stream().map(r -> r.getLong("assignOrgId_id")).collect(Collectors.toList()));
        assertEquals(b, rows.get(1).getDynamicObjectCollection("useorg").get(0).getLong("fbasedataid_id"));
        assertEquals("Auto-000002", newPlan(list).getModel().getValue("number"));
    }

    @Test
    void planRefusals() {
        FormView v = newPlan(planList(), new long[20]);
        Host.itemClick(v, "addrow");
        assertEquals("最多只能添加20行数据。", v.getLastMessage());

        FormView enabled = Host.open(AssignJobsTest.form("bd_autoassign", "entityNumber", "bd_material"));
        enabled.getModel().setValue("enable", "1");
        Host.itemClick(enabled, "bar_save");
        assertEquals("请先禁用再修改。", enabled.getLastMessage());

        FormView c = newPlan(planList(), root);
        Host.setValue(c, "useorg", Collections.singletonList(a), 0);
        Host.setValue(c, "ctrlstrategy", "1");
        Host.answer(c, MessageBoxResult.Yes);
        Object useOrgs = c.getModel().getEntryEntity("plandetail").get(0).get("useorg");
        assertTrue(useOrgs == null || ((List<?>) useOrgs).isEmpty());
    }
}
