/*
 * Names NoticeViewModel as a string for the BindsModule binding's lazy class key.
 */
package online.rendatra.hub.ui.notice;

public final class NoticeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static NoticeViewModel keepFieldType;

  public static String lazyClassKeyName = "online.rendatra.hub.ui.notice.NoticeViewModel";
}
