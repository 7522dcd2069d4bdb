package com.tordelix.android.account

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ThreadLocalRandom
import kotlinx.coroutines.runBlocking

/** The gateway stand-in of stubs/gateway, started once for the tests that reach it. */
internal object StandInGateway {
    const val URL = "http://127.0.0.1:18080"

    fun api(): AccountHttpApi {
        if (!listening()) {
            val stubs = File("target/stubs").absoluteFile.apply { mkdirs() }
            val run = ProcessBuilder("bash", "stubs/gateway/run.sh").inheritIO()
            run.environment()["STUBS_DIR"] = stubs.path
            check(run.start().waitFor() == 0 && listening()) { "gateway stand-in did not start" }
        }
        return AccountHttpApi(URL, allowLocalHttp = true)
    }

    fun phone() = "139" + ThreadLocalRandom.current().nextInt(10_000_000, 99_999_999)

    /** Signs [accounts] up at the stand-in behind an API whose membership answers paid, as a payment would. */
    fun signUpPaid(accounts: AccountRepository) = runBlocking {
        api()
        val gateway = accounts.api
        AccountRepository::class.java.getDeclaredField("api").apply { isAccessible = true }.set(accounts, object : AccountApi by gateway {
            override suspend fun membership(accessToken: String): AccountMembership =
                gateway.membership(accessToken).copy(active = true, isLifetime = true)
        })
        accounts.register(phone(), "password-1")
    }

    private fun listening() = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 18080), 500) } }.isSuccess
}

/** A session store in memory, standing in for the app's credential store. */
class MemorySessionStore : AccountSessionStore {
    var session: AccountSession? = null
    override fun read() = session
    override fun write(session: AccountSession) { this.session = session }
    override fun clear() { session = null }
}
