/*
 * Exception that carries a message and no cause; run fills it with the exit code and the command.
 */
package hydraulic.shell

class SubprocessFailed(message: String) : Exception(message)
