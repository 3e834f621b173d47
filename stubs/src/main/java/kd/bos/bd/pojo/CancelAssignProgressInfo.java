// Stand-in for the host platform: the progress of a cancel assignment run in pages: each page is a
// segment of the whole; the poller steps the shown percentage toward the page's end.
package kd.bos.bd.pojo;

public class CancelAssignProgressInfo {

    private double segment;
    private int pageNo;
    private boolean finish;
    private int currPercentage;

    public CancelAssignProgressInfo() {
    }

    public CancelAssignProgressInfo(double segment) {
        this.segment = segment;
    }

    /** Whether the last page is done. */
    public boolean complete() {
        return finish;
    }

    /** Steps the percentage by one within the current page's share; whether it moved. */
    public boolean incr() {
        int end = (int) Math.min(100, (pageNo + 1) * segment * 100);
        if (currPercentage + 1 < end) {
            currPercentage++;
            return true;
        }
        return false;
    }

    public double getSegment() {
        return segment;
    }

    public void setSegment(double segment) {
        this.segment = segment;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    public int getCurrPercentage() {
        return currPercentage;
    }

    public void setCurrPercentage(int currPercentage) {
        this.currPercentage = currPercentage;
    }
}
