package com.fenralia.app.user.controller;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public abstract class BaseController implements IDispose {

    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Throws at once on a null class, so no request is made for it.
     */
    protected void checkClassRef(Class<?> clz) {
        if (clz == null) {
            throw new IllegalArgumentException("clz must not be null");
        }
    }

    @Override
    public void dispose() {
        disposables.clear();
    }

    /**
     * Observes one request of this controller, so that dispose() can cancel it.
     */
    public abstract class BaseObserver<T> implements Observer<T> {

        @Override
        public void onSubscribe(Disposable d) {
            disposables.add(d);
        }

        @Override
        public void onComplete() {
        }
    }
}
