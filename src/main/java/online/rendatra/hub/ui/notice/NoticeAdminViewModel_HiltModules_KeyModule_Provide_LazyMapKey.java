/*
 * Names NoticeAdminViewModel as a string for the KeyModule binding's lazy class key.
 */
package online.rendatra.hub.ui.notice;

public final class NoticeAdminViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static NoticeAdminViewModel keepFieldType;

  public static String lazyClassKeyName = "online.rendatra.hub.ui.notice.NoticeAdminViewModel";
}
