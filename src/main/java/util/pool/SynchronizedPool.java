/*
 * Serializes release and acquire on one private lock, so the duplicate check and the push or pop
 * happen as one step.
 */
package util.pool;

public class SynchronizedPool extends BoundedPool {
  private final Object lock = new Object();

  public SynchronizedPool(int size) {
    super(size);
  }

  @Override
  public boolean release(Object object) {
    synchronized (lock) {
      return super.release(object);
    }
  }

  @Override
  public Object acquire() {
    synchronized (lock) {
      return super.acquire();
    }
  }
}

//end class
