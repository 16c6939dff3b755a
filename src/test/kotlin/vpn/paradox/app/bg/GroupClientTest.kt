/*
 * Uses CommandServerStandIn as the core's command server to check GroupClient. GroupClient must
 * retry its connection until the server is up, mirror the groups the server writes, and forward
 * select and urlTest. On stop it must drop its groups, disconnect, and release the client's Seq
 * handle. The second test checks that two start calls still end with only one connected client.
 */
package vpn.paradox.app.bg

import com.hiddify.core.libbox.CommandServerStandIn
import com.hiddify.core.libbox.OutboundGroup
import com.hiddify.core.libbox.OutboundGroupItem
import go.Seq
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupClientTest {
    /**
     * CommandServerStandIn is an object, so its groups, clients and urlTests carry over between
     * both tests.
     */
    private val core = CommandServerStandIn

    @Test
    fun followsAndDrivesTheCoresOutboundGroups() {
        val items = listOf(OutboundGroupItem("de", "vless", 120), OutboundGroupItem("nl", "trojan", 80))
        val proxy = OutboundGroup("proxy", "selector", "de", items)
        core.setGroups(listOf(proxy, OutboundGroup("auto", "urltest", "de", items)))
        core.up = false
        GroupClient.start()
        // The first connect throws while up is false, and nothing is written, so groups stay
        // empty.
        Thread.sleep(400) // the first connect fails while the core is down
        assertTrue(GroupClient.groups.isEmpty())
        core.up = true
        val deadline = System.currentTimeMillis() + 5_000
        // Polls for up to five seconds for a retry to connect and receive the groups.
        while (GroupClient.groups.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)

        val expectedItems = listOf(GroupClient.Item("de", "vless", 120), GroupClient.Item("nl", "trojan", 80))
        assertEquals(listOf(
            GroupClient.Group("proxy", "selector", "de", expectedItems),
            GroupClient.Group("auto", "urltest", "de", expectedItems),
        ), GroupClient.groups)

        GroupClient.select("proxy", "nl")
        // The server pushes the groups to every client after a select, so only the proxy group
        // changes to nl.
        assertEquals(listOf("nl", "de"), GroupClient.groups.map { it.selected })
        GroupClient.urlTest("auto")
        assertEquals(listOf("auto"), core.urlTests)

        val client = core.clients.single()
        GroupClient.stop()
        assertTrue(GroupClient.groups.isEmpty())
        assertTrue(core.clients.isEmpty())
        // The refnum from Seq.track must no longer be live after stop.
        assertFalse(Seq.isLive(client.refnum))
        // With no connected client, select no longer reaches the server, so the proxy group keeps
        // nl.
        GroupClient.select("proxy", "de")
        assertEquals("nl", proxy.selected)
    }

    @Test
    fun anEarlierConnectThreadNeverPublishesItsClient() {
        core.setGroups(listOf(OutboundGroup("proxy", "selector", "de", listOf(OutboundGroupItem("de", "vless", 120)))))
        core.up = false
        GroupClient.start()
        GroupClient.start()
        core.up = true
        val deadline = System.currentTimeMillis() + 5_000
        while (GroupClient.groups.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // Waits past the time when the earlier thread would have retried. Exactly one client may
        // have connected.
        Thread.sleep(1_200) // the first start's thread would have retried by now
        assertEquals(1, core.clients.size)
        GroupClient.stop()
    }
}
