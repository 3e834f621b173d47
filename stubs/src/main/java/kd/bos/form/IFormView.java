// Stand-in for the host platform: the view of an open form, as its plugins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {

    String getPageId();

    IDataModel getModel();

    <T> T getControl(String key);

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    String getEntityId();

    IFormView getParentView();

    <T> T getService(Class<T> type);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void updateView(String key);

    void updateView();

    void showErrorNotification(String msg);

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer millis);

    /** Asks the client to call the plugins back with the name once this request is done. */
    void addClientCallBack(String name);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, Integer millis);

    void showErrMessage(String errorCode, String msg);

    void showLoading(kd.bos.dataentity.entity.LocaleString text);

    void hideLoading();

    void showProgressLoading(kd.bos.dataentity.entity.LocaleString text, int percent);

    void addClientCallBack(String name, int milliseconds);

    void showMessage(String msg);

    /** Shows an operation's errors. */
    default void showOperationResult(kd.bos.entity.operate.result.OperationResult result) {
        for (String error : result.getErrors()) {
            showErrorNotification(error);
        }
    }

    void showMessage(String msg, String detail, MessageTypes type);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showForm(FormShowParameter parameter);

    OperationResult invokeOperation(String operationKey);

    void returnDataToParent(Object returnData);

    IFormView getViewNoPlugin(String pageId);

    void sendFormAction(IFormView view);

    void close();

    void cacheFormShowParameter();

    IFormView getMainView();

    void showConfirm(String title, String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener callBack);
}
