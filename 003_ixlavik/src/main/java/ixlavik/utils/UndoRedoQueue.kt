package ixlavik.utils

/**
 * A queue that implements undo-redo functionality for [UndoRedoAction]s with a context of type [C].
 *
 * @param [contextProvider] a function that is invoked every time a context is needed,
 *                          either to [UndoRedoAction.perform] or to [UndoRedoAction.revert] an action.
 */
class UndoRedoQueue<C : Any>(val contextProvider: () -> C) {
    /**
     * Actions below index are performed and can be undone; actions from index onward were undone
     * and can be redone.
     */
    private val actions = arrayListOf<UndoRedoAction<in C>>()
    /**
     * Always between 0 and actions.size; it counts the performed actions.
     */
    private var index = 0

    /**
     * Performs the [action] and then appends it to the queue.
     *
     * @param [action] the action to be performed
     */
    suspend fun performAndAppend(action: UndoRedoAction<in C>) {
        val context = contextProvider()
        // The action is appended only after perform returns, so an action that throws never enters
        // the queue.
        action.perform(context)
        append(action)
    }

    /**
     * Passes the last performed action (if any) to [merge] and performs and appends the action it returns.
     * If [merge] reports that a merge occurred, the returned action replaces the last performed action.
     *
     * @param [merge] takes the action to be merged with and returns a pair with the action after the merge
     *                and a merge occurrence status.
     */
    suspend fun performAndMergeOrAppend(merge: (UndoRedoAction<in C>?) -> Pair<UndoRedoAction<in C>, Boolean>) {
        // Getting the action before index, not the list's last one, means an undone action is
        // never offered for merging.
        val (mergedAction, replace) = merge(actions.getOrNull(index - 1))
        if (replace) {
            // A merge reported with no previous action is rejected before index could go negative.
            if (index == 0) {
                throw IllegalStateException("No last action; it can't be replaced")
            }
            // Stepping back makes the append below drop the old last action and any redo history.
            index--
        }
        try {
            performAndAppend(mergedAction)
        } catch (e: Throwable) {
            // The merged action never entered the queue, so the old last action still counts as performed.
            if (replace) index++
            throw e
        }
    }

    /**
     * Provides a scope for the composite undo-redo action's [perform][UndoRedoAction.perform] operations
     * to perform an action and add it as a step of the composite undo-redo action.
     *
     * @param [C] the type of the context in which the composite undo-redo action's parts are to be executed
     */
    interface CompositeUndoRedoScope<C : Any> {
        /**
         * Performs the [action] and adds it as a step to the composite undo-redo action.
         *
         * @param [action] the undo-redo action to be performed
         */
        suspend fun performAndAddStep(action: UndoRedoAction<in C>)
    }

    /**
     * Appends a composite undo-redo action to the queue that incorporates all the latter's (undo-)redo logic.
     * The composite undo-redo action doesn't exist if there are no performed actions in the [CompositeUndoRedoScope].
     *
     * An [action][UndoRedoAction] performed in the [CompositeUndoRedoScope] is viewed as an undo-redo action step.
     *
     * @param [block] the part of the function that is to be executed within the scope of [CompositeUndoRedoScope]
     */
    suspend fun performAndAppendComposite(block: suspend CompositeUndoRedoScope<C>.() -> Unit) {
        val steps = arrayListOf<UndoRedoAction<in C>>()
        val scope = object : CompositeUndoRedoScope<C> {
            override suspend fun performAndAddStep(action: UndoRedoAction<in C>) {
                // A fresh context is requested for each step, as contextProvider is invoked every
                // time one is needed.
                val context = contextProvider()
                action.perform(context)
                steps.add(action)
            }
        }
        // If block throws, the steps already performed stay applied but nothing is appended to the
        // queue.
        scope.block()
        // An empty composite would add an undo entry that does nothing.
        if (steps.isEmpty()) {
            return
        }

        // Redoing performs the steps in order; undoing reverts them in reverse order
        val compositeAction = object : UndoRedoAction<C> {
            override suspend fun perform(context: C) {
                for (step in steps) {
                    step.perform(context)
                }
            }

            override suspend fun revert(context: C) {
                for (step in steps.asReversed()) {
                    step.revert(context)
                }
            }
        }
        // Append rather than performAndAppend, because every step has already been performed
        // through the scope.
        append(compositeAction)
    }

    /**
     * Appends the action that was not explicitly performed.
     */
    fun append(action: UndoRedoAction<in C>) {
        // A new action discards every undone action, so redo history is lost once anything is
        // appended.
        actions.removeTailFrom(index)
        actions.add(action)
        index++
    }

    /**
     * Undoes the last performed action if there is one.
     *
     * @return returns a Boolean indicating the status of the operation; true if there was action to be undone and false otherwise
     */
    suspend fun undo(): Boolean {
        if (index == 0) {
            return false
        }

        val context = contextProvider()
        val lastAction = actions[index - 1]
        lastAction.revert(context)
        // Decremented only after revert succeeds, so a failing revert leaves the action still
        // counted as performed.
        index--

        return true
    }

    /**
     * Redoes the last undone action if there is one.
     *
     * @return returns a Boolean indicating the status of the operation; true if there was action to be redone and false otherwise
     */
    suspend fun redo(): Boolean {
        if (index == actions.size) {
            return false
        }

        val context = contextProvider()
        val lastAction = actions[index]
        lastAction.perform(context)
        // Incremented only after perform succeeds, so a failing redo can be retried.
        index++

        return true
    }

    /**
     * Checks if no actions have been appended to the queue, namely if the queue is empty.
     */
    val isEmpty: Boolean
        get() {
            // This is also true when actions were undone, as long as they are still held for redo.
            return actions.isEmpty()
        }

    /**
     * Removes all the appended actions from the queue.
     */
    fun clear() {
        actions.clear()
        index = 0
    }
}
