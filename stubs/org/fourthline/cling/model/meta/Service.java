// Stand-in for Cling's org.fourthline.cling.model.meta.Service (a service of a DLNA renderer).
// Plain stand-in: no device is found, so none exists.
package org.fourthline.cling.model.meta;

public class Service {
}
