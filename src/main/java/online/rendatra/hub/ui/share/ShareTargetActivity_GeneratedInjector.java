/*
 * Declares the one hook through which ShareTargetActivity's fields get injected.
 */
package online.rendatra.hub.ui.share;

public interface ShareTargetActivity_GeneratedInjector {

    // 生成的注入调用
    void injectShareTargetActivity(ShareTargetActivity shareTargetActivity);
}
