// Stand-in for Cling's org.fourthline.cling.controlpoint.ActionCallback (one action on a device service).
// Plain stand-in: a data holder; the stand-in ControlPoint reports every action as failed.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.meta.Service;

public abstract class ActionCallback {

    protected final Service service;

    protected ActionCallback(Service service) {
        this.service = service;
    }

    public void failure(String defaultMsg) {
    }
}
