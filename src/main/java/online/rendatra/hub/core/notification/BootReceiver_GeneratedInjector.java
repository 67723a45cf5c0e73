/*
 * Entry point through which a BootReceiver gets its fields filled in.
 */
package online.rendatra.hub.core.notification;

public interface BootReceiver_GeneratedInjector {
  void injectBootReceiver(BootReceiver bootReceiver);
}
