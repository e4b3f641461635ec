/*
 * Suspends while the domain lookup runs on the IO dispatcher, then continues on the caller's
 * dispatcher to act on the result.
 */
package app.bridge

import android.util.Log
import com.webshell.app.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在后台解析域名：成功则加载该域名，失败则记录日志并交给 onLoadTimeout 处理 */
suspend fun DomainCheckCoroutine(activity: MainActivity) {
    val resolvedDomain = withContext(Dispatchers.IO) {
        ResolverCoroutine(activity)
    }

    // Null is the only failure case, and returning here skips loadDomain.
    if (resolvedDomain == null) {
        Log.e("HostCheck", "No usable domain (remote + cache all failed)")
        activity.onLoadTimeout()
        return
    }

    activity.loadDomain(resolvedDomain)
}
