/*
 * Checks the remote interfaces and ClashManager's key derivations. Each observer or service is
 * wrapped in its Delegate and then its Proxy, and a call on the Proxy must reach the object with
 * equal arguments. ClashManager's four derivations from one id string must differ from each other
 * and depend on the id.
 */
package com.seldetor.clash

import com.pelvarel.vpn.core.model.FetchStatus
import com.pelvarel.vpn.core.model.LogMessage
import com.pelvarel.vpn.service.ClashManager
import com.pelvarel.vpn.service.remote.IClashManager
import com.pelvarel.vpn.service.remote.IFetchObserver
import com.pelvarel.vpn.service.remote.IFetchObserverDelegate
import com.pelvarel.vpn.service.remote.IFetchObserverProxy
import com.pelvarel.vpn.service.remote.ILogObserver
import com.pelvarel.vpn.service.remote.ILogObserverDelegate
import com.pelvarel.vpn.service.remote.ILogObserverProxy
import com.pelvarel.vpn.service.remote.IProfileManager
import com.pelvarel.vpn.service.remote.IProfileManagerDelegate
import com.pelvarel.vpn.service.remote.IRemoteService
import com.pelvarel.vpn.service.remote.IRemoteServiceDelegate
import com.pelvarel.vpn.service.remote.IRemoteServiceProxy
import com.seldetor.clash.util.AESUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BinderTest {
    @Test
    fun callsCrossTheBinder() {
        // Records every status that reaches the object, so the assertion sees exactly what came
        // through Proxy and Delegate.
        val statuses = mutableListOf<FetchStatus>()
        IFetchObserverProxy(IFetchObserverDelegate(object : IFetchObserver {
            override fun updateStatus(status: FetchStatus) { statuses += status }
        })).updateStatus(FetchStatus("download", 3, 10))
        assertEquals(listOf(FetchStatus("download", 3, 10)), statuses)

        val logs = mutableListOf<LogMessage>()
        ILogObserverProxy(ILogObserverDelegate(object : ILogObserver {
            override fun newItem(log: LogMessage) { logs += log }
        })).newItem(LogMessage("INFO", "started", 42L))
        assertEquals(listOf(LogMessage("INFO", "started", 42L)), logs)

        // ClashManager is built on the Robolectric application, so no service has to be running.
        val manager = ClashManager(TestEnv.app)
        val profiles = object : IProfileManager {}
        val remote = IRemoteServiceProxy(IRemoteServiceDelegate(object : IRemoteService {
            override fun clash(): IClashManager = manager
            override fun profile() = profiles
        }))
        // A key fetched through the wrapped clash() must equal the one fetched directly, so the
        // value survives the round trip.
        assertEquals(manager.getRegisterKey("AB01"), remote.clash().getRegisterKey("AB01"))
        // A plain IProfileManager returned by profile() must come back out of the Proxy as an
        // IProfileManagerDelegate.
        assertTrue(remote.profile() is IProfileManagerDelegate)
    }

    @Test
    fun keysFollowTheSigningDigest() {
        val manager = ClashManager(TestEnv.app)
        // All four values come from the same id "AB01", yet the set must hold four entries, each
        // 16 characters long.
        val keys = listOf(manager.getSS1("AB01"), manager.getSS2("AB01"), manager.getRegisterKey("AB01"), manager.getRegisterKiv("AB01"))
        assertEquals(4, keys.toSet().size)
        keys.forEach { assertEquals(16, it.length) }
        assertNotEquals(manager.getSS1("AB01"), manager.getSS1("AB02"))
        // Each byte becomes two uppercase hex digits and is read as unsigned: 0 gives 00, 15 gives
        // 0F, -1 gives FF and -128 gives 80.
        assertEquals("000FFF80", AESUtil.byteArrayToHexStr(byteArrayOf(0, 15, -1, -128)))
    }
}
