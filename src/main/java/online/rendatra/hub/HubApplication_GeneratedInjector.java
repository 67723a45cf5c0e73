/*
 * A single-method contract through which SingletonC injects a HubApplication's members.
 */
package online.rendatra.hub;

public interface HubApplication_GeneratedInjector {
    void injectHubApplication(HubApplication hubApplication);
}
