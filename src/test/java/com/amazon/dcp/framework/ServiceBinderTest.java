/*
 * Checks ServiceBinder against Robolectric's shadow of the application, which answers bindService
 * with a fixed component and Binder and records the connections passed to bindService and
 * unbindService. Each test binds from a worker thread. The shadow delivers the connection callback
 * through the main looper, so tests that want the bind to finish idle that looper, and tests that
 * want it to hang leave it alone. Outcomes are read from what bind returns or throws and from the
 * connections the shadow saw released.
 */
package com.amazon.dcp.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ServiceBinderTest {
    private static final String ACTION = "com.example.action.ECHO";

    private final Intent mIntent = new Intent(ACTION).setPackage("com.example");
    private final ComponentName mComponent = new ComponentName("com.example", "com.example.EchoService");
    private final IBinder mService = new Binder();

    private ShadowApplication mHost;
    private ServiceBinder mBinder;

    @Before
    public void setUp() {
        Application application = RuntimeEnvironment.getApplication();
        this.mHost = shadowOf(application);
        // Makes bindService on the application report mComponent as connected, with mService as
        // its binder, unless a test declares the action unbindable.
        this.mHost.setComponentNameAndServiceForBindService(this.mComponent, this.mService);
        this.mBinder = new ServiceBinder(application, this.mIntent, Context.BIND_AUTO_CREATE);
    }

    /**
     * Starts bind on a worker thread, as callers must.
     */
    private FutureTask<Object> startBind(long timeoutTime, TimeUnit timeoutUnit) {
        // bind blocks until it is connected or times out, so it runs off the test thread. The
        // FutureTask carries its result or exception back.
        FutureTask<Object> task = new FutureTask<>(() -> this.mBinder.bind(timeoutTime, timeoutUnit));
        new Thread(task).start();
        return task;
    }

    /**
     * Binds on a worker thread while running the main looper, and gives what bind returned or
     * throws what it threw.
     */
    private Object bind() throws Exception {
        FutureTask<Object> task = this.startBind(5, TimeUnit.SECONDS);
        // The shadow queues the connection callback on the main looper, which only runs when idled
        // here. The loop stops once the task is done.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            // Unwrapping lets tests catch IllegalStateException or TimeoutException directly
            // rather than ExecutionException.
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void bindGivesTheServiceAndItsComponent() throws Exception {
        assertSame(this.mService, this.bind());
        assertSame(this.mService, this.mBinder.getService());
        assertEquals(this.mComponent, this.mBinder.getComponentName());
        // A successful bind keeps its connection, so nothing has been unbound yet.
        assertTrue(this.mHost.getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void refusedBindGivesNullAndReleasesTheConnection() throws Exception {
        // Makes bindService return false for ACTION, so no connection callback ever comes.
        this.mHost.declareActionUnbindable(ACTION);

        assertNull(this.bind());
        assertEquals(1, this.mHost.getUnboundServiceConnections().size());
    }

    @Test
    public void unansweredBindTimesOutNotBeforeTheTimeGivenAndReleasesTheConnection() throws Exception {
        // The looper is never idled here, so the callback never arrives and only the 1-second
        // timeout can end bind. For example, a bind that gave up after 0.9 s would fail the
        // elapsed-time check below.
        long start = System.nanoTime();
        FutureTask<Object> task = this.startBind(1, TimeUnit.SECONDS);
        try {
            task.get();
            fail("bind returned without a connection");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof TimeoutException);
        }
        assertTrue(System.nanoTime() - start >= TimeUnit.SECONDS.toNanos(1));
        assertEquals(1, this.mHost.getUnboundServiceConnections().size());
    }

    @Test
    public void bindIsRefusedOnTheMainThreadAndASecondTime() throws Exception {
        try {
            // The test thread is Robolectric's main thread, so this direct call must be refused.
            this.mBinder.bind(1, TimeUnit.SECONDS);
            fail("bind ran on the main thread");
        } catch (IllegalStateException expected) {
        }

        this.bind();
        try {
            this.bind();
            fail("bind ran twice");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void unbindReleasesTheConnectionOnce() throws Exception {
        this.bind();

        this.mBinder.unbind();
        // The second unbind must not release again, so the unbound count stays at 1.
        this.mBinder.unbind();

        assertEquals(1, this.mHost.getUnboundServiceConnections().size());
    }

    @Test
    public void unbindWakesAWaitingBind() throws Exception {
        FutureTask<Object> task = this.startBind(10, TimeUnit.SECONDS);
        // Polls until bindService has registered the connection, so the unbind below hits a bind
        // that is already waiting rather than running before it.
        while (this.mHost.getBoundServiceConnections().isEmpty()) {
            Thread.sleep(10);
        }

        this.mBinder.unbind();

        // A 5-second cap, well under the 10-second bind timeout, shows that unbind woke the
        // waiting bind, not the timeout.
        assertNull(task.get(5, TimeUnit.SECONDS));
        assertEquals(1, this.mHost.getUnboundServiceConnections().size());
    }

    @Test
    public void disconnectAfterBindReleasesTheConnection() throws Exception {
        this.bind();
        // Index 0 is the connection handed to bindService, since only one bind ran.
        ServiceConnection connection = this.mHost.getBoundServiceConnections().get(0);

        // Simulates the service going away after the bind. ServiceBinder must answer by unbinding
        // this same connection.
        connection.onServiceDisconnected(this.mComponent);

        assertEquals(connection, this.mHost.getUnboundServiceConnections().get(0));
    }
}
