// Stands in for Cling 2.0 (org.fourthline.cling): a small replacement written for this project.
package org.fourthline.cling.android;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

/** What the binder of AndroidUpnpServiceImpl offers to the bound client. */
public interface AndroidUpnpService {

    Registry getRegistry();

    ControlPoint getControlPoint();
}
