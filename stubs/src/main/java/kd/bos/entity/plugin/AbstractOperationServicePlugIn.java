// Stand-in for the host platform: the base of operation plugins: empty handlers of an operation's steps.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.AfterOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
