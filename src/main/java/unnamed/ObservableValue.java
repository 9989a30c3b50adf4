package unnamed;

/**
 * 订阅后立即发送当前值
 */
public abstract class ObservableValue<T> extends c10<T> {
    public abstract T computeValue();

    public abstract void subscribeSource(e10<? super T> observer);

    /**
     * The observer is attached to the source before computeValue runs.
     */
    @Override
    public final void p(e10<? super T> observer) {
        subscribeSource(observer);
        observer.d(computeValue());
    }
}
