package app.scheduling

import app.persistence.MetricsStore

/** The uploader's side of the metrics reset: the store whose drop counters it clears. */
class Uploader(val metricsStore: MetricsStore)
