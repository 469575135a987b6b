// Stand-in for Cling's org.fourthline.cling.support.avtransport.callback.Play.
// Plain stand-in: a data holder for the action.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.meta.Service;

public class Play extends ActionCallback {

    public Play(Service service) {
        super(service);
    }
}
