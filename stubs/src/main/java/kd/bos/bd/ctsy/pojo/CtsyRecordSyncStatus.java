// Stand-in for the host platform: the sync states of a control strategy sync record.
package kd.bos.bd.ctsy.pojo;

public enum CtsyRecordSyncStatus {
    SUCCESS("1");

    private final String status;

    CtsyRecordSyncStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
