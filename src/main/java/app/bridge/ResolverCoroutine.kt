package app.bridge

import com.webshell.app.MainActivity

/**
 * 通过 activity 的 resolver 解析可用域名
 */
suspend fun ResolverCoroutine(activity: MainActivity): String? = activity.resolver.resolveDomain()
