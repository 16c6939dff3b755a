// Stand-in for the libbox core (a Go engine not built here): the outbound groups that it reports.
package com.hiddify.core.libbox

class OutboundGroupItem(val tag: String, val type: String, val urlTestDelay: Int)

class OutboundGroup(val tag: String, val type: String, var selected: String, private val list: List<OutboundGroupItem>) {
    val items: OutboundGroupItemIterator get() = OutboundGroupItemIterator(list.iterator())
}

class OutboundGroupIterator(private val groups: Iterator<OutboundGroup>) {
    fun hasNext() = groups.hasNext()
    fun next() = groups.next()
}

class OutboundGroupItemIterator(private val items: Iterator<OutboundGroupItem>) {
    fun hasNext() = items.hasNext()
    fun next() = items.next()
}
