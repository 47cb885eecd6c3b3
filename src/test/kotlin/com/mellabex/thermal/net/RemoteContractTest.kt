/*
 * Round-trips RemoteContract's JSON lines and discovery beacon, and checks that FramePacketReader
 * rebuilds frame packets from uneven pieces with a ping line between them.
 */
package com.mellabex.thermal.net

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteContractTest {
    @Test
    fun linesAndBeaconRoundTrip() {
        assertEquals("start", RemoteContract.commandOf(RemoteContract.cmd("start")))
        assertEquals("hello", RemoteContract.commandOf(RemoteContract.hello("phone")))
        assertEquals("stream-start", RemoteContract.typeOf(RemoteContract.streamStartLine()))
        // Text that is not JSON has the empty string as its type.
        assertEquals("", RemoteContract.typeOf("not json"))
        assertTrue(RemoteContract.isBusyLine(RemoteContract.busyLine()))
        val host = RemoteContract.parseBeacon(RemoteContract.hostBeacon("cam", 42L), "127.0.0.1")!!
        // The parsed beacon takes the sender address it is given and carries port 47511.
        assertEquals(RemoteContract.HostInfo("cam", 42L, "127.0.0.1", 47511), host)
        // An ok line is not a beacon.
        assertNull(RemoteContract.parseBeacon(RemoteContract.okLine(), "127.0.0.1"))
    }

    @Test
    fun framePacketsSurviveUnevenPiecesAndPingLines() {
        val a = ByteArray(38400) { it.toByte() }
        val b = ByteArray(38400) { (it * 7).toByte() }
        val ping = (RemoteContract.pingLine() + "\n").toByteArray()
        val bytes = RemoteContract.encodeFramePacket(a, 1, 1, 0, 30000) + ping + RemoteContract.encodeFramePacket(b, 2, 0, 2, 30100)
        val reader = RemoteContract.FramePacketReader()
        // Cuts at 13, 20000, 38430 and 38500 fall inside headers, pixels and the ping, and the
        // results from all five feeds are concatenated.
        val got = listOf(0, 13, 20000, 38430, 38500, bytes.size).zipWithNext { from, to -> reader.feed(bytes.copyOfRange(from, to)) }.flatten()
        assertEquals(2, got.size)
        assertArrayEquals(a, got[0].pixels)
        assertArrayEquals(b, got[1].pixels)
        assertEquals(2, got[1].ffcPhase)
        assertEquals(30100, got[1].shutter)
    }
}
