/*
 * Names FeedbackViewModel as a string for the KeyModule binding's lazy class key.
 */
package online.rendatra.hub.ui.feedback;

public final class FeedbackViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static FeedbackViewModel keepFieldType;

  public static String lazyClassKeyName = "online.rendatra.hub.ui.feedback.FeedbackViewModel";
}
