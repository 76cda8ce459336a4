package app.lambda

/** A completion callback that is told whether the work succeeded. */
typealias SuccessCallback = (Boolean) -> Unit
