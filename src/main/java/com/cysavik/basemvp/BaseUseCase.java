/*
 * Base for reactive use cases. A subclass builds a Flowable for each parameter; the base
 * subscribes it on subscribeScheduler and delivers results on observeScheduler. Every subscription
 * is kept in one shared CompositeDisposable, so dispose() cancels them all together.
 */
package com.cysavik.basemvp;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subscribers.DisposableSubscriber;
import io.reactivex.functions.Consumer;

public abstract class BaseUseCase<ResultType, ParameterType> {

    /**
     * Public and mutable; a change affects only subscriptions made afterwards.
     */
    public Scheduler observeScheduler;
    public Scheduler subscribeScheduler;
    public final CompositeDisposable disposables = new CompositeDisposable();

    public BaseUseCase(Scheduler subscribeScheduler, Scheduler observeScheduler) {
        this.subscribeScheduler = subscribeScheduler;
        this.observeScheduler = observeScheduler;
    }

    /**
     * DisposableSubscriber implements Disposable, so the observer itself is added to the
     * composite. The returned composite is the field shared by all calls, not a new one.
     */
    public final CompositeDisposable executeWith(ParameterType parameter, DisposableSubscriber<ResultType> observer) {
        CompositeDisposable disposables = this.disposables;
        buildObservable(parameter)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(observer);
        disposables.add((Disposable) observer);

        return this.disposables;
    }

    protected abstract Flowable<ResultType> buildObservable(ParameterType request);

    protected Flowable<ResultType> defaultObservable() {
        return null;
    }

    /**
     * Uses defaultObservable as it comes, without applying either scheduler; errors are only
     * printed.
     */
    public final void subscribeDefault(Consumer<? super ResultType> observer) {
        Consumer<Throwable> action = (Throwable throwable) -> throwable.printStackTrace();
        disposables.add(defaultObservable().subscribe(observer, action));
    }

    public final void subscribe(ParameterType request, Consumer<? super ResultType> observer) {
        Consumer<Throwable> action = (Throwable throwable) -> throwable.printStackTrace();
        subscribeWithError(request, observer, action);

    }

    public final void subscribeWithError(ParameterType request, Consumer<? super ResultType> observer, Consumer<? super Throwable> errorConsumer) {
        disposables.add(buildObservable(request)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(observer, errorConsumer));
    }

    /**
     * Executes use case without parameter and subscribes to `observer`
     * @param observer observer to subscribe
     */
    public final void subscribeNoParams (Consumer<? super ResultType> observer) {
        // Passes null as the parameter, so buildObservable must accept null here.
        subscribe(null, observer);
    }

    /**
     * clear() disposes every held subscription and leaves the composite usable for later
     * subscriptions.
     */
    public void dispose() {
        disposables.clear();
    }
}
