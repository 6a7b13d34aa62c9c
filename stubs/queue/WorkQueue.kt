// Stand-in for the UI toolkit's task queue, which no registry here serves.
package queue

import java.util.concurrent.LinkedBlockingQueue

/**
 * Runs the work handed to it one item at a time on its own thread.
 */
class WorkQueue : Thread() {
    private val work = LinkedBlockingQueue<Runnable>()

    init {
        isDaemon = true
        start()
    }

    fun execute(item: Runnable) = work.put(item)

    override fun run() {
        while (true) work.take().run()
    }
}
