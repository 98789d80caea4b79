package de.brilaro.android.core.modules.activity;

import de.brilaro.android.core.ui.Futures;
import de.brilaro.core.concurrent.IFutureMessageFactory;
import de.brilaro.core.concurrent.ListenableFuture;

import java.util.concurrent.Future;

/**
 * A module that shows the user what a running task does: a wait or progress dialog while it runs,
 * an error dialog when it fails.
 */
public interface IModFutureHandler {
    <E> void handleFuture(ListenableFuture<E> future, IFutureMessageFactory msgFactory);

    /**
     * Takes a plain Future; unlike the ListenableFuture overloads, it returns no TaskControl to
     * attach a callback to.
     */
    void handleFuture(Future<?> future, IFutureMessageFactory msgFactory);

    <E> Futures.TaskControl<E> handleFuture(ListenableFuture<E> future, Futures.ViewOptions viewOptions);

    <E> Futures.TaskControl<E> handleFuture(ListenableFuture<E> future, Futures.ViewOptions viewOptions, Runnable tryagain, Runnable cancel);
}
