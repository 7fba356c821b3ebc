/*
 * Application class for this app; it only defers to MainApplication's startup.
 */
package hd.merp.mobiledhmapp;

import hd.muap.ui.pub.MainApplication;

public class MBXApplication extends MainApplication {

    @Override
    public void onCreate(){
        super.onCreate();
    }
}
