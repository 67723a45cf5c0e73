/*
 * Names FeedbackViewModel as a string for the BindsModule binding's lazy class key.
 */
package online.rendatra.hub.ui.feedback;

public final class FeedbackViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static FeedbackViewModel keepFieldType;

  public static String lazyClassKeyName = "online.rendatra.hub.ui.feedback.FeedbackViewModel";
}
