// Stand-in for Cling's org.fourthline.cling.support.avtransport.callback.SetAVTransportURI.
// Plain stand-in: a data holder (the media URI handed to the renderer).
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.meta.Service;

public class SetAVTransportURI extends ActionCallback {

    private final String uri;

    public SetAVTransportURI(Service service, String uri) {
        super(service);
        this.uri = uri;
    }
}
