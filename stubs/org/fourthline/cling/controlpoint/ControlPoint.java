// Stand-in for Cling's org.fourthline.cling.controlpoint.ControlPoint.
// Plain stand-in: a search finds no device; an action has no device to reach and fails.
package org.fourthline.cling.controlpoint;

public class ControlPoint {

    public void search() {
    }

    public void execute(ActionCallback callback) {
        callback.failure("no device");
    }
}
