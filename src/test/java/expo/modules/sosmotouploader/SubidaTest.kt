/*
 * Enqueues UploadWorker requests the way the app does and runs them through WorkManager against a
 * local Servidor on loopback. It then checks the final work states, the output data, the stored
 * bytes and the notifications. The helpers wait by idling the main looper until the work finishes,
 * and the watcher is read as unique work named after its group. Each test resets WorkManager and
 * grants network first. A new server is built for each test and closed after it, so stored objects
 * never carry over.
 */
package expo.modules.sosmotouploader

import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.workDataOf
import com.dradanix.servidor.Servidor
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Subidas y vigilancia por WorkManager, encoladas como lo hace la app, contra el servidor de stubs/. */
@RunWith(RobolectricTestRunner::class)
class SubidaTest {
  private val ctx = RuntimeEnvironment.getApplication()
  private val wm get() = WorkManager.getInstance(ctx)
  private val servidor = Servidor(LLAVE)

  /** Sirve los archivos de la app como URI `content://`. */
  class Proveedor : ContentProvider() {
    override fun onCreate() = true
    override fun openFile(uri: Uri, mode: String) =
      ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, orden: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
  }

  @Before
  fun preparar() {
    iniciarWorkManager(ctx)
    conRed(ctx)
  }

  @After
  fun cerrar() = servidor.close()

  private fun archivo(nombre: String, bytes: ByteArray) = File(ctx.filesDir, nombre).apply { writeBytes(bytes) }

  /**
   * The request is enqueued as soon as it is built. Without vigilar, the status URL and the key
   * are passed as null.
   */
  private fun subida(grupo: String, nombre: String, ruta: String, url: String, archivos: Int = 1, vigilar: Boolean = false): WorkRequest =
    OneTimeWorkRequestBuilder<UploadWorker>()
      .setInputData(workDataOf(
        UploadWorker.KEY_RUTA to ruta, UploadWorker.KEY_URL to url, UploadWorker.KEY_ARCHIVO to nombre,
        UploadWorker.KEY_GRUPO to grupo, UploadWorker.KEY_GRUPO_ARCHIVOS to archivos,
        UploadWorker.KEY_ESTADO_URL to if (vigilar) servidor.url("/estado") else null,
        UploadWorker.KEY_LLAVE to if (vigilar) LLAVE else null))
      .addTag("dradanix-subida")
      .build()
      .also { wm.enqueue(it) }

  private fun terminado(id: UUID) = terminado { wm.getWorkInfoById(id).get() }

  /**
   * singleOrNull gives null until the watcher has been enqueued, so the wait keeps looping instead
   * of failing.
   */
  private fun vigilancia(grupo: String) = terminado { wm.getWorkInfosForUniqueWork("vigilar:$grupo").get().singleOrNull() }

  private fun avisos() = shadowOf(ctx.getSystemService(NotificationManager::class.java)!!).allNotifications

  private fun titulos() = avisos().map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

  @Test
  fun unaPublicacionDeDosArchivosSeSubeYQuedaPublicada() {
    Robolectric.setupContentProvider(Proveedor::class.java, "com.dradanix.app.pruebas")
    // The distinct byte patterns and sizes let the array checks catch swapped or truncated bodies.
    val foto = ByteArray(300_000) { it.toByte() }
    val video = ByteArray(100_000) { (it * 7).toByte() }
    val a = subida("pub1", "foto", archivo("foto.jpg", foto).path, servidor.url("/objeto/pub1/foto"), 2, true)
    val uri = "content://com.dradanix.app.pruebas${archivo("video.mp4", video).path}"
    val b = subida("pub1", "video", uri, servidor.url("/objeto/pub1/video"), 2, true)
    for (id in listOf(a.id, b.id)) {
      val info = terminado(id)
      assertEquals(WorkInfo.State.SUCCEEDED, info.state)
      assertEquals(200, info.outputData.getInt(UploadWorker.KEY_CODIGO, 0))
      assertEquals(1f, info.outputData.getFloat(UploadWorker.KEY_PROGRESO, 0f))
    }
    assertArrayEquals(foto, servidor.objeto("/objeto/pub1/foto"))
    assertArrayEquals(video, servidor.objeto("/objeto/pub1/video"))
    // Procesando: barra indeterminada que ya no está fijada.
    val n = avisos().single()
    // After both uploads a single notification remains, with an indeterminate bar that can be
    // swiped away.
    assertTrue(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
    assertEquals(0, n.flags and Notification.FLAG_ONGOING_EVENT)
    assertEquals(WorkInfo.State.SUCCEEDED, vigilancia("pub1").state)
    // The server reports publicada because both stored objects are non-empty. The watcher then
    // succeeds and no notification is left.
    assertEquals(0, avisos().size)
  }

  @Test
  fun unArchivoVacioTerminaEnElAvisoDeError() {
    // The server stores the empty body, so the status call answers fallida and the error notice is
    // the only one shown.
    subida("vacia1", "foto", archivo("vacia.jpg", ByteArray(0)).path, servidor.url("/objeto/vacia1/foto"), vigilar = true)
    vigilancia("vacia1")
    assertEquals(listOf("No se pudo subir tu publicación"), titulos())
  }

  /** Servidor propio que responde los códigos en orden (el último se repite) y cuenta los pedidos. */
  private class Respuestas(vararg codigos: Int) : AutoCloseable {
    val pedidos = AtomicInteger()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
      createContext("/") { ex ->
        ex.requestBody.readBytes()
        // The index stops at the last code. With 503, 200 the first request gets 503 and every
        // later one gets 200.
        ex.sendResponseHeaders(codigos[minOf(pedidos.getAndIncrement(), codigos.size - 1)], -1)
        ex.close()
      }
      start()
    }
    val url get() = "http://${http.address.hostString}:${http.address.port}/objeto"
    override fun close() = http.stop(0)
  }

