/*
 * An empty final class with no members, state or behavior.
 */
package online.rendatra.hub;

public final class HubApplication_ComponentTreeDeps {
}
