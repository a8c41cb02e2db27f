/* Stand-in for the Cosmic platform interface kd.bos.form.IFormView (not the real platform): an open form. What a
 * plug-in shows through it is kept by the stand-in view (kd.bos.stub.FormView) for the caller to read. */
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    OperationResult invokeOperation(String operateKey);

    void setEnable(Boolean value, String... keys);

    void setEnable(Boolean value, int rowIndex, String... keys);

    void showMessage(String msg);

    void showTipNotification(String msg);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener callBack);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
                     ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customVaule);

    void showForm(FormShowParameter parameter);

    void updateView(String key);

    void returnDataToParent(Object returnData);

    void close();
}
