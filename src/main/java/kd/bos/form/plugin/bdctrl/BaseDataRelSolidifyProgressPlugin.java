/*
 * Runs a modal progress dialog for an organization-relation solidify task on the entity passed as
 * param_entity. The progress bar's listener polls BaseDataRelBitRestoreService for that entity's
 * progress record and shows a percentage, an error or completion. A missing record is read either
 * as a manual interrupt or as completion. Each button click stores its key under op in the page
 * cache, so beforeClosed can tell a button close from a window close. Stopping goes through a
 * confirmation that calls the service's stop.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.EventObject;

import kd.bos.bd.pojo.SolidifyProgressInfo;
import kd.bos.bd.service.BaseDataRelBitRestoreService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BaseDataRelSolidifyProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final String SYSTEM_TYPE = "bos-bd-formplugin";

    /**
     * 进度条 控件标识
     */
    private static final String CON_PROGRESS = "progressbarap";

    private static final String BTN_OK = "btnok";

    private static final String BTN_BACK = "backgrouder";

    private static final String BTN_CANCEL = "btncancel";

    private static final int PERCENT_MAX = 100;

    @Override
    public void registerListener(EventObject event) {
        ProgressBar bar = this.getView().getControl(CON_PROGRESS);
        bar.addProgressListener(this);
        this.addClickListeners(BTN_OK, BTN_BACK, BTN_CANCEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The finish button stays hidden until complete shows it, and the bar starts polling at
        // once.
        this.getView().setVisible(Boolean.FALSE, "btnok");
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.start();
    }

    /**
     * An error with a message takes precedence over completion. It shows the message and hides the
     * background button but neither stops the bar nor sets a percentage.
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        String entity = (String) this.getView().getFormShowParameter().getCustomParam("param_entity");
        SolidifyProgressInfo info = BaseDataRelBitRestoreService.getSolidifyProgressInfo(entity);
        if (null == info) {
            // 缓存已经被清除，说明任务已结束或已被中断
            if (BaseDataRelBitRestoreService.manualInterrupt(entity)) {
                this.updateTips(ResManager.loadKDString("已中断固化任务。",
                    "BaseDataRelSolidifyProgressPlugin_2", SYSTEM_TYPE));
                this.getView().setVisible(Boolean.FALSE, "backgrouder");
            } else {
                this.complete(evt);
            }
            return;
        }
        if (!info.isSuccess() && StringUtils.isNotBlank(info.getMessage())) {
            this.updateTips(String.format(ResManager.loadKDString("组织位图数据固化存在异常【%1$s】。",
                "BaseDataRelSolidifyProgressPlugin_1", SYSTEM_TYPE), info.getMessage()));
            this.getView().setVisible(Boolean.FALSE, "backgrouder");
        } else if (info.complete()) {
            this.complete(evt);
        } else {
            // Only this branch pushes a partial percentage; complete always forces 100.
            evt.setProgress(info.getCurrPercentage());
        }
    }

    private void updateTips(String msg) {
        Label tip = this.getControl("labelap");
        tip.setText(msg);
    }

    /**
     * Stops polling and shows the finish button, hiding cancel and background.
     */
    private void complete(ProgressEvent evt) {
        evt.setProgress(PERCENT_MAX);
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.stop();
        this.updateTips(ResManager.loadKDString("固化任务执行成功。",
            "BaseDataRelSolidifyProgressPlugin_3", SYSTEM_TYPE));
        this.getView().setVisible(Boolean.TRUE, "btnok");
        this.getView().setVisible(Boolean.FALSE, BTN_CANCEL, BTN_BACK);
    }

    /**
     * Uses the same missing-record rule as onProgress: no record counts as complete unless the
     * service reports a manual interrupt. Otherwise, complete means current equals total, for
     * example 7 of 7.
     */
    private boolean isComplete() {
        String entity = (String) this.getView().getFormShowParameter().getCustomParam("param_entity");
        SolidifyProgressInfo info = BaseDataRelBitRestoreService.getSolidifyProgressInfo(entity);
        if (null == info) {
            return !BaseDataRelBitRestoreService.manualInterrupt(entity);
        }
        return info.getCurrent() == info.getTotal();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        // Stored before acting so that beforeClosed recognizes the close caused by back or finish.
        // Cancel only shows a confirmation, so op stays set until that confirmation is declined.
        this.getPageCache().putBigObject("op", key);
        switch (key) {
            case BTN_CANCEL:
                this.confirm();
                break;
            case BTN_BACK:
                this.getView().close();
                break;
            // 完成
            case BTN_OK:
                this.getView().returnDataToParent(Boolean.TRUE);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    private void confirm() {
        String msg = ResManager.loadKDString("确定停止执行组织数据关系的固化还原操作吗？",
            "BaseDataRelSolidifyProgressPlugin_0", SYSTEM_TYPE);
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
            new ConfirmCallBackListener(BTN_CANCEL, this));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 是否是按钮事件，不是则是Windown关闭
        String op = this.getPageCache().getBigObject("op");
        if (BTN_BACK.equals(op)
                || BTN_OK.equals(op) || BTN_CANCEL.equals(op)) {
            return;
        }
        // A window close on a finished task still returns TRUE to the parent. Otherwise the close
        // is cancelled and turned into the stop confirmation, with op set so that the close after
        // confirming goes through.
        if (this.isComplete()) {
            this.getView().returnDataToParent(Boolean.TRUE);
        } else {
            e.setCancel(true);
            this.getPageCache().putBigObject("op", BTN_CANCEL);
            this.confirm();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // A Yes result stops the entity's task and closes, and beforeClosed lets that close
        // through because op is still cancel. Any other result clears op, so a later window close
        // is checked again.
        if (BTN_CANCEL.equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                String entity = (String) this.getView().getFormShowParameter().getCustomParam("param_entity");
                BaseDataRelBitRestoreService.stop(entity);
                this.getView().close();
            } else {
                this.getPageCache().removeBigObject("op");
            }
        }
    }

}
