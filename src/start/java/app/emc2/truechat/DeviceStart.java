/*
 * The app's start here, where Robolectric is the device: brings the app up as a device does (the
 * application from the manifest, a WebView package installed, the activity that the package
 * manager's launch intent names) and prints what came up. The jobs are driven from outside it.
 * Run: mvn -q test-compile exec:exec@start
 */
package app.emc2.truechat;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(DeviceStart.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Bridge bridge = ((BridgeActivity) activity).getBridge();
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);

        System.out.println("application: " + app.getClass().getName());
        System.out.println("activity:    " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : " (resumed)"));
        System.out.println("app URL:     " + bridge.getAppUrl());
        System.out.println("plugins:     " + ((Map<String, ?>) plugins.get(bridge)).keySet());
    }
}
