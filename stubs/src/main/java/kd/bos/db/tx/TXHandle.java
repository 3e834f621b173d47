// Stand-in for the host platform: a transaction scope; the stand-in store commits each statement, so closing it ends nothing.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    /**
     * Only sets a flag that nothing reads, so nothing is undone, unlike the platform, which rolls
     * the scope back.
     */
    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
    }
}
