// Stand-in for the libbox core (a Go engine not built here): its command server, which a caller
// plays by setting it up or down and giving it the outbound groups.
package com.hiddify.core.libbox

object CommandServerStandIn {
    /** The command that asks for outbound groups. */
    const val COMMAND_GROUP = 2

    @Volatile var up = false
    private var groups: List<OutboundGroup> = emptyList()
    val clients = mutableListOf<CommandClient>()

    /** The groups that urlTest was asked for, in order. */
    val urlTests = mutableListOf<String>()

    @Synchronized fun setGroups(list: List<OutboundGroup>) {
        groups = list
        clients.forEach(::writeGroups)
    }

    @Synchronized fun connect(client: CommandClient) {
        if (!up) throw Exception("command server is down")
        clients.add(client)
        client.handler.connected()
        writeGroups(client)
    }

    @Synchronized fun disconnect(client: CommandClient) {
        if (clients.remove(client)) client.handler.disconnected(null)
    }

    @Synchronized fun selectOutbound(groupTag: String, outboundTag: String) {
        val group = groups.find { it.tag == groupTag } ?: throw Exception("group not found: $groupTag")
        group.selected = outboundTag
        clients.forEach(::writeGroups)
    }

    @Synchronized fun urlTest(groupTag: String) {
        urlTests.add(groupTag)
    }

    private fun writeGroups(client: CommandClient) {
        if (COMMAND_GROUP in client.options.commands) client.handler.writeGroups(OutboundGroupIterator(groups.iterator()))
    }
}
