package app.bridge

import com.webshell.app.MainActivity

/** 挂起直到 activity 的 readyDeferred 完成；若其异常完成则抛出该异常 */
suspend fun ConnectionWaitCoroutine(activity: MainActivity) {
    // Returns at once if readyDeferred has already completed.
    activity.readyDeferred.await()
}
