package com.obtevan.kalaamscar.screen

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.util.Log
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Finds and talks to the phone's local receiver. Discovery tries, in order, a manually-set or remembered
 * address, the Wi-Fi gateway addresses, and finally mDNS/NSD as a fallback. Traffic is plain http.
 */
class PhoneLink(@JvmField val context: Context) {

    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("link", Context.MODE_PRIVATE)
    @Volatile
    @JvmField
    var baseUrl: String? = null

    /** Finds the phone and caches its base URL; returns it, or null. */
    fun discover(): String? {
        // 1) Remembered address: a manually set one, then the last successful one.
        val candidates = LinkedHashSet<String>()
        prefs.getString("manual", "").takeIf { !it.isNullOrEmpty() }?.let { candidates.add(it) }
        prefs.getString("last", "").takeIf { !it.isNullOrEmpty() }?.let { candidates.add(it) }

        // 2) Wi-Fi gateway addresses: default-route gateways and the DHCP gateway.
        gatewayAddresses().forEach { candidates.add(it) }

        // Skip addresses that belong to this device.
        for (raw in candidates) {
            if (isThisDevice(raw)) continue
            val base = baseFor(raw)
            if (isPhone(base)) { use(base, raw); return base }
        }

        // 3) mDNS / NSD fallback.
        val nsd = context.getSystemService(NsdManager::class.java) ?: return null
        // Hold a multicast lock so mDNS replies are received.
        val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
        val mcastLock = wifi.createMulticastLock("kalaamscar").apply { setReferenceCounted(false) }
        var hostPort: String? = null
        val latch = CountDownLatch(1)
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                if (!info.serviceName.startsWith("KalaamsCar")) return
                nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onServiceResolved(resolved: NsdServiceInfo) {
                        hostPort = "${resolved.host.hostAddress}:${resolved.port}"
                        latch.countDown()
                    }
                    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {}
                })
            }
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) { latch.countDown() }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceLost(info: NsdServiceInfo) {}
        }
        val found = try {
            mcastLock.acquire()
            nsd.discoverServices("_kalaamscar._tcp.", NsdManager.PROTOCOL_DNS_SD, listener)
            latch.await(4, TimeUnit.SECONDS)
            hostPort
        } catch (e: Exception) { null } finally {
            try { nsd.stopServiceDiscovery(listener) } catch (e: Exception) {}
            mcastLock.release()
        }
        return found?.takeUnless { isThisDevice(it) }?.let { raw ->
            val base = baseFor(raw)
            if (isPhone(base)) { use(base, raw); base } else null
        }
    }

    fun use(base: String, raw: String) {
        prefs.edit().putString("last", raw).apply()
        baseUrl = base
        Log.i("PhoneLink", "Phone found at $base")
    }

    /** True when a receiver at [base] answers /ping as kalaamscar. */
    fun isPhone(base: String): Boolean = try {
        val json = JSONObject(fetch("$base/ping", "GET", null, 1500, 2000, pin))
        json.optString("app") == "kalaamscar"
    } catch (e: Exception) { false }

    /** IPv4 default-route gateways of Wi-Fi networks, plus the Wi-Fi DHCP gateway. */
    private fun gatewayAddresses(): List<String> {
        val out = mutableListOf<String>()
        try {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            for (net in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(net)
                if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue
                val lp = cm.getLinkProperties(net) ?: continue
                for (route in lp.routes) {
                    val gateway = route.gateway
                    if (route.isDefaultRoute && gateway is Inet4Address && !gateway.isAnyLocalAddress) {
                        gateway.hostAddress?.let { out.add(it) }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("PhoneLink", "Gateway lookup failed", e)
        }
        try {
            val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
            val dhcpGw = wifi.dhcpInfo?.gateway ?: 0
            if (dhcpGw != 0) {
                out.add(intToIp(dhcpGw))
            }
        } catch (e: Exception) {
            Log.w("PhoneLink", "DHCP lookup failed", e)
        }
        return out.distinct()
    }

    private fun intToIp(i: Int): String = "${i and 0xff}.${(i shr 8) and 0xff}.${(i shr 16) and 0xff}.${(i shr 24) and 0xff}"

    /** Performs a request against the phone; throws on failure (discovery ran first). */
    @Throws(IOException::class, IllegalAccessException::class, InvocationTargetException::class)
    fun request(method: String, path: String, body: String?, timeoutMs: Int): String {
        val url = baseUrl ?: throw IOException("Phone not found")
        return fetch(url + path, method, body, 3000, timeoutMs, pin)
    }

    val pin: String
        get() = prefs.getString("pin", "") ?: ""

    companion object {
        /** True if the address resolves to this same device. */
        @JvmStatic
        fun isThisDevice(raw: String): Boolean = try {
            val host = raw.removePrefix("http://").substringBefore('/').let { hp ->
                val colon = hp.lastIndexOf(':')
                if (colon != -1) hp.substring(0, colon) else hp
            }.trim('[', ']')
            val addr = InetAddress.getByName(host)
            addr.isLoopbackAddress || NetworkInterface.getByInetAddress(addr) != null
        } catch (e: Exception) { false }

        /** Normalizes host[:port][/] (or a full URL) to a bare "http://host[:port]", defaulting the port to 8765. */
        @JvmStatic
        fun baseFor(raw: String): String {
            var hostPort = raw.removePrefix("http://").trimEnd('/')
            // A host without a port gets the default one; an explicit port is kept as-is.
            if (!hostPort.contains(':')) hostPort = "$hostPort:8765"
            return "http://$hostPort"
        }
    }
}

/**
 * One plain http request: the X-Pin header when a PIN is set, the body (JSON) when given. Returns
 * the reply's text; a non-2xx reply throws an IOException carrying the phone's own text.
 */
fun fetch(url: String, method: String, body: String?, connectMs: Int, readMs: Int, pin: String): String {
    val c = URL(url).openConnection() as HttpURLConnection
    try {
        c.requestMethod = method
        c.connectTimeout = connectMs
        c.readTimeout = readMs
        if (pin.isNotEmpty()) c.setRequestProperty("X-Pin", pin)
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = c.responseCode
        if (code !in 200..299) {
            val text = refusalText(c)
            throw IOException(if (text == null) "Phone answered $code ${c.responseMessage ?: ""}".trim() else "Phone: $text")
        }
        return c.inputStream.bufferedReader().use { it.readText() }
    } finally {
        c.disconnect()
    }
}

/** The readable part of a phone's non-2xx reply: a JSON reply's "error", else its text; null when empty. */
fun refusalText(c: HttpURLConnection): String? {
    val raw = try { c.errorStream?.bufferedReader()?.use { it.readText() }?.trim() } catch (e: IOException) { null }
    val text = if (raw == null || !raw.startsWith("{")) raw
        else (try { JSONObject(raw).optString("error") } catch (e: Exception) { "" }).ifEmpty { raw }
    return text?.ifEmpty { null }
}
