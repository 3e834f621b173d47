// Stand-in for the host platform: the parameter of a report query: the filter the user set.
package kd.bos.entity.report;

public class ReportQueryParam {

    private final FilterInfo filter;

    public ReportQueryParam(FilterInfo filter) {
        this.filter = filter;
    }

    public FilterInfo getFilter() {
        return filter;
    }
}
