/*
 * Fixed-capacity object pool kept as an array stack, so acquire returns the most recently released
 * object first.
 */
package util.pool;

import androidx.core.util.Pools.Pool;

public class BoundedPool implements Pool {
  private final Object[] items;
  private int size;

  public BoundedPool(int maxSize) {
    if (maxSize <= 0)
      throw new IllegalArgumentException("The max pool size must be > 0");
    this.items = new Object[maxSize];
  }

  private boolean contains(Object obj) {
    for (int i = 0; i < size; i++)
      if (items[i] == obj)
        return true;

    return false;
  }

  @Override
  public boolean release(Object obj) {
    // The duplicate check compares by identity and scans every stored item.
    if (contains(obj))
      throw new IllegalStateException("Already in the pool!");
    
    // A full pool returns false and stores nothing, so the caller keeps the object.
    if (size < items.length) {
      items[size] = obj;
      ++size;
      return true;
    }

    // Failed to return the instance to the pool
    return false;
  }

  @Override
  public Object acquire() {
    if (size > 0) {
      int lastIndex = size - 1;
      Object result = items[lastIndex];
      // Clearing the slot drops the pool's reference to the object it hands out.
      items[lastIndex] = null;
      --size;
      return result;
    }

    // The pool is empty
    return null;
  }
}

//end class
