package app.profile.actions

/** The same success handling as [ProfileTaskSuccessHandler], under the name the other callers use. */
class ProfileTaskSuccessListener(target: Any, kind: Int) : ProfileTaskSuccessHandler(target, kind)
