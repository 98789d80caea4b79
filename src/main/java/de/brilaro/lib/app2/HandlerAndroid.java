/*
 * Adapts Android's Handler to IHandler, either as a Handler subclass or through wrap, which
 * forwards post, postDelayed and removeCallbacks to an existing Handler.
 */
package de.brilaro.lib.app2;

import android.os.Handler;
import android.os.Looper;

import de.brilaro.core.concurrent.IHandler;

public class HandlerAndroid extends Handler implements IHandler {


    /**
     * Each call on the returned adapter goes to the captured handler, and its boolean results come
     * straight from Handler.
     */
    public static IHandler wrap(Handler handler) {
        return new IHandler() {
            @Override
            public boolean post(Runnable r) {
                return handler.post(r);
            }

            @Override
            public boolean postDelayed(Runnable r, long delayTimeout) {
                // The delay is in milliseconds, as Handler.postDelayed expects.
                return handler.postDelayed(r, delayTimeout);
            }

            @Override
            public void removeCallbacks(Runnable r) {
                handler.removeCallbacks(r);
            }
        };
    }

    /**
     * Binds to the calling thread's Looper, so that thread must already have one.
     */
    public HandlerAndroid() {
        super();
    }

    public HandlerAndroid(Callback callback) {
        super(callback);
    }

    public HandlerAndroid(Looper looper, Callback callback) {
        super(looper, callback);
    }

    public HandlerAndroid(Looper looper) {
        super(looper);
    }
}
