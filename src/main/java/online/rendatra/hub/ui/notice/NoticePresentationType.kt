/*
 * Lists three notice presentation styles: dialog, bottom sheet and banner.
 */
package online.rendatra.hub.ui.notice

enum class NoticePresentationType { DIALOG, BOTTOM_SHEET, BANNER }
