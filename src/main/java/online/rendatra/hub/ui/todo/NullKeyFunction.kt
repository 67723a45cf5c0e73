/*
 * Returns a function that ignores its argument and always yields null.
 */
package online.rendatra.hub.ui.todo

fun NullKeyFunction(): (Any) -> Any? = { null }
