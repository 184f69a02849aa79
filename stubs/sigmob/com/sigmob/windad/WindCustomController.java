// Stand-in for the Sigmob ad SDK (com.sigmob.windad): the app's answers on which device data the
// SDK may collect. Everything is allowed unless the app overrides it.
package com.sigmob.windad;

public abstract class WindCustomController {
    public boolean isCanUseLocation() { return true; }
    public boolean isCanUseSensor() { return true; }
    public boolean isCanUseAndroidId() { return true; }
    public boolean isCanUsePhoneState() { return true; }
    public boolean isCanUseAppList() { return true; }
}
