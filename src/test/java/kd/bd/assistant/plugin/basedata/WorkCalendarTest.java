/*
 * Tests the work calendar page bd_workcalendaredit and the forms it opens: first setup of a base
 * calendar, year navigation, marking days, copying a year, setup with exception dates, public
 * holiday sync, tree search and refused setups. YEAR comes from today's date, so expected days are
 * computed relative to today rather than fixed. The days helper reads the root org's stored
 * calendar in the store, base ("0") or own marks ("1"), as a map of date to day type, while shown
 * reads what the page's calendar control holds.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import standin.Filters;
import standin.Host;
import standin.Store;

class WorkCalendarTest {

    /**
     * Read once from the clock when the class loads; every expected year below is an offset from
     * it.
     */
    private static final int YEAR = LocalDate.now().getYear();
    private long root;

    @BeforeEach
    void fresh() {
        Host.reset();
    }

    private void orgTree() {
        // Kept as a Long so the org filter in days matches the stored org id.
        root = (Long) Host.org("100", "总公司", null, true, "01", "10").getPkValue();
        Host.org("101", "华东公司", root, true, "01", "10");
        Host.org("102", "华南公司", root, true, "01", "10");
    }

    /** The org's day types by date: its base calendar ("0") or its own marks ("1"). */
    private Map<String, String> days(String individuation) {
        List<DynamicObject> found = Filters.filter(Store.loadAll("bd_workcalendar"),
                new QFilter("org", "=", root), new QFilter("isindividuation", "=", individuation));
        // No calendar gives an empty map; a date found twice keeps its last row's type.
        return found.isEmpty() ? new HashMap<>() : found.get(0).getDynamicObjectCollection("dateentry").stream()
                .collect(Collectors.toMap(r -> WorkCalendarEditPlugin.SDF.format(r.getDate("workdate")), r -> r.getString("datetype"), (a, b) -> b));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> shown(FormView page) {
        return (Map<String, String>) page.getControlState("workcalendarap").get("data");
    }

    private static void weekSettings(FormView form) {
        // Field names and values alternate: Saturday and Sunday rest, mornings 9 to 12, afternoons
        // 13 to 18.
        Object[] values = {"issunrest", true, "issatrest", true, "hourofbegintimeam", 9, "hourofendtimeam", 12,
            "hourofbegintimepm", 13, "hourofendtimepm", 18};
        for (int i = 0; i < values.length; i += 2) {
            Host.setValue(form, (String) values[i], values[i + 1]);
        }
    }

    private static void period(FormView form, int yearFrom, int monthFrom, int yearTo, int monthTo) {
        Host.setValue(form, "expiringyearfrom", yearFrom);
        Host.setValue(form, "expiringmonthfrom", monthFrom);
        Host.setValue(form, "expiringyearto", yearTo);
        Host.setValue(form, "expiringmonthto", monthTo);
    }

    private static void exception(FormView form, String from, String to, String type) {
        // The new row's index is used so the three values land on that row.
        int row = form.getModel().createNewEntryRow("entryentity");
        Host.setValue(form, "startdate", from, row);
        Host.setValue(form, "enddate", to, row);
        Host.setValue(form, "datetype1", type, row);
    }

    @Test
    void pageNeedsAnAdministrativeOrg() {
        FormView page = Host.open("bd_workcalendaredit");
        // With no org at all the page only shows this message.
        assertEquals("当前无行政组织，请先在企业建模创建行政组织。", page.getLastMessage());
    }

    @Test
    void keepAWorkCalendar() {
        orgTree();
        FormView page = Host.open("bd_workcalendaredit");
        // Orgs exist but no calendar does, so the page offers to set one up.
        assertEquals("没有工作日历数据，是否现在开始初始化？", page.getConfirmMessage());
        Host.answer(page, MessageBoxResult.Yes);
        FormView calendar = Host.lastChild(page);
        assertEquals("bd_workcalendar", calendar.getFormShowParameter().getFormId());
        // The setup form is opened for the root org, passed as a string parameter.
        assertEquals(String.valueOf(root), calendar.getFormShowParameter().getCustomParam("orgId"));
        weekSettings(calendar);
        period(calendar, YEAR, LocalDate.now().getMonthValue(), YEAR + 1, 12);
        Host.invoke(calendar, "save");
        Map<String, String> base = days("0");
        LocalDate last = LocalDate.of(YEAR + 1, 12, 31);
        // One base day from today to 31 December next year, both included: the epoch-day
        // difference plus one, so a single day would give 1; days of the current month before
        // today are not stored.
        assertEquals(last.toEpochDay() - LocalDate.now().toEpochDay() + 1, base.size());
        LocalDate sunday = LocalDate.of(YEAR + 1, 1, 1).with(java.time.temporal.TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
        // The first Sunday of next year is a rest day (type "4") and the Monday after is "1".
        assertEquals("4", base.get(sunday.toString()));
        assertEquals("1", base.get(sunday.plusDays(1).toString()));

        Host.close(calendar);
        assertEquals(YEAR, page.getControlState("workcalendarap").get("year"));
        assertEquals(YEAR + "年", page.getControlState("yearshow").get("text"));
        assertTrue(shown(page).containsKey(LocalDate.now().toString()));

        Host.click(page, "preyear");
        // The year before has no calendar, so only a message shows and the page stays on YEAR; the
        // next click therefore reaches YEAR + 1.
        assertEquals("未设置" + (YEAR - 1) + "年的工作日历。", page.getLastMessage());
        Host.click(page, "nextyear");
        assertEquals(YEAR + 1, page.getControlState("workcalendarap").get("year"));

        String marked = sunday.plusDays(2).toString();
        // A marked day is stored in the org's own calendar and shown over the base day.
        Host.markDates(page, "workcalendarap", "4", marked);
        assertEquals("4", days("1").get(marked));
        assertEquals("4", shown(page).get(marked));
        Host.markDates(page, "workcalendarap", "4", LocalDate.now().toString());
        // Today cannot be marked; only tomorrow and later can.
        assertEquals("只能标注明天及之后的日历。", page.getLastMessage());

        Host.click(page, "nextyear");
        // No calendar exists two years ahead, so the page offers to copy the year before.
        assertEquals((YEAR + 2) + "年工作日历不存在，是否复制上一年工作日历？", page.getConfirmMessage());
        Host.answer(page, MessageBoxResult.Yes);
        assertEquals(String.valueOf(YEAR + 2), String.valueOf(page.getModel().getValue("year")));
        // The copied year fills every day, 365 or 366.
        assertEquals(LocalDate.of(YEAR + 2, 1, 1).lengthOfYear(), shown(page).size());
        // The year's last Monday is a work day ("1") in the copied base calendar.
        assertEquals("1", days("0").get(LocalDate.of(YEAR + 2, 12, 31).with(java.time.temporal.TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString()));
        Host.click(page, "preyear");
        assertEquals(YEAR + 1, page.getControlState("workcalendarap").get("year"));

        Host.click(page, "initworkcalendar");
        Host.answer(page, MessageBoxResult.Yes);
        FormView init = Host.lastChild(page);
        assertEquals("bd_workcalendar_init", init.getFormShowParameter().getFormId());
        weekSettings(init);
        // Sets up last year with two exception ranges: three rest days and one day of type "2".
        period(init, YEAR - 1, 1, YEAR - 1, 12);
        exception(init, (YEAR - 1) + "-03-01", (YEAR - 1) + "-03-03", "4");
        exception(init, (YEAR - 1) + "-05-02", (YEAR - 1) + "-05-02", "2");
        Host.invoke(init, "save");
        assertEquals(1, Store.loadAll("bd_workcalendar_init").size());
        assertEquals(2, Store.loadAll("bd_workcalendar_init").get(0).getDynamicObjectCollection("entryentity").size());
        Map<String, String> marks = days("1");
        // A range marks every day in it, shown here by its middle day.
        assertEquals("4", marks.get((YEAR - 1) + "-03-02"));
        assertEquals("2", marks.get((YEAR - 1) + "-05-02"));
        // The mark made earlier survives the later setup.
        assertEquals("4", marks.get(marked));
        // The setup also wrote last year's days into the base calendar.
        assertTrue(days("0").containsKey((YEAR - 1) + "-06-01"));

        Host.click(page, "syncworkcalendar");
        FormView agreement = Host.lastChild(page);
        assertEquals("bd_workcalendar_agreement", agreement.getFormShowParameter().getFormId());
        // Agreeing in the agreement form is what opens the sync form.
        agreement.returnDataToParent(Boolean.TRUE);
        Host.close(agreement);
        FormView sync = Host.lastChild(page);
        assertEquals("bd_workcalendar_sync", sync.getFormShowParameter().getFormId());
        String holiday = sunday.plusDays(3).toString();
        Map<String, Object> data = new HashMap<>();
        data.put(holiday, "4");
        Map<String, Object> returned = new HashMap<>();
        returned.put("status", "success");
        returned.put("data", data);
        // The sync form returns a status and a map of date to day type; on success each day is
        // stored as an own mark.
        sync.returnDataToParent(returned);
        Host.close(sync);
        assertEquals("公共假期在线同步成功。", page.getLastMessage());
        assertEquals("4", days("1").get(holiday));
    }

    @Test
    void searchAgainAfterAnotherSearchStartsAtTheFirstMatch() {
        orgTree();
        FormView page = Host.open("bd_workcalendaredit");
        Host.search(page, "searchap_tree", "公司");
        Host.search(page, "searchap_tree", "华南");
        Host.search(page, "searchap_tree", "公司");
        page.beginRequest();
        // Searching "公司" again after "华南" starts back at the first match, the root org.
        assertEquals(String.valueOf(root), ((TreeView) page.getControl("orgtree")).getTreeState().getFocusNode().get("id"));
    }

    @Test
    void overlappingOrSetPeriodsAndRestAlsoHalfDayAreRefused() {
        orgTree();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bd_workcalendar_init");
        p.setCustomParam("orgId", String.valueOf(root));
        FormView init = Host.open(p);
        weekSettings(init);
        period(init, YEAR - 1, 1, YEAR - 1, 12);
        // The first row ends on the day the second starts; sharing that one day counts as overlap,
        // and rows are numbered from 1 in the message.
        exception(init, (YEAR - 1) + "-03-01", (YEAR - 1) + "-03-10", "4");
        exception(init, (YEAR - 1) + "-03-10", (YEAR - 1) + "-03-12", "2");
        Host.invoke(init, "save");
        assertEquals("例外日期第1行和第2行的有效期重叠，请检查并更改日期范围。", init.getLastMessage());
        // Moving the first row's end a day earlier clears the overlap, but a half-day Sunday
        // clashes with the Sunday rest set in weekSettings.
        Host.setValue(init, "enddate", (YEAR - 1) + "-03-09", 0);
        Host.setValue(init, "ishalfsunrest", true);
        Host.invoke(init, "save");
        assertEquals("固定休息日和半天工作日不能勾选同一天。", init.getLastMessage());
        assertTrue(Store.loadAll("bd_workcalendar_init").isEmpty());
        // Both refused saves stored neither the setup nor its marks.
        assertNull(days("1").get((YEAR - 1) + "-03-01"));

        // A day one year and one day back; both setups below start in its month, the first also
        // ending there and the second running to the current month.
        LocalDate set = LocalDate.now().minusDays(1).minusYears(1);
        for (int[] to : new int[][] {{set.getYear(), set.getMonthValue()}, {YEAR, LocalDate.now().getMonthValue()}}) {
            init = Host.open(p);
            weekSettings(init);
            period(init, set.getYear(), set.getMonthValue(), to[0], to[1]);
            Host.invoke(init, "save");
        }
        // The second setup is refused because its first month is already set and lies in the past;
        // the message names it as year and month, the first seven characters of the ISO date.
        assertEquals("设置失败。已经设置的历史期间不能被修改，请重新选择期间。以下期间已经存在日历数据：\n"
            + set.toString().substring(0, 7), init.getLastMessage());
        // Only the first of the two setups was stored.
        assertEquals(1, Store.loadAll("bd_workcalendar_init").size());
    }
}
