// Stand-in for the app's backend: the object storage that takes UploadWorker's PUTs and the status
// endpoint that VigilarWorker polls. It runs in-process on loopback; its port is a setting (the
// system property servidor.puerto, 0 by default: any free port).
package com.dradanix.servidor

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * PUT /objeto/<grupo>/<archivo> guarda el cuerpo; si la ruta ya tiene un objeto responde 409
 * "Duplicate". POST /estado {accion:"estado", id} con la llave en `apikey` y `Authorization: Bearer`
 * responde 404 si el grupo no tiene objetos, "fallida" si alguno está vacío y si no "publicada".
 */
class Servidor(private val llave: String, puerto: Int = Integer.getInteger("servidor.puerto", 0)) :
    AutoCloseable {

  private val objetos = ConcurrentHashMap<String, ByteArray>()
  private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0)

  init {
    http.createContext("/objeto/", ::guardar)
    http.createContext("/estado", ::estado)
    http.start()
  }

  /** URL de una ruta de este servidor. */
  fun url(ruta: String): String = "http://${http.address.hostString}:${http.address.port}$ruta"

  /** El objeto guardado en una ruta, o null. */
  fun objeto(ruta: String): ByteArray? = objetos[ruta]

  private fun guardar(ex: HttpExchange) {
    val ruta = ex.requestURI.path
    val cuerpo = ex.requestBody.readBytes()
    if (objetos.putIfAbsent(ruta, cuerpo) != null) return responder(ex, 409, "Duplicate: $ruta")
    responder(ex, 200, "")
  }

  private fun estado(ex: HttpExchange) {
    val h = ex.requestHeaders
    if (h.getFirst("apikey") != llave || h.getFirst("Authorization") != "Bearer $llave") {
      return responder(ex, 401, "")
    }
    val pedido = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
    val delGrupo = objetos.filterKeys { it.startsWith("/objeto/${pedido.optString("id")}/") }.values
    if (delGrupo.isEmpty()) return responder(ex, 404, "")
    val estado = if (delGrupo.any { it.isEmpty() }) "fallida" else "publicada"
    responder(ex, 200, JSONObject(mapOf("estado" to estado)).toString())
  }

  private fun responder(ex: HttpExchange, codigo: Int, cuerpo: String) {
    val bytes = cuerpo.toByteArray(Charsets.UTF_8)
    ex.sendResponseHeaders(codigo, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    ex.responseBody.use { it.write(bytes) }
  }

  override fun close() = http.stop(0)
}
