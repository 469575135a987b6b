// Stand-in for Cling's org.fourthline.cling.model.types.UDAServiceType.
// Plain stand-in: a data holder (the service type name).
package org.fourthline.cling.model.types;

public class UDAServiceType {

    private final String type;

    public UDAServiceType(String type) {
        this.type = type;
    }
}
