/*
 * Plain exception type with a message and an optional underlying cause.
 */
package hydraulic.utils.error

class UserError(message: String, cause: Throwable? = null) : Exception(message, cause)
