/*
 * Subclasses supply computeValue and subscribeSource, and subscribeActual is final, so every
 * subscriber gets the same wiring order.
 */
package unnamed;

/**
 * 订阅后立即发送当前值
 */
public abstract class ObservableValue<T> extends io.reactivex.Observable<T> {
    public abstract T computeValue();

    public abstract void subscribeSource(io.reactivex.Observer<? super T> observer);

    @Override
    protected final void subscribeActual(io.reactivex.Observer<? super T> observer) {
        subscribeSource(observer);
        // Runs after subscribeSource, so anything the source emits synchronously while subscribing
        // arrives before this value.
        observer.onNext(computeValue());
    }
}
