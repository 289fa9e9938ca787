/*
 * Stand-in for the host platform: an open form.
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    IDataModel getModel();

    <T> T getControl(String key);

    void updateView(String key);

    void showTipNotification(String message);

    <T> T getService(Class<T> serviceType);
}
