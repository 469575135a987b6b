// Stand-in for Cling's org.fourthline.cling.support.avtransport.callback.Stop.
// Plain stand-in: a data holder for the action.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.meta.Service;

public class Stop extends ActionCallback {

    public Stop(Service service) {
        super(service);
    }
}
