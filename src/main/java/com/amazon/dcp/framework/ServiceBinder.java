package com.amazon.dcp.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manages bindings to services. All calls happen in the context of the calling thread unless otherwise documented.
 */
public class ServiceBinder {
    /**
     * Log tag.
     */
    private static final String TAG = ServiceBinder.class.getName();

    /**
     * Used to serialize all access to this object.
     */
    private final ReentrantLock mLock = new ReentrantLock();

    /**
     * Notified when our state changes.
     */
    private final Condition mStateChanged = this.mLock.newCondition();

    /**
     * Context we are running in.
     */
    private final Context mContext;

    /**
     * The service to bind to.
     */
    private final Intent mIntent;

    /**
     * Bind flags.
     */
    private final int mFlags;

    /**
     * State.
     */
    private State mState = State.Prebind;

    /**
     * Bound component.
     */
    private ComponentName mBoundComponent;

    /**
     * Service connection for our service.
     */
    private ServiceConnection mConnection;

    /**
     * The retval of the binding operation.
     */
    private Object mRetval;

    public ServiceBinder(Context context, Intent intent, int flags) {
        this.mContext = context;
        this.mIntent = intent;
        this.mFlags = flags;
    }

    /**
     * Bind to the service.
     * 
     * @return The bound service.
     * @throws InterruptedException
     *             If the calling thread is interrupted while blocked.
     * @throws TimeoutException
     *             If the bind fails to complete before the specified timeout period elapsed.
     */
    public Object bind(long timeoutTime, TimeUnit timeoutUnit) throws InterruptedException, TimeoutException {
        // Blocks until the connection callback arrives, and ServiceConnection callbacks are
        // delivered on the main thread, so waiting there could only end in a timeout.
        this.enforceNotMainThread();

        this.mLock.lock();
        try {
            // The lock is held for the whole bind; the await in waitForBind releases it so the
            // connection callback can run.
            return this.unsafeBind(new Timeout(this.mContext, timeoutTime, timeoutUnit));
        } finally {
            this.mLock.unlock();
        }
    }

    /**
     * Bind to the service. Must only be called once for a particular instance of this class.
     */
    private Object unsafeBind(Timeout timeoutManager) throws InterruptedException, TimeoutException {
        this.enforceState(State.Prebind, "Cannot use a BoundServiceHolder instance more than once.");

        // A timeout or a failed bind request leaves this false, so the finally block releases any
        // pending connection.
        boolean successful = false;
        try {
            if (this.startBind()) {
                this.waitForBind(timeoutManager);
            }

            successful = true;
        } catch (BindFailedException e) {
            Log.e(TAG, String.format("Failed to bind service: %s", this.mIntent.toString()), e);
        } finally {
            if (!successful) {
                this.safeUnbind();
            }
        }

        // May be null if unbind ran while the bind was still pending.
        return this.mRetval;
    }

    /**
     * Calls this.unbind(), ignores exceptions.
     */
    private void safeUnbind() {
        try {
            this.unbind();
        } catch (Exception e) {
            Log.e(TAG, "Failed to unbind service", e);
        }
    }

    /**
     * Bind to the service. Called on a worker thread.
     * 
     * @return True if an asynchronous bind operation was started.
     * @throws BindFailedException
     *             If the bind request could not be sent.
     */
    private boolean startBind() throws BindFailedException {
        assert this.mLock.isHeldByCurrentThread();

        // The callbacks take the same lock, so they wait until the binding thread is inside await
        // or has returned.
        this.mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder.this.mLock.lock();
                try {
                    // Ignore connections that arrive after the bind was abandoned.
                    if (ServiceBinder.this.mState != State.Binding) {
                        return;
                    }

                    ServiceBinder.this.mRetval = service;
                    ServiceBinder.this.mBoundComponent = name;
                    ServiceBinder.this.mState = State.Bound;
                    ServiceBinder.this.mStateChanged.signalAll();
                } finally {
                    ServiceBinder.this.mLock.unlock();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.w(TAG, name.getShortClassName() + " service has disconnected");

                ServiceBinder.this.mLock.lock();
                try {
                    // A disconnect while still Binding is ignored, so the caller keeps waiting for
                    // a connection.
                    if (ServiceBinder.this.mState != State.Binding) {
                        // The service went away after binding; release the connection.
                        ServiceBinder.this.unbind();
                    }
                } finally {
                    ServiceBinder.this.mLock.unlock();
                }
            }
        };

