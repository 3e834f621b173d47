// Stand-in for the host platform: the base of report query plugins: the rows of the report for the user's filter.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    public abstract DataSet query(ReportQueryParam reportQueryParam, Object extraParam) throws Throwable;
}
