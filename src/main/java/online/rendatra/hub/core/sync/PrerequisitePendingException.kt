/*
 * An exception type that only carries a message string to Exception.
 */
package online.rendatra.hub.core.sync

class PrerequisitePendingException(message: String) : Exception(message)
