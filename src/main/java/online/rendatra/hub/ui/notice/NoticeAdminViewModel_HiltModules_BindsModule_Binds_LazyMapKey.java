/*
 * Names NoticeAdminViewModel as a string for the BindsModule binding's lazy class key.
 */
package online.rendatra.hub.ui.notice;

public final class NoticeAdminViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static NoticeAdminViewModel keepFieldType;

  public static String lazyClassKeyName = "online.rendatra.hub.ui.notice.NoticeAdminViewModel";
}
