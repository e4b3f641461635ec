package app.bridge

/** Whether a popup's dialog was shown, shared by PopupChromeClient and LoadingWebViewClient. */
typealias LoadingState = kotlin.jvm.internal.Ref.BooleanRef
