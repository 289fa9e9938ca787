/*
 * Stand-in for the host platform: an open form with no client to draw on. It keeps what would
 * reach the client (the last tip and the control calls sent through IClientViewProxy) so that
 * its caller can read them. Each entry has a grid under its key: a TreeEntryGrid when the entry
 * has a pid field, else an EntryGrid.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;

public class FormView implements IFormView {
    private final IDataModel model;
    private final Map<String, EntryGrid> grids = new HashMap<>();
    private final List<String> clientCalls = new ArrayList<>();
    private final IClientViewProxy clientViewProxy =
            (key, methodName, args) -> clientCalls.add(key + "." + methodName + Arrays.toString(args));
    private String tip;

    public FormView(String formKey) {
        DynamicObjectType formType = EntityMetadataCache.getDataEntityType(formKey);
        model = new FormDataModel(formType);
        for (DynamicObjectType entry : formType.getEntryTypes().values()) {
            grids.put(entry.getName(), entry.getProperties().contains("pid") ? new TreeEntryGrid() : new EntryGrid());
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        return (T) grids.get(key);
    }

    /** Nothing to redraw without a client. */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void showTipNotification(String message) {
        tip = message;
    }

    public String getTip() {
        return tip;
    }

    @Override
    public <T> T getService(Class<T> serviceType) {
        return serviceType.isInstance(clientViewProxy) ? serviceType.cast(clientViewProxy) : null;
    }

    /** The calls sent through IClientViewProxy, each as key.method[args]. */
    public List<String> getClientCalls() {
        return clientCalls;
    }
}
