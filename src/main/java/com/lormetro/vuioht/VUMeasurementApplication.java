/*
 * Application subclass that initializes the VUBleManager singleton when the process is created and
 * terminates it in onTerminate.
 */
package com.lormetro.vuioht;

import android.app.Application;

/**
 * Need to setup on android manifest
 * <pre>
 *   &lt;application
 *       android:name="com.lormetro.vuioht.VUMeasurementApplication" /&gt;
 *
 * </pre>
 *
 */
public class VUMeasurementApplication extends Application {
    /**
     * Any nonzero result code throws RuntimeException with the returned message appended; code 0
     * is the only value accepted.
     */
    private VUBleManager.VUOnSDKInitFinishListener initListener = new VUBleManager.VUOnSDKInitFinishListener() {
        @Override
        public void onSdkInitFinish(int code, String msg) {
            if (code != 0) {
                throw new RuntimeException("Init SDK error:"+msg);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        VUBleManager.getInstance().init(this, initListener);
    }

    @Override
    public void onTerminate() {
        // Terminate runs before super.onTerminate, the reverse of the order used in onCreate.
        VUBleManager.getInstance().terminate();
        super.onTerminate();
    }
}
