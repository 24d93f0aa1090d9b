// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): keeps up to size released objects for reuse.
package com.pspdfkit.framework;

public class ObjectPool<T> {
    private final Object[] pool;
    private int count;

    public ObjectPool(int size) {
        pool = new Object[size];
    }

    /** A released object, else a new one from the factory. */
    @SuppressWarnings("unchecked")
    public T acquire(Factory factory) {
        return (T) (count > 0 ? pool[--count] : factory.create());
    }

    public void release(T object) {
        if (count < pool.length) {
            pool[count++] = object;
        }
    }

    public interface Factory {
        Object create();
    }
}
