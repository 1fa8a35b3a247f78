package com.ixsatia.vpn.standalone.vpn

import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.util.UUID

object SubscriptionManager {

    /**
     * One client with default settings is shared by every fetch.
     */
    private val client = OkHttpClient.Builder()
        .build()

    /**
     * Parses subscription link or single link.
     * Supports:
     * 1. vless://...
     * 2. Base64 list of vless:// items.
     * 3. Standard HTTP subscription URL.
     */
    suspend fun processInput(input: String): List<VpnProfile> = withContext(Dispatchers.IO) {
        val trimmed = input.trim()
        val profiles = mutableListOf<VpnProfile>()

        if (trimmed.startsWith("vless://", ignoreCase = true)) {
            // Single VLESS URI
            val parsed = parseVlessUri(trimmed)
            if (parsed != null) profiles.add(parsed)
        } else if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            // Subscription URL
            profiles.addAll(fetchSubscription(trimmed))
        } else {
            // Maybe standard base64 block pasted directly
            profiles.addAll(decodeAndParseBase64Lines(trimmed))
        }

        // This list may be empty when nothing in the input parsed.
        profiles
    }

    private fun fetchSubscription(url: String): List<VpnProfile> {
        return try {
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()
            // A non-2xx status yields no profiles, and closing the response releases its
            // connection.
            if (!response.isSuccessful) { response.close(); return emptyList() }
            
            val body = response.body?.string() ?: return emptyList()
            val cleanBody = body.trim()

            // Evaluate if plain text or base64
            if (cleanBody.contains("vless://")) {
                cleanBody.lines().map { it.trim() }.filter { it.startsWith("vless://", ignoreCase = true) }.mapNotNull { parseVlessUri(it) }
            } else {
                decodeAndParseBase64Lines(cleanBody)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    private fun decodeAndParseBase64Lines(base64Str: String): List<VpnProfile> {
        return try {
            // Clean whitespace and line-breaks
            val cleanedBase64 = base64Str.replace("\\s".toRegex(), "")
            // Padding restores a length that is a multiple of four. For example, 10 characters
            // give a remainder of 2, so two "=" are appended to reach 12.
            val pad = cleanedBase64.length % 4
            val padded = if (pad > 0) cleanedBase64 + "=".repeat(4 - pad) else cleanedBase64
            
            // Decode base64 (standard Android)
            val bytes = Base64.decode(padded, Base64.DEFAULT)
            val decodedStr = String(bytes, Charsets.UTF_8)
            
            decodedStr.lines()
                .map { it.trim() }
                .filter { it.startsWith("vless://", ignoreCase = true) }
                .mapNotNull { parseVlessUri(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * Parses a VLESS link to standard sing-box JSON configuration format.
     * Conforms to: [base uuid]@[address]:[port]?security=reality&sni=google.com&fp=chrome&pbk=...&sid=...&type=ws&path=/v2ray#Name
     */
    private fun parseVlessUri(link: String): VpnProfile? {
        return try {
            val withoutScheme = link.replaceFirst("vless://", "", ignoreCase = true)
            val hashParts = withoutScheme.split("#")
            val name = if (hashParts.size > 1) {
                // The display name is percent-decoded, and URLDecoder also turns "+" into a space.
                // Without a "#", the fixed default name is used.
                URLDecoder.decode(hashParts[1], "UTF-8")
            } else {
                "VLESS Server"
            }

            val mainParams = hashParts[0]
            val atParts = mainParams.split("@")
            // Without an "@" there is no UUID, so the link is rejected.
            if (atParts.size < 2) return null

            val uuid = atParts[0]
            val addressPortParams = atParts[1]

            val qMarkParts = addressPortParams.split("?")
            val addressPort = qMarkParts[0]
            // A bracketed IPv6 address keeps its colons: [2001:db8::1]:443 gives 2001:db8::1 and 443.
            val addressPortPair = addressPort.split(if (addressPort.startsWith("[")) "]:" else ":")
            
            val address = addressPortPair[0].trim('[', ']')
            // A missing port defaults to 443. A non-numeric port throws NumberFormatException, and
            // the catch makes the whole link return null.
            val port = if (addressPortPair.size > 1) {
                addressPortPair[1].toInt()
            } else {
                443
            }

            val queryParams = mutableMapOf<String, String>()
            if (qMarkParts.size > 1) {
                // A key with no "=" is stored with an empty value. If a key repeats, the last
                // value wins.
                qMarkParts[1].split("&").forEach {
                    val pair = it.split("=")
                    val k = pair[0]
                    val v = if (pair.size > 1) URLDecoder.decode(pair[1], "UTF-8") else ""
                    queryParams[k] = v
                }
            }

            // Create Sing-Box Outbound JSON structure
            val outbound = JSONObject()
            outbound.put("protocol", "vless")
            outbound.put("server", address)
            outbound.put("server_port", port)
            outbound.put("uuid", uuid)

            // Flow handling
            queryParams["flow"]?.let { flow ->
                outbound.put("flow", flow)
            }

            // TLS / Reality / Security
            val tlsObj = JSONObject()
            queryParams["sni"]?.let { tlsObj.put("server_name", it) }
            queryParams["fp"]?.let { tlsObj.put("fingerprint", it) }
            // A comma list such as "h2,http/1.1" becomes the JSON array ["h2","http/1.1"].
            queryParams["alpn"]?.let { tlsObj.put("alpn", JSONArray(it.split(","))) }
            
            val securityMode = queryParams["security"] ?: "none"
            // The Reality keys are read only when security is exactly "reality".
            if (securityMode == "reality") {
                val realityObj = JSONObject()
                queryParams["pbk"]?.let { realityObj.put("public_key", it) }
                queryParams["sid"]?.let { realityObj.put("short_id", it) }
                queryParams["spx"]?.let { realityObj.put("spider_x", it) }
                tlsObj.put("reality", realityObj)
            }
            
            // A tls block is added whenever security is anything but "none", or whenever sni, fp
            // or alpn was given. So security=tls with no other parameters still adds an empty tls
            // object.
            if (securityMode != "none" || tlsObj.length() > 0) {
                outbound.put("tls", tlsObj)
            }

            // Transport details (WS, gRPC, TCP)
            val transportObj = JSONObject()
            // The transport defaults to tcp, and only ws and grpc receive extra fields.
            val transportType = queryParams["type"] ?: "tcp"
            transportObj.put("type", transportType)

            if (transportType == "ws") {
                queryParams["path"]?.let { transportObj.put("path", it) }
                queryParams["host"]?.let { 
                    val headers = JSONObject().put("Host", it)
                    transportObj.put("headers", headers)
                }
            } else if (transportType == "grpc") {
                queryParams["serviceName"]?.let { transportObj.put("service_name", it) }
            }
            
            outbound.put("transport", transportObj)

            // Root wrapper sing-box config
            val root = JSONObject()
            val outboundsArr = JSONArray()
            outboundsArr.put(outbound)
            root.put("outbounds", outboundsArr)

            // Each parse gets a fresh random id, so importing the same link twice gives two
            // distinct profiles. The config is pretty-printed with two-space indentation.
            VpnProfile(
                id = UUID.randomUUID().toString(),
                name = name,
                configJson = root.toString(2)
            )
        } catch (e: Exception) {
            // Any parse failure returns null, which the callers drop through mapNotNull or the
            // null check in processInput.
            e.printStackTrace()
            null
        }
    }
}
