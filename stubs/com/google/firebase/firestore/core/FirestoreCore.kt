// Stand-in for Firestore's client core (firebase-firestore, not served): transaction reads, the client's user and index settings, stop-bound listeners.
package com.google.firebase.firestore.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.auth.User

/** Remembers what a transaction read, so a document that changed between two reads aborts it. */
class Transaction {
    private val readVersions = HashMap<String, Map<String, Any?>?>()

    companion object {
        /** A lookup finished: record each document read; the task is handed on. */
        @JvmStatic
        @Throws(FirebaseFirestoreException::class)
        fun a(transaction: Transaction, task: Task<*>): Task<*> {
            if (task.isSuccessful) for (doc in task.result as Iterable<*>) {
                val snapshot = doc as DocumentSnapshot
                val path = snapshot.reference.path
                val seen = transaction.readVersions
                if (path in seen && seen[path] != snapshot.data) {
                    throw FirebaseFirestoreException("Document version changed between two reads.", FirebaseFirestoreException.Code.ABORTED)
                }
                seen[path] = snapshot.data
            }
            return task
        }
    }
}

class FirestoreClient {
    @Volatile var user: User? = null
        private set
    @Volatile var fieldIndexes: List<*> = emptyList<Any>()
        private set

    companion object {
        /** Waiting for pending writes: the in-memory store has none, so the wait is over at once. */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun s(client: FirestoreClient, source: TaskCompletionSource<*>) {
            (source as TaskCompletionSource<Any?>).setResult(null)
        }

        /** The signed-in user changed. */
        @JvmStatic
        fun t(client: FirestoreClient, user: User) {
            client.user = user
        }

        /** New field index settings. */
        @JvmStatic
        fun q(client: FirestoreClient, indexes: List<*>) {
            client.fieldIndexes = indexes
        }
    }
}

/** Runs a callback once when an activity stops (listeners bound to an activity are removed then). */
object ActivityScope {
    @JvmStatic
    fun a(activity: FragmentActivity, onStop: Runnable) = onStopOnce(activity, onStop)

    @JvmStatic
    fun b(activity: Activity, onStop: Runnable) {
        if (activity is LifecycleOwner) return onStopOnce(activity, onStop)
        activity.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStopped(a: Activity) {
                if (a !== activity) return
                activity.application.unregisterActivityLifecycleCallbacks(this)
                onStop.run()
            }
            override fun onActivityCreated(a: Activity, state: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, state: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }

    private fun onStopOnce(owner: LifecycleOwner, onStop: Runnable) {
        owner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event != Lifecycle.Event.ON_STOP) return
                source.lifecycle.removeObserver(this)
                onStop.run()
            }
        })
    }
}
