// Stand-in for the host platform: the progress of a solidify run: tasks done of the total, success
// and the failure's message.
package kd.bos.bd.pojo;

public class SolidifyProgressInfo {

    private int total;
    private int current;
    private boolean success = true;
    private String message;

    public SolidifyProgressInfo() {
    }

    public SolidifyProgressInfo(int total) {
        this.total = total;
    }

    /** Whether every task is done. */
    public boolean complete() {
        return current >= total;
    }

    public void incr(int count) {
        current += count;
    }

    public int getCurrPercentage() {
        return total == 0 ? 100 : current * 100 / total;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
