package com.talnolin.app.ui

/**
 * [FoodScreen] 内部使用。
 */
private object DefaultItemKey : (Any?) -> Any? {
    // 默认内容类型：对所有项返回 null。
    override fun invoke(ignored: Any?): Any? = null
}
