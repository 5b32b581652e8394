package co.ixnoza.util.pool;

/**
 * Life-cycle callbacks for the objects that a pool holds.
 */
public interface PooledObjectFactory<T> {

    /** Called when the pool drops an object for good. */
    void destroyObject(T p);

    /** Called before an object is lent out of the pool. */
    void activateObject(T p);

    /** Called when an object comes back to the pool. */
    void passivateObject(T p);
}
