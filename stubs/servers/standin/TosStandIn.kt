// Stand-in for the TOS object-storage service, which can't be had here: a small working server on
// loopback that answers the requests the TOS SDK sends for a checkpointed multipart upload (create,
// upload part, complete, abort), keeps the parts and the assembled objects in a folder, and answers
// with the ETags and CRC64-ECMA values the SDK checks. Bucket addressing is by path, as the SDK does
// for a localhost or IP endpoint: http://127.0.0.1:PORT/BUCKET/KEY.
package standin

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** Objects live in root/BUCKET/KEY; a bucket exists when its folder does. */
class TosStandIn(private val root: File, port: Int = 0) {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  private val json = ObjectMapper()
  private val uploads = ConcurrentHashMap<String, Upload>()

  private class Upload(val bucket: String, val key: String, val parts: MutableMap<Int, File> = ConcurrentHashMap())

  val endpoint: String get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.executor = Executors.newFixedThreadPool(8)
    server.createContext("/") { exchange ->
      try {
        handle(exchange)
      } catch (e: Exception) {
        error(exchange, 500, "InternalError", e.toString())
      } finally {
        exchange.close()
      }
    }
  }

  fun start(): TosStandIn = apply { server.start() }

  fun stop() = server.stop(0)

  fun createBucket(name: String): File = File(root, name).apply { mkdirs() }

  fun objectFile(bucket: String, key: String) = File(File(root, bucket), key)

  /**
   * Request signatures and credentials are never checked here, while the real service turns away
   * requests that are not signed. Only create, upload part, complete and abort are answered. A
   * plain GET, HEAD or PUT of an object, and a listing of an upload's parts, all get 405 here,
   * although the service serves each of them.
   */
  private fun handle(exchange: HttpExchange) {
    // the SDK may escape the key's slashes too: decode the whole path, then split off the bucket
    val path = exchange.requestURI.path.trimStart('/')
    val bucket = path.substringBefore('/')
    val key = path.substringAfter('/', "")
    val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
      .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    if (bucket.isEmpty() || !File(root, bucket).isDirectory) {
      return error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist.")
    }
    val method = exchange.requestMethod
    when {
      method == "POST" && "uploads" in query -> {
        val id = UUID.randomUUID().toString().replace("-", "")
        uploads[id] = Upload(bucket, key)
        reply(exchange, 200, mapOf("Bucket" to bucket, "Key" to key, "UploadId" to id))
      }
      "uploadId" in query -> {
        val upload = uploads[query.getValue("uploadId")]?.takeIf { it.bucket == bucket && it.key == key }
          ?: return error(exchange, 404, "NoSuchUpload", "The specified multipart upload does not exist.")
        when (method) {
          "PUT" -> uploadPart(exchange, upload, query["partNumber"]?.toIntOrNull() ?: 0)
          "POST" -> complete(exchange, query.getValue("uploadId"), upload)
          "DELETE" -> {
            uploads.remove(query.getValue("uploadId"))?.parts?.values?.forEach { it.delete() }
            exchange.sendResponseHeaders(204, -1)
          }
          else -> error(exchange, 405, "MethodNotAllowed", "$method is not allowed here.")
        }
      }
      else -> error(exchange, 405, "MethodNotAllowed", "$method is not allowed here.")
    }
  }

  private fun uploadPart(exchange: HttpExchange, upload: Upload, partNumber: Int) {
    if (partNumber !in 1..10000) return error(exchange, 400, "InvalidArgument", "Part number must be 1 to 10000.")
    val raw = exchange.requestBody.readBytes()
    val chunked = exchange.requestHeaders.getFirst("Content-Encoding")?.contains("tos-chunked") == true
    val data = if (chunked) decodeChunked(raw) ?: return error(exchange, 400, "InvalidChunkedBody", "Bad tos-chunked body.") else raw
    val crc = Crc64.of(data)
    if (chunked) {
      val trailer = String(raw).substringAfterLast("0\r\n").lineSequence()
        .firstOrNull { it.startsWith("x-tos-hash-crc64ecma:") }?.substringAfter(':')?.trim()
      if (trailer != null && trailer != Base64.getEncoder().encodeToString(Crc64.bytes(crc))) {
        return error(exchange, 400, "InvalidDigest", "The CRC64 of the part does not match its trailer.")
      }
    }
    val part = File(root, ".parts/${upload.hashCode()}-$partNumber").apply { parentFile.mkdirs(); writeBytes(data) }
    upload.parts[partNumber] = part
    exchange.responseHeaders.add("ETag", etag(data))
    exchange.responseHeaders.add("x-tos-hash-crc64ecma", java.lang.Long.toUnsignedString(crc))
    reply(exchange, 200, null)
  }

  private fun complete(exchange: HttpExchange, id: String, upload: Upload) {
    val body = json.readTree(exchange.requestBody.readBytes())
    val listed = body.path("Parts").map { it.path("PartNumber").asInt() to it.path("ETag").asText() }
    if (listed.isEmpty()) return error(exchange, 400, "InvalidPart", "No parts given.")
    val files = listed.sortedBy { it.first }.map { (number, tag) ->
      val file = upload.parts[number]
      if (file == null || etag(file.readBytes()) != tag) return error(exchange, 400, "InvalidPart", "Part $number was not uploaded.")
      file
    }
    val target = objectFile(upload.bucket, upload.key).apply { parentFile.mkdirs() }
    target.outputStream().use { out -> files.forEach { out.write(it.readBytes()) } }
    uploads.remove(id)?.parts?.values?.forEach { it.delete() }
    val content = target.readBytes()
    exchange.responseHeaders.add("x-tos-hash-crc64ecma", java.lang.Long.toUnsignedString(Crc64.of(content)))
    reply(exchange, 200, mapOf("Bucket" to upload.bucket, "Key" to upload.key, "ETag" to "${etag(content).dropLast(1)}-${files.size}\"",
      "Location" to "$endpoint/${upload.bucket}/${upload.key}"))
  }

  /** The SDK's tos-chunked body: "HEXLEN\r\n" DATA, repeated, then "0\r\n" and the trailer. */
  private fun decodeChunked(raw: ByteArray): ByteArray? {
    val out = ByteArrayOutputStream()
    var pos = 0
    while (true) {
      val lineEnd = (pos until raw.size - 1).firstOrNull { raw[it] == '\r'.code.toByte() && raw[it + 1] == '\n'.code.toByte() } ?: return null
      val size = String(raw, pos, lineEnd - pos).trim().toIntOrNull(16) ?: return null
      pos = lineEnd + 2
      if (size == 0) return out.toByteArray()
      if (pos + size > raw.size) return null
      out.write(raw, pos, size)
      pos += size
      if (pos + 1 < raw.size && raw[pos] == '\r'.code.toByte() && raw[pos + 1] == '\n'.code.toByte()) pos += 2
    }
  }

  private fun etag(data: ByteArray) =
    "\"" + MessageDigest.getInstance("MD5").digest(data).joinToString("") { "%02x".format(it) } + "\""

  private fun reply(exchange: HttpExchange, status: Int, body: Any?) {
    exchange.responseHeaders.add("X-Tos-Request-Id", UUID.randomUUID().toString())
    val bytes = if (body == null) ByteArray(0) else json.writeValueAsBytes(body)
    if (body != null) exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
  }

  /** The service's error form: a status and a JSON body with Code, Message, RequestId and HostId. */
  private fun error(exchange: HttpExchange, status: Int, code: String, message: String) {
    drain(exchange.requestBody)
    val requestId = UUID.randomUUID().toString()
    reply(exchange, status, mapOf("Code" to code, "Message" to message, "RequestId" to requestId, "HostId" to "127.0.0.1"))
  }

  private fun drain(input: InputStream) = try { input.readBytes() } catch (_: Exception) { ByteArray(0) }

  companion object {
    /** java ... standin.TosStandIn PORT FOLDER BUCKET... */
    @JvmStatic fun main(args: Array<String>) {
      val server = TosStandIn(File(args.getOrElse(1) { "tos-standin" }), args.getOrElse(0) { "9000" }.toInt())
      args.drop(2).ifEmpty { listOf("bucket") }.forEach { server.createBucket(it) }
      server.start()
      println("TOS stand-in listening on ${server.endpoint}")
    }
  }
}

/** CRC-64/ECMA-182 as TOS reports it: reflected, initial value and final xor all ones. */
object Crc64 {
  private const val POLY = -0x3693a86a2878f0beL // 0xC96C5795D7870F42
  private val table = LongArray(256) { n ->
    var c = n.toLong()
    repeat(8) { c = if (c and 1L != 0L) (c ushr 1) xor POLY else c ushr 1 }
    c
  }

  fun of(data: ByteArray): Long {
    var crc = -1L
    for (b in data) crc = table[((crc xor b.toLong()) and 0xFF).toInt()] xor (crc ushr 8)
    return crc.inv()
  }

  fun bytes(value: Long) = ByteArray(8) { (value ushr (56 - 8 * it)).toByte() }
}
