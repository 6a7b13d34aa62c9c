// Stand-in for a compat helper library's service starter, which no registry here serves.
package compat

import android.content.Context
import android.content.Intent

object ServiceStarter {
    /**
     * Starts the intent's service as a foreground service (Android O and later).
     */
    fun startForeground(
        context: Context,
        intent: Intent,
    ) {
        context.startForegroundService(intent)
    }
}