  @Test
  fun losCodigosDelServidorDecidenEntreFallarReintentarOSubida() {
    val ruta = archivo("foto.jpg", ByteArray(1_000)).path
    Respuestas(403).use {
      val info = terminado(subida("g403", "foto", ruta, it.url).id)
      assertEquals(WorkInfo.State.FAILED, info.state)
      assertEquals(403, info.outputData.getInt(UploadWorker.KEY_CODIGO, 0))
      assertEquals(listOf("No se pudo subir tu publicación"), titulos())
    }
    Respuestas(503, 200).use {
      val info = terminado(subida("g503", "foto", ruta, it.url).id)
      assertEquals(WorkInfo.State.SUCCEEDED, info.state)
      // Two requests mean the 503 led to exactly one retry.
      assertEquals(2, it.pedidos.get())
    }
    val url = servidor.url("/objeto/g409/foto")
    terminado(subida("g409", "foto", ruta, url).id)
    // The second PUT to the same path gets 409 from putIfAbsent. The worker still reports success,
    // with 409 as its code.
    val otra = terminado(subida("g409", "foto", ruta, url).id)
    assertEquals(WorkInfo.State.SUCCEEDED, otra.state)
    assertEquals(409, otra.outputData.getInt(UploadWorker.KEY_CODIGO, 0))
  }

  @Test
  fun unArchivoQueYaNoEstaFallaConSuMotivo() {
    // No file exists at this path, so the worker fails and puts its message under KEY_ERROR.
    val info = terminado(subida("borrado1", "foto", "/no/existe.jpg", servidor.url("/objeto/borrado1/foto")).id)
    assertEquals(WorkInfo.State.FAILED, info.state)
    assertEquals("El archivo ya no está en el teléfono.", info.outputData.getString(UploadWorker.KEY_ERROR))
  }

  @Test
  fun sinRedEsperaConexionYSigueAlVolver() {
    sinRed(ctx)
    val pedido = subida("espera1", "foto", archivo("foto.jpg", ByteArray(10)).path, servidor.url("/objeto/espera1/foto"))
    // The waiting text appears while the network lacks internet. Restoring the network must let
    // the same request run to success.
    esperar { avisos().any { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "Esperando conexión" } }
    conRed(ctx)
    assertEquals(WorkInfo.State.SUCCEEDED, terminado(pedido.id).state)
  }

  @Test
  fun laVigilanciaSeDetieneAnteUn404() {
    // No object was uploaded for this group, so the status endpoint answers 404 and the watcher
    // ends as succeeded.
    VigilarWorker.lanzar(ctx, AvisoDePublicacion.Grupo("sinObjetos", "fotos", null, 0, 1), servidor.url("/estado"), LLAVE)
    assertEquals(WorkInfo.State.SUCCEEDED, vigilancia("sinObjetos").state)
  }

  @Test
  fun antesDeAndroid12LaVigilanciaUrgenteCorreEnPrimerPlanoYSondea() {
    // SDK_INT stays at R while the watcher is launched and awaited, then returns to Robolectric's
    // level.
    enAndroid(Build.VERSION_CODES.R) {
      VigilarWorker.lanzar(ctx, AvisoDePublicacion.Grupo("viejo", "fotos", null, 0, 1), servidor.url("/estado"), LLAVE)
      assertEquals(WorkInfo.State.SUCCEEDED, vigilancia("viejo").state)
    }
  }

  private companion object {
    /**
     * The server rejects status calls with 401 unless both the apikey header and the Bearer header
     * carry this key.
     */
    const val LLAVE = "llave-de-prueba"
  }
}
