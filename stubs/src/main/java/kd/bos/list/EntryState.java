// Stand-in for the host platform: the paging state of a list's grid; the stand-in shows all rows on one page.
package kd.bos.list;

public class EntryState {

    private boolean keepPageData;

    /** The stand-in shows all rows on one page. */
    public void setCurrentPageIndex(int index) {
    }

    public void setKeepPageData(boolean keepPageData) {
        this.keepPageData = keepPageData;
    }
}