        boolean sentBindRequest = false;
        boolean succeeded = false;

        try {
            // Set before bindService so that a callback arriving at any time finds the Binding
            // state.
            this.mState = State.Binding;
            sentBindRequest = this.mContext.bindService(this.mIntent, this.mConnection, this.mFlags);
            succeeded = true;
        } finally {
            if (!succeeded) {
                // Only reached if bindService throws; a false return leaves the state at Binding,
                // so the caller's safeUnbind still calls unbindService.
                this.mState = State.Unbound;
                Log.e(TAG, "Reporting Failed Metrics, due to failed binding");
            }
        }

        if (!sentBindRequest) {
            throw new BindFailedException();
        }

        return true;
    }

    /**
     * Wait for the bind operation to be complete.
     */
    private void waitForBind(Timeout timeoutManager) throws TimeoutException, InterruptedException {
        assert this.mLock.isHeldByCurrentThread();

        // A loop rather than a single await handles spurious wakeups; a signal from unbind also
        // ends it, because the state is then no longer Binding.
        while (this.mState == State.Binding) {
            long timeLeft = timeoutManager.getRemainingTime();
            // await returns false when the remaining time runs out before a signal arrives.
            if (timeLeft <= 0 || !this.mStateChanged.await(timeLeft, timeoutManager.getTimeoutUnit())) {
                Log.e(TAG, "Timeout binding service.");
                throw new TimeoutException();
            }
        }
    }

    /**
     * Unbind from the service if it is binding or bound.
     */
    public void unbind() {
        this.mLock.lock();
        try {
            // Calls in Prebind or Unbound do nothing, so repeated calls are harmless.
            if (this.mState == State.Binding || this.mState == State.Bound) {
                this.mContext.unbindService(this.mConnection);
                this.mState = State.Unbound;
                // Wakes a thread blocked in waitForBind, which then returns without a service.
                this.mStateChanged.signalAll();
            }
        } finally {
            this.mLock.unlock();
        }
    }

    /**
     * @return The service returned by the bind operation, or null if none was received.
     */
    public Object getService() {
        this.mLock.lock();
        try {
            // Null until onServiceConnected has run.
            return this.mRetval;
        } finally {
            this.mLock.unlock();
        }
    }

    /**
     * @return The name of the component that was bound.
     */
    public ComponentName getComponentName() {
        this.mLock.lock();
        try {
            return this.mBoundComponent;
        } finally {
            this.mLock.unlock();
        }
    }

    /**
     * Enforces that current thread is not the main thread.
     */
    private void enforceNotMainThread() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("Cannot call this method on the main thread.");
        }
    }

    /**
     * Enforces the state of this object.
     * 
     * @param requiredState
     *            The required state.
     * @param exceptionMessage
     *            The message to use for the exception if the object is not in the required state.
     */
    private void enforceState(State requiredState, String exceptionMessage) {
        assert this.mLock.isHeldByCurrentThread();
        if (this.mState != requiredState) {
            throw new IllegalStateException(exceptionMessage);
        }
    }

    /**
     * State.
     */
    private enum State {
        /**
         * Before anything happens. bind has not yet been called.
         */
        Prebind,

        /**
         * The bind operation is in progress.
         */
        Binding,

        /**
         * The service is bound.
         */
        Bound,

        /**
         * The service is not bound, either because the bind failed or the binding was released.
         */
        Unbound,
    }

    /**
     * Exception thrown when bind could not be registered.
     */
    private static class BindFailedException extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
