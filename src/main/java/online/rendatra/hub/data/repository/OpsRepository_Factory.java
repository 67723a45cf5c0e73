/*
 * Creates OpsRepository objects, which need no dependencies; create() returns one shared factory
 * held in a nested class, while get() still builds a new repository on each call.
 */
package online.rendatra.hub.data.repository;

import dagger.internal.Factory;

public final class OpsRepository_Factory implements Factory<OpsRepository> {
  @Override
  public OpsRepository get() {
    return newInstance();
  }

  public static OpsRepository_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OpsRepository newInstance() {
    return new OpsRepository();
  }

  /**
   * The JVM initializes this holder class the first time INSTANCE is read, so the shared factory
   * is built lazily and only once, without explicit locking.
   */
  private static final class InstanceHolder {
    static final OpsRepository_Factory INSTANCE = new OpsRepository_Factory();
  }
}
