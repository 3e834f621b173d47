/*
 * Drives the control-strategy forms, lists and cards through Host and checks messages, field
 * states, tree nodes and stored rows. setUp creates three orgs, all with the fourth argument true,
 * and signs in at root, but registers no entity, so each test inserts the views, defaults and
 * strategies it needs; card() does this for the card tests, then openCard expands the tree and
 * selects bd_material. It reuses BaseDataOperationTest.view and op for stored views and
 * operations, and AssignJobsTest.pick to choose orgs.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Store;
import standin.Types;

/**
 * Needed for casting control state entries to List<ComboItem>.
 */
@SuppressWarnings("unchecked")
class BdCtrlStrategyTest {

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
    }

    @Test
    void formsWithEmptyHandlersOpen() {
        // Each listed form, and the bd_material list, must open with at least one plugin attached.
        for (String form : new String[] {"bd_bdctrlstrtgy", "bd_bdctrlstrtgy_card", "bd_bdctrlstrtgy_dynmc", "bd_bddefctrlstrtgy",
            "bd_bdctrlstrtgy_createorg"}) {
            assertFalse(Host.open(form).getPlugins().isEmpty(), form);
        }
        assertFalse(Host.openList("bd_material").getPlugins().isEmpty());
    }

    @Test
    void retryOfSyncRecords() {
        // Two records with syncstatus "2" and one with "1".
        Object f1 = Host.insert("ctsy_ctrlstrategy_sync", "syncstatus", "2").getPkValue();
        Object f2 = Host.insert("ctsy_ctrlstrategy_sync", "syncstatus", "2").getPkValue();
        Object ok = Host.insert("ctsy_ctrlstrategy_sync", "syncstatus", "1").getPkValue();
        ListView list = Host.openList("ctsy_ctrlstrategy_sync");
        Host.select(list, f1, f2);
        Host.itemClick(list, "retry");
        assertEquals("触发成功。", list.getLastMessage());
        // Retrying the two "2" records writes one retry row each.
        assertEquals(2, Store.query("select frecordid from t_ctsy_retry").size());

        Host.select(list, ok);
        Host.itemClick(list, "retry");
        assertEquals("同步成功的记录不允许再重试。", list.getLastMessage());
        // The "1" record is refused with a message and no retry row is added, so the count stays
        // 2.
        assertEquals(2, Store.query("select frecordid from t_ctsy_retry").size());
    }

    @Test
    void fieldsShownByTheOrgsStrategy() {
        Host.insert("bd_basedataview", "basedata", "bd_material", "ctrlview", 16L);
        // The strategy for a is written straight to Store, not through the save operation.
        DynamicObject s = new DynamicObject(Types.of("bd_bdctrlstrtgy"));
        s.set("basedataview", BaseDataOperationTest.view("bd_material"));
        DynamicObject org = s.getDynamicObjectCollection("entryentity").addNew();
        org.set("createorg", a);
        org.set("ctrlstrategy", "2");
        // name may be shared but not updated; masterid may be neither.
        rule(org, "name", true, false);
        rule(org, "masterid", false, false);
        Store.save(s);
        Object id = Host.insert("bd_material", "number", "M1", "name", "钢板", "createorg", a).getPkValue();

        // The form is opened twice, and each view must carry exactly one show-control plugin.
        for (int i = 0; i < 2; i++) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId("bd_material");
            p.setPkId(id);
            p.setStatus(OperationStatus.EDIT);
            FormView view = Host.open(p);
            // With these rules name shows read-only, masterid is hidden, and number, which has no
            // rule, stays visible.
            assertFalse(view.isEnable("name"));
            assertTrue(view.isVisible("name"));
            assertFalse(view.isVisible("masterid"));
            assertTrue(view.isVisible("number"));
            assertEquals(1, view.getPlugins().stream().filter(BdCtrlStrategyShowControlPlugin.class::isInstance).count());
        }
        // Signed in at a, a new row from the list has number and name editable and saves.
        Host.signIn(1L, a);
        ListView list = Host.openList("bd_material");
        Host.itemClick(list, "tblnew");
        FormView form = Host.lastChild(list);
        assertTrue(form.isEnable("number"));
        assertTrue(form.isEnable("name"));
        Host.setValue(form, "number", "M2");
        Host.setValue(form, "name", "钢管");
        assertTrue(Host.invoke(form, "save").isSuccess());
    }

    @Test
    void registerBaseDataForControl() {
        FormView card = Host.open("bd_bdctrstratege_formcard");
        Host.itemClick(card, "bt_addnew");
        FormView view = Host.lastChild(card);
        // Opening the ctrlview F7 before a base data is chosen gives this message.
        Host.f7(view, "ctrlview");
        assertEquals("请先选择基础资料", view.getLastMessage());

        // Choosing bd_material fills appsystem_id "bd" and datatype "2" and offers the strategies
        // "5", "2" and "7".
        Host.setValue(view, "basedataid", "bd_material");
        assertEquals("bd", view.getModel().getDataEntity().getString("appsystem_id"));
        assertEquals("2", String.valueOf(view.getModel().getValue("datatype")));
        List<ComboItem> choices = (List<ComboItem>) view.getControlState("defaultctrlstrategy").get("comboItems");
        assertEquals(Arrays.asList("5", "2", "7"), choices.stream().map(ComboItem::getValue).collect(Collectors.toList()));
        // Once bd_materialgroup exists as an entity object, choosing it offers only "5" and "7".
        Host.insert("bos_entityobject", "id", "bd_materialgroup", "number", "bd_materialgroup", "name", "物料分组");
        Host.setValue(view, "basedataid", "bd_materialgroup");
        choices = (List<ComboItem>) view.getControlState("defaultctrlstrategy").get("comboItems");
        assertEquals(Arrays.asList("5", "7"), choices.stream().map(ComboItem::getValue).collect(Collectors.toList()));
        Host.setValue(view, "basedataid", "bd_material");
        Host.setValue(view, "ctrlview", 16L);
        Host.setValue(view, "defaultctrlstrategy", "5");
        Host.click(view, "btnsave");
        assertEquals("5", Store.query("select fctrlstrategy from T_BD_DefaultCtrlStrategy where fbasedataid = 'bd_material'").get(0).get("fctrlstrategy"));

        // A material with a blank strategy makes the next save ask a question; answering Yes fills
        // it with the default "5" and shows the repair message.
        Object m1 = Host.insert("bd_material", "number", "M1", "name", "钢板", "createorg", root, "ctrlstrategy", " ").getPkValue();
        Host.click(view, "btnsave");
        Host.answer(view, MessageBoxResult.Yes);
        assertEquals("修复成功", view.getLastMessage());
        assertEquals("5", Host.load("bd_material", m1).getString("ctrlstrategy"));
        Host.close(view);
        // The app node "bd" hangs under node "1" and lists bd_material first.
        TreeNode app = ((TreeView) card.getControl("treeview")).getNodes().get("bd");
        assertEquals("1", app.getParentid());
        assertEquals("bd_material", app.getChildren().get(0).getId());

        ListView f7 = (ListView) Host.f7(Host.open("bd_bddefctrlstrtgy"), "basedataid");
        // The base-data F7 offers only bd_materialgroup; bd_material, which now has a stored
        // default, is not listed.
        assertEquals(Arrays.asList("bd_materialgroup"), Host.rows(f7).stream().map(o -> o.getPkValue()).collect(Collectors.toList()));
    }

    @Test
    void saveTwoDefaultStrategiesAtOnce() {
        DynamicObject[] rows = new DynamicObject[2];
        String[] entities = {"bd_material", "bd_materialgroup"};
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new DynamicObject(Types.of("bd_bddefctrlstrtgy"));
            rows[i].set("basedataid", entities[i]);
            rows[i].set("ctrlview", 16L);
            rows[i].set("defaultctrlstrategy", "5");
        }
        // Two defaults saved in one operation; the group's use-register and exception tables stay
        // empty.
        assertTrue(BaseDataOperationTest.op("save", "bd_bddefctrlstrtgy", null, rows).isSuccess());
        assertEquals(0, Store.query("select fdataid from t_bd_materialgroupUseReg").size());
        assertEquals(0, Store.query("select fdataid from t_bd_materialgroupExc").size());
    }

    @Test
    void configureFieldsRulesMayCover() {
        FormView cfg = Host.open("bd_ctrlstgyfieldcfg");
        // Picking a field before choosing base data gives a message.
        Host.click(cfg, "number");
        assertEquals("请先选择基础数据。", cfg.getLastMessage());

        Host.setValue(cfg, "basedata", "bd_material");
        Host.click(cfg, "number");
        FormView picker = Host.lastChild(cfg);
        // OK with no tree node chosen is refused; after clicking createorg, OK writes it to both
        // number and name.
        Host.click(picker, "btnok");
        assertEquals("请选择一个字段。", picker.getLastMessage());
        Host.clickTreeNode(picker, "bd_fieldtree", "createorg");
        Host.click(picker, "btnok");
        assertEquals("createorg", cfg.getModel().getValue("number"));
        assertEquals("createorg", cfg.getModel().getValue("name"));
    }

    /** The card with bd_material registered (default strategy 5) and the root's strategy stored, its entity clicked. */
    FormView card() {
        // Stores view schema 16, bd_material's default "5", its view, a name field config and
        // root's strategy with cu root, all straight to Store.
        Host.insert("bos_org_viewschema", "id", 16L, "number", "16", "name", "基础资料视图", "treetype", "16");
        Host.insert("bd_bddefctrlstrtgy", "basedataid", "bd_material", "appsystem", "bd", "ctrlview", 16L, "defaultctrlstrategy", "5",
            "datatype", "2");
        Host.insert("bd_basedataview", "basedata", "bd_material", "ctrlview", 16L);
        Host.insert("bd_ctrlstgyfieldcfg", "basedata", "bd_material", "number", "name", "name", "名称", "isallowshare", true,
            "isallowupdate", true);
        DynamicObject s = new DynamicObject(Types.of("bd_bdctrlstrtgy"));
        s.set("basedataview", BaseDataOperationTest.view("bd_material"));
        s.set("cu", root);
        DynamicObject org = s.getDynamicObjectCollection("entryentity").addNew();
        org.set("createorg", root);
        org.set("ctrlstrategy", "5");
        Store.save(s);
        return openCard();
    }

    static FormView openCard() {
        FormView card = Host.open("bd_bdctrstratege_formcard");
        // Expands node "1" under "-1" before clicking bd_material, so the card loads that entity's
        // strategies.
        Host.expandNode(card, "treeview", "-1", "1");
        Host.clickTreeNode(card, "treeview", "bd_material");
        return card;
    }

    @Test
    void closingTheCardFreesItsLock() {
        // Closing the card releases its lock, so a reopened card can still save.
        Host.close(card());
        FormView card = openCard();
        assertTrue(card.isEnable("bu_save"));
        Host.itemClick(card, "bu_save");
        assertEquals("保存成功。", card.getLastMessage());
    }

    @Test
    void setControlStrategiesOnTheCard() {
        FormView card = card();
        TreeNode app = ((TreeView) card.getControl("treeview")).getNodes().get("bd");
        assertEquals("1", app.getParentid());
        assertEquals("bd_material", app.getChildren().get(0).getId());
        // The default comes from the stored "5", and the single entry row is root's.
        assertEquals("5", card.getModel().getValue("defaultstratege"));
        assertEquals(1, card.getModel().getEntryRowCount("entryentity"));

        Host.itemClick(card, "advconbaritemnew");
        // Picking root, a and b gives three rows, not four, since root already has one; the new
        // row at index 2 gets the default "5".
        AssignJobsTest.pick(card, root, a, b);
        assertEquals(3, card.getModel().getEntryRowCount("entryentity"));
        assertEquals("5", card.getModel().getValue("controlstratege", 2));

        Host.setValue(card, "controlstratege", "2", 1);
        Host.itemClick(card, "bu_save");
        assertEquals("保存成功。", card.getLastMessage());
        // Each org's strategy is saved under its own cu, so rows for root, a and b read back as
        // "5", "2", "5".
        assertEquals(Arrays.asList("5", "2", "5"), strategies(root, a, b));

        // Row delete with no selected row only shows a message.
        Host.itemClick(card, "advconbaritemdel");
        assertEquals("请选中待删除行。", card.getLastMessage());

        // A stored material for bd_material blocks deleting its strategy configuration.
        Host.insert("bd_material", "number", "M1", "name", "钢板", "createorg", root);
        Host.itemClick(card, "bt_delete");
        assertEquals("存在明细的业务资料数据，不可以删除管控策略配置。", card.getLastMessage());
    }

    @Test
    void editOneOrgRowsFieldRules() {
        FormView card = card();
        // The fieldrule link on row 0 opens the rules form, whose first row comes from the name
        // field config.
        Host.hyperLinkClick(card, "entryentity", "fieldrule", 0);
        FormView rules = Host.lastChild(card);
        assertEquals("name", rules.getModel().getValue("fieldname", 0));
        // Clearing isallowshare also sets isallowmodify false and disables it.
        Host.setValue(rules, "isallowshare", false, 0);
        assertEquals(false, rules.getModel().getValue("isallowmodify", 0));
        assertFalse(rules.isEnable("isallowmodify", 0));
        Host.click(rules, "btnok");

        Host.itemClick(card, "bu_save");
        List<Map<String, Object>> stored = Store.query("select d.fisallowshare, d.fisallowupdate from T_BD_CtrlStgyFieldDtl d"
            + " join T_BD_CtrlStrategyDetail e on e.fentryid = d.fentryid where e.fcreateorgid = ? and d.ffieldnumber = 'name'", root);
        // After saving the card, both flags for name on root's row are stored as "0".
        assertEquals("0", stored.get(0).get("fisallowshare"));
        assertEquals("0", stored.get(0).get("fisallowupdate"));
    }

    @Test
    void reopenFieldRulesLeftWithoutRows() {
        FormView card = card();
        // With the only field config deleted, confirming the rules form and reopening it leaves no
        // rule rows.
        Store.delete("bd_ctrlstgyfieldcfg", Store.loadAll("bd_ctrlstgyfieldcfg").get(0).getPkValue());
        Host.hyperLinkClick(card, "entryentity", "fieldrule", 0);
        Host.click(Host.lastChild(card), "btnok");
        Host.hyperLinkClick(card, "entryentity", "fieldrule", 0);
        assertEquals(0, Host.lastChild(card).getModel().getEntryRowCount("entryentity"));
    }

    List<String> strategies(long... orgs) {
        List<String> out = new java.util.ArrayList<>();
        for (long org : orgs) {
            // Returns one strategy per org, from the strategy whose cu is that org and whose entry
            // row has the same create org; get(0) throws when an org has none.
            out.add((String) Store.query("select e.fctrlstrategy from t_bd_ctrlstrategy s join T_BD_CtrlStrategyDetail e on e.fid = s.fid"
                + " where s.fcuid = ? and e.fcreateorgid = ?", org, org).get(0).get("fctrlstrategy"));
        }
        return out;
    }

    static void rule(DynamicObject org, String field, boolean share, boolean update) {
        // Appends one field rule row to the given entry row.
        DynamicObject r = org.getDynamicObjectCollection("subentry_fieldstrtgy").addNew();
        r.set("fieldnumber", field);
        r.set("isallowshare", share);
        r.set("isallowupdate", update);
    }
}
