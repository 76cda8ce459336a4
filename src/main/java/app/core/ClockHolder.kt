/*
 * Holds one WorkManager Clock, fixed at construction.
 */
package app.core

import androidx.work.Clock

class ClockHolder(
    val clock: Clock
)
