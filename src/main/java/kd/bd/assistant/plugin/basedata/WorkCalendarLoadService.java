package kd.bd.assistant.plugin.basedata;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Reads an organisation's work calendar: the days of its base calendar (isindividuation = 0), its
 * own or, where it has none, that of its nearest superior in the administrative view, with the
 * days the organisation marked in its own calendar (isindividuation = 1) laid over them.
 */
public class WorkCalendarLoadService {

	private static final Log logger = LogFactory.getLog(WorkCalendarLoadService.class);
	private static final String BD_WORKCALENDAR = "bd_workcalendar";
	private static final String DATEENTRY = "dateentry";
	private static final String WORKDATE = "workdate";
	private static final String DATETYPE = "datetype";
	private static final String ADMIN_VIEW = "01";

	private WorkCalendarLoadService() {
	}

	/** The calendar days of one year; see {@link #loadWorkCalendar(Map, String, String)}. */
	public static List<Map<String, String>> loadWorkCalendar(Map<String, String> orgMap, int year) {
		// Both bounds are yyyy-MM-dd text and are compared as text with the formatted dates below.
		return loadWorkCalendar(orgMap, year + "-01-01", year + "-12-31");
	}

	/**
	 * The calendar days {workDate, dateType} from one day to another (yyyy-MM-dd, both included)
	 * of the org that orgMap names under "org". Puts into orgMap the org whose base calendar was
	 * used ("dataorg") and that calendar's id ("id").
	 */
	public static List<Map<String, String>> loadWorkCalendar(Map<String, String> orgMap, String from, String to) {
		List<Map<String, String>> days = new ArrayList<>();
		String orgId = orgMap.get("org");
		// A missing or blank org gives an empty list and leaves orgMap unchanged.
		if (orgId == null || orgId.trim().isEmpty()) {
			return days;
		}
		DynamicObject calendar = null;
		List<Long> orgs = new ArrayList<>();
		orgs.add(Long.valueOf(orgId));
		// The org is tried before its superiors, so its own base calendar wins over any inherited
		// one. A non-numeric org id throws NumberFormatException here.
		orgs.addAll(OrgUnitServiceHelper.getAllSuperiorOrgs(ADMIN_VIEW, Long.parseLong(orgId)));
		for (Long org : orgs) {
			calendar = BusinessDataServiceHelper.loadSingle(BD_WORKCALENDAR, "id, org, dateentry",
					new QFilter[] { new QFilter("org", "=", org), new QFilter("isindividuation", "=", "0") });
			if (calendar != null) {
				orgMap.put("dataorg", String.valueOf(org));
				orgMap.put("id", String.valueOf(calendar.getPkValue()));
				break;
			}
		}
		// No base calendar anywhere up the chain: empty list, and dataorg and id stay unset.
		if (calendar == null) {
			return days;
		}
		// Marks are always read from the requested org, even when the base calendar belongs to a
		// superior.
		Map<String, Object> marks = getMarkDateMap(orgId, from, to);
		for (DynamicObject row : calendar.getDynamicObjectCollection(DATEENTRY)) {
			Date workDate = row.getDate(WORKDATE);
			if (workDate == null) {
				continue;
			}
			String date = WorkCalendarEditPlugin.SDF.format(workDate);
			// Text comparison orders yyyy-MM-dd dates correctly; both bounds are included.
			if (date.compareTo(from) < 0 || date.compareTo(to) > 0) {
				continue;
			}
			Object mark = marks.get(date);
			Map<String, String> day = new LinkedHashMap<>();
			day.put("workDate", date);
			// A marked day's type replaces the base type. Marked dates missing from the base
			// calendar are never added.
			day.put("dateType", String.valueOf(mark != null ? mark : row.get(DATETYPE)));
			days.add(day);
		}
		return days;
	}

	/** The days from one day to another (yyyy-MM-dd, both included) that the org marked, with their date types. */
	public static Map<String, Object> getMarkDateMap(String orgId, String from, String to) {
		Map<String, Object> marks = new LinkedHashMap<>();
		DynamicObject own = BusinessDataServiceHelper.loadSingle(BD_WORKCALENDAR, "id, dateentry",
				new QFilter[] { new QFilter("org", "=", Long.valueOf(orgId)), new QFilter("isindividuation", "=", "1") });
		// With no own calendar the map is empty, so every base type stands.
		if (own == null) {
			return marks;
		}
		try {
			Date fromDate = WorkCalendarEditPlugin.SDF.parse(from);
			Date toDate = WorkCalendarEditPlugin.SDF.parse(to);
			for (DynamicObject row : own.getDynamicObjectCollection(DATEENTRY)) {
				Date workDate = row.getDate(WORKDATE);
				if (workDate != null && !workDate.before(fromDate) && !workDate.after(toDate)) {
					marks.put(WorkCalendarEditPlugin.SDF.format(workDate), row.get(DATETYPE));
				}
			}
		} catch (ParseException e) {
			logger.error("日期格式转换失败", e);
		}
		return marks;
	}
}
