package app.emc2.truechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Does what the system and Firebase do around the app: delivers pushes to CallMessagingService
 * and runs the services that the app starts.
 */
final class Device {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    /** A push with these data keys and values, delivered as the Firebase library delivers it. */
    void push(String... data) throws ClassNotFoundException {
        Bundle bundle = new Bundle();
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        Robolectric.buildService(CallMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        run();
    }

    /**
     * Runs the main looper's due work, then delivers each service start the app asked for to that
     * service, creating it when it is not running and destroying it when it stopped itself.
     */
    void run() throws ClassNotFoundException {
        WebPage.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            WebPage.idleMainLooper();
        }
        for (Iterator<ServiceController<? extends Service>> i = running.values().iterator(); i.hasNext(); ) {
            ServiceController<? extends Service> service = i.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                i.remove();
                service.destroy();
            }
        }
    }

    /** The running instance of a service, or null when it is not running. */
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = running.get(type.getName());
        return service == null ? null : type.cast(service.get());
    }
}
