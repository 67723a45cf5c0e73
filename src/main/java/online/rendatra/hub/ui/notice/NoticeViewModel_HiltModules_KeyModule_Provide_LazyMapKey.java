/*
 * Names NoticeViewModel as a string for the KeyModule binding's lazy class key.
 */
package online.rendatra.hub.ui.notice;

public final class NoticeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static NoticeViewModel keepFieldType;

  public static String lazyClassKeyName = "online.rendatra.hub.ui.notice.NoticeViewModel";
}
