// Stand-in for the libbox core (a Go engine not built here): the command client that the app calls.
package com.hiddify.core.libbox

import go.Seq

class CommandClient(val handler: CommandClientHandler, val options: CommandClientOptions) {
    val refnum: Int = Seq.track(this)

    /** Throws while the stand-in command server is down. */
    fun connect() = CommandServerStandIn.connect(this)

    fun disconnect() = CommandServerStandIn.disconnect(this)

    fun selectOutbound(groupTag: String, outboundTag: String) =
        CommandServerStandIn.selectOutbound(groupTag, outboundTag)

    fun urlTest(groupTag: String) = CommandServerStandIn.urlTest(groupTag)
}

class CommandClientOptions {
    val commands = mutableListOf<Int>()
    var statusInterval: Long = 0

    fun addCommand(command: Int) {
        commands.add(command)
    }
}

interface CommandClientHandler {
    fun connected()
    fun disconnected(message: String?)
    fun writeStatus(message: StatusMessage?)
    fun writeGroups(message: OutboundGroupIterator?)
    fun writeLogs(messageList: LogIterator?)
    fun clearLogs()
    fun writeConnectionEvents(message: ConnectionEvents?)
    fun initializeClashMode(modeList: StringIterator?, currentMode: String?)
    fun updateClashMode(newMode: String?)
    fun setDefaultLogLevel(level: Int)
}

/** Handed in by the core; the app reports the default interface to it. */
interface InterfaceUpdateListener {
    fun updateDefaultInterface(interfaceName: String?, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean)
}

class StatusMessage
class LogIterator
class ConnectionEvents
class StringIterator
