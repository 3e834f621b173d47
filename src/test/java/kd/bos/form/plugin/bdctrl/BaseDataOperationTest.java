/*
 * Runs the base-data control operations against a flat entity, bd_material, and a tree entity,
 * bd_materialgroup, and checks what each operation stores or refuses. setUp clears Host, creates
 * the root org and two children (b with the fourth argument false), signs in at root, and
 * registers both entities on view 16 with a default strategy and a strategy for root. The static
 * helpers build rows, run an operation with an optional createOrg variable and reload rows from
 * Store, so assertions see stored state rather than the objects passed in. BdCtrlStrategyTest
 * reuses view and op.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Filters;
import standin.Host;
import standin.Store;
import standin.Types;

class BaseDataOperationTest {

    /**
     * Org ids set by setUp before every test; controlStrategiesSave reassigns root after its own
     * reset.
     */
    long root;
    long a;
    long b;

    @BeforeEach
    void setUp() {
        Host.reset();
        // root has no parent; a and b are created under root, and the returned org's pk is cast to
        // Long.
        root = (Long) Host.org("100", "总公司", null, true, "16").getPkValue();
        a = (Long) Host.org("101", "甲公司", root, true, "16").getPkValue();
        b = (Long) Host.org("102", "乙公司", root, false, "16").getPkValue();
        Host.signIn(1L, root);
        for (String entity : new String[] {"bd_material", "bd_materialgroup"}) {
            // The view row must exist before strategy(entity) calls view(entity), which throws if
            // the query returns no row.
            Host.insert("bd_basedataview", "basedata", entity, "ctrlview", 16L);
            // Failing either save fails setUp, so every test starts with both strategies stored
            // for both entities.
            assertTrue(op("save", "bd_bddefctrlstrtgy", null, defaultStrategy(entity)).isSuccess());
            assertTrue(op("save", "bd_bdctrlstrtgy", null, strategy(entity)).isSuccess());
        }
    }

    /**
     * Registers the flat and tree entities for control on view 16 with a default strategy and,
     * where given, the orgs' own strategies (org, strategy, org, strategy, ...).
     */
    static void control(String defaultStrategy, Object... orgStrategies) {
        // Inserts a view row and saves the default strategy for both entities, as setUp does, but
        // with the given default.
        for (String entity : new String[] {"bd_material", "bd_materialgroup"}) {
            Host.insert("bd_basedataview", "basedata", entity, "ctrlview", 16L);
            DynamicObject def = defaultStrategy(entity);
            def.set("defaultctrlstrategy", defaultStrategy);
            assertTrue(op("save", "bd_bddefctrlstrtgy", null, def).isSuccess());
            // With no pairs only the default strategy is saved and no org strategy object is
            // built.
            if (orgStrategies.length > 0) {
                DynamicObject s = new DynamicObject(Types.of("bd_bdctrlstrtgy"));
                s.set("basedataview", view(entity));
                // Reads the arguments in pairs, so an odd count throws on orgStrategies[i + 1];
                // for example control("5", a, "2") stores one entry row for a with strategy "2".
                for (int i = 0; i < orgStrategies.length; i += 2) {
                    DynamicObject row = s.getDynamicObjectCollection("entryentity").addNew();
                    row.set("createorg", orgStrategies[i]);
                    row.set("ctrltype", "D");
                    row.set("ctrlstrategy", orgStrategies[i + 1]);
                }
                assertTrue(op("save", "bd_bdctrlstrtgy", null, s).isSuccess());
            }
        }
    }

    /**
     * Fixed to view 16 and default "5"; control() overwrites the default after building it.
     */
    static DynamicObject defaultStrategy(String entity) {
        DynamicObject d = new DynamicObject(Types.of("bd_bddefctrlstrtgy"));
        d.set("basedataid", entity);
        d.set("ctrlview", 16L);
        d.set("defaultctrlstrategy", "5");
        return d;
    }

    /** The root org's strategy for an entity: free assign, with a rule for the name field. */
    DynamicObject strategy(String entity) {
        DynamicObject s = new DynamicObject(Types.of("bd_bdctrlstrtgy"));
        s.set("basedataview", view(entity));
        // The only entry row is for root, and its single field rule sets just the field number,
        // leaving the other rule flags at their defaults.
        DynamicObject org = s.getDynamicObjectCollection("entryentity").addNew();
        org.set("createorg", root);
        org.set("ctrltype", "D");
        org.set("ctrlstrategy", "2");
        DynamicObject rule = org.getDynamicObjectCollection("subentry_fieldstrtgy").addNew();
        rule.set("fieldnumber", "name");
        return s;
    }

    static Object view(String entity) {
        // Takes the first matching row's fid, so an entity with no view row makes get(0) throw.
        return Store.query("select fid from t_bd_basedataview where fbasedataid = ?", entity).get(0).get("fid");
    }

    /**
     * A null createOrg adds no variable; any other value goes in as its string form, e.g. a Long
     * org id becomes its decimal digits.
     */
    static OperationResult op(String key, String entity, Object createOrg, DynamicObject... rows) {
        OperateOption option = OperateOption.create();
        if (createOrg != null) {
            option.setVariableValue("createOrg", String.valueOf(createOrg));
        }
        return OperationServiceHelper.executeOperate(key, entity, rows, option);
    }

    /**
     * Number and name share the same text, and the one org is both the creating and the using org.
     */
    static DynamicObject row(String entity, String number, long org) {
        DynamicObject o = new DynamicObject(Types.of(entity));
        o.set("number", number);
        o.set("name", number);
        o.set("createorg", org);
        o.set("useorg", org);
        return o;
    }

    static DynamicObject child(String number, long org, DynamicObject parent) {
        DynamicObject o = row("bd_materialgroup", number, org);
        // The parent must already hold a pk; the save operation sets it on the passed object, as
        // saveFillsOrgStrategyAndMasterId shows by loading m1 after saving it.
        o.set("parent", parent.getPkValue());
        return o;
    }

    static DynamicObject saved(String entity, String number, long org) {
        DynamicObject o = row(entity, number, org);
        assertTrue(op("save", entity, null, o).isSuccess());
        // Returns a fresh load, so later edits to it change nothing stored until another operation
        // runs.
        return Host.load(entity, o.getPkValue());
    }

    static DynamicObject load(DynamicObject o) {
        // Uses the object's own entity type name, so it reloads rows of any entity.
        return Host.load(o.getDataEntityType().getName(), o.getPkValue());
    }

    @Test
    void saveFillsOrgStrategyAndMasterId() {
        DynamicObject m1 = row("bd_material", "M1", root);
        DynamicObject m2 = row("bd_material", "M2", root);
        // Saving two rows at once checks that the filling is done for each row, not only the
        // first.
        OperationResult r = op("save", "bd_material", null, m1, m2);
        assertTrue(r.isSuccess(), r.toString());
        for (DynamicObject m : new DynamicObject[] {m1, m2}) {
            DynamicObject s = load(m);
            // The org comes from the create org, the strategy from root's stored strategy "2",
            // masterid equals the row's own pk, and a saved row has status "A".
            assertEquals(root, s.getLong("org"));
            assertEquals("2", s.getString("ctrlstrategy"));
            assertEquals(s.getPkValue(), s.getLong("masterid"));
            assertEquals("A", s.getString("status"));
        }
    }

    @Test
    void saveRefusesCreateOrgThatIsNoControlUnit() {
        // b is the org whose save setUp's arguments make this test expect to be refused as
        // creating org.
        DynamicObject m = row("bd_material", "M1", b);
        OperationResult r = op("save", "bd_material", null, m);
        assertEquals(Collections.singletonList("新增数据失败，创建组织不是组织视图上的管控单元。"), r.getErrors());
        // The refused row is not stored at all.
        assertTrue(Store.loadAll("bd_material").isEmpty());
    }

    @Test
    void saveRefusesChangeOfAnotherOrgsRow() {
        DynamicObject m = saved("bd_material", "M1", root);
        m.set("name", "改");
        // useOrgID a acts on a row created by root, so the save is refused and the stored name
        // stays "M1".
        OperateOption option = OperateOption.create();
        option.setVariableValue("isPersonalizeData", "0");
        option.setVariableValue("useOrgID", String.valueOf(a));
        OperationResult r = OperationServiceHelper.executeOperate("save", "bd_material", new DynamicObject[] {m}, option);
        assertEquals(Collections.singletonList("不能修改非本组织创建的数据。"), r.getErrors());
        assertEquals("M1", load(m).getString("name"));
    }

    @Test
    void submitGivesChildTheParentsStrategy() {
        DynamicObject parent = saved("bd_materialgroup", "P", root);
        DynamicObject c = child("C", root, parent);
        // Submit sets status "B", copies the parent's strategy, builds longnumber as parent
        // number, dot, own number ("P.C"), and clears the parent's isleaf.
        OperationResult r = op("submit", "bd_materialgroup", null, c);
        assertTrue(r.isSuccess(), r.toString());
        DynamicObject s = load(c);
        assertEquals("B", s.getString("status"));
        assertEquals(parent.getString("ctrlstrategy"), s.getString("ctrlstrategy"));
        assertEquals("P.C", s.getString("longnumber"));
        assertFalse(load(parent).getBoolean("isleaf"));

        // A child whose creating org a differs from the root-created parent's org is refused.
        OperationResult refused = op("submit", "bd_materialgroup", null, child("D", a, parent));
        assertEquals(Collections.singletonList("创建组织无权使用录入的上级资料，不能给该上级资料添加下级。"), refused.getErrors());
    }

    @Test
    void treeSaveRefusesChildOfSharedParentOfAnotherOrg() {
        DynamicObject parent = row("bd_materialgroup", "P", root);
        // Sets strategy "5" on the parent itself before saving.
        parent.set("ctrlstrategy", "5");
        assertTrue(op("save", "bd_materialgroup", null, parent).isSuccess());
        OperationResult r = op("save", "bd_materialgroup", null, child("C", a, parent));
        assertEquals(Collections.singletonList("“共享” 型策略下，所有层级的创建组织必须相同。"), r.getErrors());
        // Only the parent is stored; the child from org a was refused.
        assertEquals(1, Store.loadAll("bd_materialgroup").size());
    }

    /** A control plugin that lets no leaf get a first child. */
    public static class NoFirstChild implements IBaseDataCtrlPlugin {
        @Override
        public Map<Long, String> checkBeforeAddSubData(String entity, List<Long> parentIds) {
            Map<Long, String> refused = new HashMap<>();
            parentIds.forEach(id -> refused.put(id, "不允许添加下级。"));
            return refused;
        }
    }

    @Test
    void treeSaveRefusesEveryChildOfParentTheControlPluginRejects() {
        // The plugin is stored by class name on the tree entity's default strategy, so the class
        // must be public and reachable by that name.
        DynamicObject def = Filters.filter(Store.loadAll("bd_bddefctrlstrtgy"), new QFilter("basedataid", "=", "bd_materialgroup")).get(0);
        def.set("plugin", NoFirstChild.class.getName());
        assertTrue(op("save", "bd_bddefctrlstrtgy", null, def).isSuccess());
        DynamicObject parent = saved("bd_materialgroup", "P", root);
        // Two children of one refused parent give two errors, one per row, each the fixed prefix
        // followed by the plugin's message.
        OperationResult r = op("save", "bd_materialgroup", null, child("C1", root, parent), child("C2", root, parent));
        assertEquals(Arrays.asList("保存失败，原因：上级校验失败。不允许添加下级。", "保存失败，原因：上级校验失败。不允许添加下级。"), r.getErrors());
        assertEquals(1, Store.loadAll("bd_materialgroup").size());
    }

    @Test
    void auditAndUnaudit() {
        DynamicObject m1 = saved("bd_material", "M1", root);
        DynamicObject m2 = saved("bd_material", "M2", root);
        assertTrue(op("submit", "bd_material", null, m1, m2).isSuccess());
        // Audit runs with root as createOrg; afterwards status is "C" and both rows have a use row
        // for root in t_bd_material_U.
        assertTrue(op("audit", "bd_material", root, load(m1), load(m2)).isSuccess());
        assertEquals("C", load(m1).getString("status"));
        assertEquals(2, Store.query("select fdataid from t_bd_material_U where fuseorgid = ?", root).size());

        // a is not the creating org, so unaudit is refused and status stays "C".
        OperationResult refused = op("unaudit", "bd_material", a, load(m1));
        assertEquals(Collections.singletonList("组织“甲公司”不是基础数据的创建组织，不允许反审核。"), refused.getErrors());
        assertEquals("C", load(m1).getString("status"));

        // Unaudit by root takes the rows back to "A".
        assertTrue(op("unaudit", "bd_material", root, load(m1), load(m2)).isSuccess());
        assertEquals("A", load(m2).getString("status"));
    }

    @Test
    void unsubmitTakesRowBackToA() {
        DynamicObject m = saved("bd_material", "M1", root);
        assertTrue(op("submit", "bd_material", null, m).isSuccess());
        assertEquals("B", load(m).getString("status"));
        // Unsubmit takes a submitted row from "B" back to "A".
        assertTrue(op("unsubmit", "bd_material", null, load(m)).isSuccess());
        assertEquals("A", load(m).getString("status"));
    }

    @Test
    void disableAndEnableTreeRows() {
        DynamicObject parent = saved("bd_materialgroup", "P", root);
        DynamicObject c = child("C", root, parent);
        assertTrue(op("save", "bd_materialgroup", null, c).isSuccess());

        // Disable as a is refused and enable stays "1".
        OperationResult refused = op("disable", "bd_materialgroup", a, load(parent));
        assertEquals(Collections.singletonList("组织“甲公司”不是基础数据的创建组织，不允许禁用。"), refused.getErrors());
        assertEquals("1", load(parent).getString("enable"));

        // Only the parent is passed, yet its child is disabled too.
        assertTrue(op("disable", "bd_materialgroup", root, load(parent)).isSuccess());
        assertEquals("0", load(parent).getString("enable"));
        assertEquals("0", load(c).getString("enable"));

        // Enable is given both rows and sets each back to "1".
        assertTrue(op("enable", "bd_materialgroup", root, load(parent), load(c)).isSuccess());
        assertEquals("1", load(parent).getString("enable"));
        assertEquals("1", load(c).getString("enable"));
    }

    @Test
    void deleteUnassignedRows() {
        DynamicObject m1 = saved("bd_material", "M1", root);
        DynamicObject m2 = saved("bd_material", "M2", root);
        assertTrue(op("delete", "bd_material", root, m1, m2).isSuccess());
        assertTrue(Store.loadAll("bd_material").isEmpty());
    }

    @Test
    void deleteRefusesAssignedRow() {
        DynamicObject m = saved("bd_material", "M1", root);
        // Assigning m from root to a makes the later delete refuse it.
        BaseDataServiceHelper.batchAssignWithDetail("bd_material", root, Collections.singletonList((Long) m.getPkValue()), Collections.singletonList(a));
        OperationResult r = op("delete", "bd_material", root, m);
        assertEquals(Collections.singletonList("当前数据已被分配，不允许删除。"), r.getErrors());
        assertNotNull(load(m));
    }

    @Test
    void deleteTreeRowsDeepestFirst() {
        DynamicObject parent = saved("bd_materialgroup", "P", root);
        DynamicObject c = child("C", root, parent);
        assertTrue(op("save", "bd_materialgroup", null, c).isSuccess());
        // The parent is passed before the child, yet the success list names the child first.
        OperationResult r = op("delete", "bd_materialgroup", root, load(parent), load(c));
        assertTrue(r.isSuccess(), r.toString());
        assertEquals(Arrays.asList(c.getPkValue(), parent.getPkValue()), r.getSuccessPkIds());
        assertTrue(Store.loadAll("bd_materialgroup").isEmpty());
    }

    @Test
    void assignedChildBlocksTreeDelete() {
        DynamicObject parent = saved("bd_materialgroup", "P", root);
        DynamicObject c = child("C", root, parent);
        assertTrue(op("save", "bd_materialgroup", null, c).isSuccess());
        // Only the child is assigned, and the whole delete is refused: the parent survives as
        // well.
        BaseDataServiceHelper.batchAssignWithDetail("bd_materialgroup", root, Collections.singletonList((Long) c.getPkValue()), Collections.singletonList(a));
        OperationResult r = op("delete", "bd_materialgroup", root, load(parent), load(c));
        assertTrue(r.getErrors().contains("当前数据已被分配，不允许删除。"), r.toString());
        assertNotNull(load(parent));
        assertNotNull(load(c));
    }

    @Test
    void controlStrategiesSave() {
        // Discards setUp's state and registers only bd_material, so the use-register table does
        // not exist before the saves.
        Host.reset();
        Host.org("100", "总公司", null, true, "16");
        Host.insert("bd_basedataview", "basedata", "bd_material", "ctrlview", 16L);
        assertTrue(Store.query("select table_name from information_schema.tables where table_name = 't_bd_materialusereg'").isEmpty());
        // Ids change after the reset, so root is read again from Host.
        root = Host.rootOrgId();
        // Here the org strategy is saved before the default, the reverse of setUp's order, and
        // both must succeed.
        assertTrue(op("save", "bd_bdctrlstrtgy", null, strategy("bd_material")).isSuccess());
        assertTrue(op("save", "bd_bddefctrlstrtgy", null, defaultStrategy("bd_material")).isSuccess());
        // After the saves the use, use-register and exception tables exist.
        for (String table : new String[] {"t_bd_material_u", "t_bd_materialusereg", "t_bd_materialexc"}) {
            assertFalse(Store.query("select table_name from information_schema.tables where table_name = ?", table).isEmpty(), table);
        }
        assertEquals(1, Store.loadAll("bd_bdctrlstrtgy").size());
    }

    @Test
    void fieldConfigAddsRuleToStrategies() {
        // A config row for name already exists; saving one for model appends a second field rule
        // to root's entry row, after the name rule that setUp stored at index 0.
        Host.insert("bd_ctrlstgyfieldcfg", "basedata", "bd_material", "number", "name", "name", "名称");
        DynamicObject cfg = new DynamicObject(Types.of("bd_ctrlstgyfieldcfg"));
        cfg.set("basedata", "bd_material");
        cfg.set("number", "model");
        cfg.set("isallowshare", true);
        assertTrue(op("save", "bd_ctrlstgyfieldcfg", null, cfg).isSuccess());
        // Picks the strategy whose view's entity number is bd_material.
        DynamicObject s = Store.loadAll("bd_bdctrlstrtgy").stream().filter(x -> x.getString("basedataview.basedata.number").equals("bd_material")).findFirst().get();
        DynamicObject added = s.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentry_fieldstrtgy").get(1);
        assertEquals("model", added.getString("fieldnumber"));
        assertTrue(added.getBoolean("isallowshare"));

        DynamicObject number = new DynamicObject(Types.of("bd_ctrlstgyfieldcfg"));
        number.set("basedata", "bd_material");
        number.set("number", "number");
        // A config for the number field itself is refused with a message naming it.
        OperationResult r = op("save", "bd_ctrlstgyfieldcfg", null, number);
        assertEquals(Collections.singletonList("不能添加编码为“number”的字段。"), r.getErrors());
    }

    @Test
    void orgSaveHandsNewAndMovedOrgsToRepair() {
        DynamicObject org = new DynamicObject(Types.of("bos_org"));
        org.set("number", "103");
        org.set("name", "丙公司");
        DynamicObject moved = Host.load("bos_org", b);
        // Moves b under a by changing the view parent on its first structure row.
        moved.getDynamicObjectCollection("structure").get(0).set("viewparent", a);
        OperationResult r = OperationServiceHelper.executeOperate("save", "bos_org", new DynamicObject[] {org, moved}, OperateOption.create());
        assertTrue(r.isSuccess(), r.toString());
        // Both the new org and the moved org are recorded in t_bd_repairorg, while root, which is
        // unchanged, is not.
        assertEquals(2, Store.query("select forgid from t_bd_repairorg where forgid in (?, ?)", org.getPkValue(), b).size());
        assertNull(Store.query("select forgid from t_bd_repairorg where forgid = ?", root).stream().findFirst().orElse(null));
    }
}
