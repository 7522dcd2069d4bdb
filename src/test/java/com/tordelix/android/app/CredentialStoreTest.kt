/*
 * Round-trips every kind of credential through CredentialStore: the account session, a drive token
 * keyed by id, and a network service under services. A second instance reads the values back, so
 * they must outlive the instance that wrote them. The test then removes each one and expects the
 * identity list to be empty again.
 */
package com.tordelix.android.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.tordelix.android.account.Account
import com.tordelix.android.account.AccountSession
import com.tordelix.android.clouddrivemanager.CloudError
import com.tordelix.android.clouddrivemanager.CloudToken
import com.tordelix.android.clouddrivemanager.NetworkService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CredentialStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun storesSessionTokenAndServiceAndListsThem() {
        val store = CredentialStore(context)
        // A fresh store lists no identities, so the later list holds only what this test wrote.
        assertEquals(emptyList<String>(), store.listIdentities())
        store.write(AccountSession(Account("a1", "138****0000", true, 7), "access", 10, "refresh", 20))
        store.write("d1", CloudToken("t", null, 99))
        store.services.write("n1", NetworkService(type = 3, host = "127.0.0.1", port = 18444, path = "/dav", username = "u", password = "p"))

        // A second instance reads back what the first wrote.
        val again = CredentialStore(context)
        val session = again.read()!!
        assertEquals(Account("a1", "138****0000", true, 7), session.account)
        assertEquals(listOf("access", "refresh"), listOf(session.accessToken, session.refreshToken))
        val token = again.read("d1")!!
        // The drive token keeps a null refresh value as null.
        assertEquals(Triple("t", null, 99L), Triple(token.access, token.refresh, token.expiresAt))
        assertEquals(NetworkService(type = 3, host = "127.0.0.1", port = 18444, path = "/dav", username = "u", password = "p"), again.services.read("n1"))
        // Identities come back as "account" for the session, "drive:" plus the drive id and
        // "network:" plus the service id, in this order.
        assertEquals(listOf("account", "drive:d1", "network:n1"), again.listIdentities())

        again.clear()
        again.remove("d1")
        again.services.remove("n1")
        assertNull(again.read())
        // A missing entry behaves differently by kind: a cleared session reads as null, but
        // reading a removed network service throws CloudError.
        assertThrows(CloudError::class.java) { again.services.read("n1") }
        assertEquals(emptyList<String>(), again.listIdentities())
    }
}
