/*
 * Runs server-side configuration tasks one at a time and holds back other work until they are all
 * done. addTask queues a task and clears isComplete, and beginTasks starts the first one. Each
 * task ends itself by calling finishTask with its key, and nextTask then starts the next task.
 * When the queue is empty, nextTask marks the phase complete and runs every deferred action in
 * order. deferIfNeeded runs an action at once after completion and otherwise queues it through
 * defer.
 */
package uwu.serenity.kittynetwork.configuration

import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

import net.minecraft.class_2561
import net.minecraft.class_3244

import uwu.serenity.kittynetwork.InternalApi
import uwu.serenity.kittynetwork.api.configuration.ConfigurationContext
import uwu.serenity.kittynetwork.api.configuration.ConfigurationTask

@InternalApi
abstract class PseudoConfigurationNetworkManager(val listener: class_3244) : ConfigurationContext.Server {

    private val taskQueue: Queue<ConfigurationTask> = ConcurrentLinkedQueue()
    @Volatile
    private var currentTask: ConfigurationTask? = null

    @Volatile
    var isComplete = false
        private set

    private val deferredActions: Queue<Runnable> = ConcurrentLinkedQueue()

    @PublishedApi
    internal fun defer(action: Runnable) {
        // The action that brings the queue to 300 disconnects the connection, and is still queued.
        deferredActions.offer(action)
        if (deferredActions.size >= 300) {
            listener.method_14367(class_2561.method_43470("Too many deferred actions created in network configuration phase. Some mods are probably broken"))
        }
        // The tasks may have completed, and the queue drained, after the caller found them incomplete.
        if (isComplete) tasksCompleted()
    }

    inline fun deferIfNeeded(crossinline action: () -> Unit) {
        if (isComplete) {
            action()
        } else {
            defer { action() }
        }
    }

    @InternalApi
    fun addTask(task: ConfigurationTask) {
        // Adding a task after completion reopens the phase, so later deferIfNeeded calls queue
        // their actions again until the new task finishes.
        isComplete = false
        taskQueue.offer(task)
    }

    override fun finishTask(key: ConfigurationTask.Key) {
        val task = currentTask
        // For example, if task A is running and finishTask is called with B's key, this throws and
        // A stays current.
        check(task != null && key == task.key) { "Tried to finish configuration task $key while other task ${task?.key} is active" }
        currentTask = null
        nextTask()
    }

    fun beginTasks() {
        // Skips starting while a task is already running, which would otherwise fail the check in
        // nextTask.
        if (currentTask == null) {
            nextTask()
        }
    }

    private fun nextTask() {
        check(currentTask == null) { "Task already running ${currentTask?.key}" }
        val task = taskQueue.poll()
        // An empty queue ends the phase, which also happens when beginTasks is called before any
        // task has been added.
        if (task == null) {
            tasksCompleted()
        } else {
            currentTask = task
            task.run(this)
        }
    }

    private fun tasksCompleted() {
        isComplete = true
        var action: Runnable?
        do {
            // Polling goes on until the queue is empty, so actions queued while this loop runs are
            // run as well.
            action = deferredActions.poll()
            action?.run()
        } while (action != null)
    }

    override fun disconnect(message: class_2561) {
        listener.method_14367(message)
    }

    @InternalApi
    interface Provider<C : PseudoConfigurationNetworkManager> {

        fun createTaskManager(listener: class_3244): C
    }

}
