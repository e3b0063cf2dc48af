package com.amazon.dcp.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example of the library as a calling app uses it. Under Robolectric the service's side is played
 * here too. Run it with: mvn -B -q test -Dtest=ServiceBinderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceBinderExample {
    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();

        // The service's side: a component and the IBinder it hands out.
        IBinder service = new Binder();
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName("com.example", "com.example.EchoService"), service);

        // The app's side: bind from a worker thread while the main looper runs.
        Intent intent = new Intent("com.example.action.ECHO").setPackage("com.example");
        ServiceBinder binder = new ServiceBinder(context, intent, Context.BIND_AUTO_CREATE);
        FutureTask<Object> bind = new FutureTask<>(() -> binder.bind(5, TimeUnit.SECONDS));
        new Thread(bind).start();
        while (!bind.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("bound component: " + binder.getComponentName().flattenToShortString());
        System.out.println("binder is the service's: " + (bind.get() == service));
        binder.unbind();

        String text = "alpha\nbeta\ngamma\n";
        List<String> lines = StringUtils.splitLines(text);
        System.out.println("splitLines: " + lines);
        System.out.println("join: " + StringUtils.join(" | ", lines));
        System.out.println("equalsAny(beta): " + StringUtils.equalsAny("beta", lines.toArray(new String[0])));
    }
}
