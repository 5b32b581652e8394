package co.ixnoza.util.pool;

/**
 * Default no-operation implementation of {@link PooledObjectFactory} to simplify
 * implementation.
 *
 */
public abstract class DefaultPooledObjectFactory<T> implements PooledObjectFactory<T> {

    /** No-op {@inheritDoc} */
    @Override
    public void destroyObject(T p) {
        // Ignored by default.
    }

    /** No-op {@inheritDoc} */
    @Override
    public void activateObject(T p) {
        // Ignored by default.
    }

    /**
     * No-op {@inheritDoc}
     *
     * @param p ignored
     */
    @Override
    public void passivateObject(T p) {
        // Ignored by default.
    }
}
