// Stand-in for the UI toolkit's method-channel result, which no registry here serves.
package reply

/**
 * Answers one method call: a value, an error, or that the method is unknown. The caller of the
 * channel hands it in.
 */
interface CallResult {
    fun success(result: Any?)

    fun error(
        code: String,
        message: String?,
        details: Any?,
    )

    fun notImplemented()
}
