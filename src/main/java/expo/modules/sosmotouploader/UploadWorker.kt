package expo.modules.sosmotouploader

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Sube un solo archivo a su URL con un PUT y muestra el avance del grupo en un aviso,
 * pasando a primer plano cuando el sistema lo permite.
 *
 * Si la subida se corta por la red o por un error temporal del servidor, el worker espera
 * la red del dispositivo y vuelve a leer el origen completo.
 *
 * El origen del archivo puede ser una ruta de archivo o una URI `content://`.
 * Emite `progreso` (0..1 del archivo) y, al terminar, `codigo` o `error`.
 */
class UploadWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

  private val idTarea = inputData.getString(KEY_ID) ?: "subida"

  /** Datos del grupo que se muestran en el aviso. */
  private val grupo = AvisoDePublicacion.Grupo(
      inputData.getString(KEY_GRUPO) ?: idTarea,
      inputData.getString(KEY_TIPO) ?: "fotos",
      inputData.getString(KEY_MINIATURA),
      inputData.getLong(KEY_GRUPO_BYTES, 0),
      inputData.getInt(KEY_GRUPO_ARCHIVOS, 1).coerceAtLeast(1),
  )

  /** Nombre del archivo en el aviso. */
  private val archivo = inputData.getString(KEY_ARCHIVO) ?: idTarea

  /** El sistema ya negó el primer plano: no se vuelve a intentar. */
  private var primerPlanoNegado = false

  /** Info de primer plano sacada del aviso actual del grupo, para dársela a WorkManager. */
  override suspend fun getForegroundInfo(): ForegroundInfo =
      AvisoDePublicacion.foregroundInfo(AvisoDePublicacion.avisoActual(applicationContext, grupo))

  override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
    val ctx = applicationContext
    val ruta = inputData.getString(KEY_RUTA) ?: return@withContext Result.failure(
      workDataOf(KEY_ERROR to "sin archivo"))
    val url = inputData.getString(KEY_URL) ?: return@withContext Result.failure(
      workDataOf(KEY_ERROR to "sin url"))
    val mime = inputData.getString(KEY_MIME) ?: "application/octet-stream"
    // Sin red se muestra el aviso de espera y se espera a que vuelva. Tras cada corte de
    // la subida se reintenta, hasta CORTES_MAX veces.
    try {
      var reintentos = 0
      while (true) {
        if (!AvisoDePublicacion.hayRed(ctx)) {
          AvisoDePublicacion.esperando(ctx, grupo)?.let { primerPlano(it) }
          if (!esperarRed()) return@withContext reintentarLuego()
        }
        try {
          return@withContext subir(ctx, ruta, url, mime)
        } catch (e: IOException) {
          // Corte de red o error temporal del servidor: se reintenta abajo.
        }
        // subir signals a stop with IOException("detenido"), which the catch above swallows like a
        // network cut; this turns it back into cancellation so the run is not retried or failed.
        if (isStopped) throw CancellationException("detenido")
        // Post-increment: the first upload plus CORTES_MAX retries, so 31 calls to subir in one
        // run before handing the decision to reintentarLuego.
        if (reintentos++ >= CORTES_MAX) return@withContext reintentarLuego()
        AvisoDePublicacion.esperando(ctx, grupo)?.let { primerPlano(it) }
        if (!esperarRed()) return@withContext reintentarLuego()
        // Short pause so a network that just returned can settle before the next attempt.
        delay(1_000L)
      }
      // The loop leaves only by return or throw.
      error("unreachable")
    } catch (e: CancellationException) {
      // Al cancelarse, el aviso vuelve a mostrar la espera.
      AvisoDePublicacion.esperando(ctx, grupo)
      throw e
    } catch (e: Exception) {
      AvisoDePublicacion.fallo(ctx, grupo)
      Result.failure(workDataOf(KEY_ERROR to (e.message ?: "error")))
    }
  }

  /**
   * Sube el archivo en streaming con un PUT, con largo fijo si se conoce y por trozos si no.
   * Un 4xx definitivo del servidor falla el archivo; un 408, 429, 5xx o una falla de I/O
   * lanzan IOException para reintentar.
   */
  private suspend fun subir(ctx: Context, ruta: String, url: String, mime: String): Result {
    // The source is reopened from byte 0 on every attempt; a retry never resumes a partial upload.
    val (len, abrir) = origen(ruta)
    AvisoDePublicacion.avance(ctx, grupo, archivo, 0L, len, true)
        ?.let { primerPlano(it) }
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
      requestMethod = "PUT"
      doOutput = true
      connectTimeout = 30_000
      readTimeout = 60_000
      setRequestProperty("Content-Type", mime)
      // A known size of 0 still uses fixed-length mode; only an unknown size (-1) switches to 256
      // KiB chunks.
      if (len >= 0) setFixedLengthStreamingMode(len) else setChunkedStreamingMode(256 * 1024)
    }
    var enviados = 0L
    var ultPct = -1
    val code = try {
      abrir().use { entrada ->           // binario crudo, sin base64
        conn.outputStream.use { salida ->
          val buf = ByteArray(64 * 1024)
          while (true) {
            if (isStopped) throw IOException("detenido")
            val n = entrada.read(buf)
            if (n < 0) break
            salida.write(buf, 0, n)
            enviados += n
            // Skips progress when the size is unknown or zero, which also avoids dividing by zero.
            if (len > 0) {
              // Integer percent, e.g. 655 of 1000 bytes gives 65 and reports 0.65; setProgress runs
              // only when it changes, at most 101 times.
              val pct = (enviados * 100 / len).toInt()
              if (pct != ultPct) {
                ultPct = pct
                setProgress(workDataOf(KEY_PROGRESO to pct / 100f))   // 0..1 del archivo
              }
            }
            // Avance del grupo en el aviso
            AvisoDePublicacion.avance(ctx, grupo, archivo, enviados, len)?.let { primerPlano(it) }
          }
        }
      }
      conn.responseCode
    } catch (e: Exception) {
      // A cut while sending or waiting for the answer still releases the connection.
      conn.disconnect()
      throw e
    }
    // errorStream can be null; any read failure leaves an empty body, so only the code decides.
    val cuerpo = try {
      (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText().orEmpty()
    } catch (_: Exception) { "" }
    conn.disconnect()
    // Un 409 o un cuerpo que diga que el objeto ya existe cuenta como archivo subido.
    val duplicado = code == 409 ||
        cuerpo.contains("Duplicate", ignoreCase = true) ||
        cuerpo.contains("already exists", ignoreCase = true)
    if (code in 200..299 || duplicado) {
      // Si archivoListo indica que el grupo quedó completo, se lanza la vigilancia.
      if (AvisoDePublicacion.archivoListo(ctx, grupo, archivo, if (len <= 0) enviados else len)) {
        VigilarWorker.lanzar(ctx, grupo, inputData.getString(KEY_ESTADO_URL),
            inputData.getString(KEY_LLAVE))
      }
      return Result.success(workDataOf(KEY_CODIGO to code, KEY_PROGRESO to 1f))
    }
    // These codes go back to the loop in doWork as a retryable cut.
    if (code == 408 || code == 429 || code >= 500) throw IOException("servidor $code")
    AvisoDePublicacion.fallo(ctx, grupo)
    return Result.failure(workDataOf(KEY_CODIGO to code, KEY_ERROR to cuerpo.take(300)))
  }

  /**
   * Espera hasta que la red del dispositivo pueda usarse o se agote el plazo.
   * Devuelve false si se agotó el plazo.
   */
  private suspend fun esperarRed(): Boolean {
    // elapsedRealtime is monotonic, so clock changes do not move the 20-minute limit; at a 2 s
    // poll that is about 600 checks.
    val limite = SystemClock.elapsedRealtime() + ESPERA_MAX_MS
    while (SystemClock.elapsedRealtime() < limite) {
      if (isStopped) throw CancellationException("detenido")
      if (AvisoDePublicacion.hayRed(applicationContext)) return true
      delay(MIRAR_RED_MS)
    }
    return false
  }

  private fun reintentarLuego(): Result {
    // runAttemptCount starts at 0, so runs 0..7 may retry and the ninth run (count 8) fails for
    // good.
    if (runAttemptCount < MAX_INTENTOS) return Result.retry()
    AvisoDePublicacion.fallo(applicationContext, grupo)
    return Result.failure(workDataOf(KEY_ERROR to "sin conexión"))
  }

  /**
   * Pasa el worker a primer plano con el aviso. Si el sistema lo niega una vez, no se
   * vuelve a intentar y la subida sigue en segundo plano.
   */
  private suspend fun primerPlano(aviso: AvisoDePublicacion.Aviso) {
    if (primerPlanoNegado) return
    try {
      setForeground(AvisoDePublicacion.foregroundInfo(aviso))
    } catch (e: CancellationException) {
      throw e
    } catch (_: Exception) {
      primerPlanoNegado = true
    }
  }

  /**
   * Devuelve el tamaño en bytes (-1 si no se conoce) y una fábrica de InputStream para
   * reabrir el origen completo una vez por intento. Las URI `content://` se abren con el
   * ContentResolver; las demás rutas, con `File`.
   */
  private fun origen(ruta: String): Pair<Long, () -> InputStream> {
    val uri = Uri.parse(ruta)
    if (uri.scheme == "content") {
      // The descriptor can be null, giving -1, which selects chunked mode.
      val len = applicationContext.contentResolver.openAssetFileDescriptor(uri, "r")
          ?.use { it.length } ?: -1L
      val abrir: () -> InputStream = {
        applicationContext.contentResolver.openInputStream(uri)
            ?: throw IOException("no se pudo abrir el archivo")
      }
      return len to abrir
    }
    // `File` no entiende el esquema `file://`: se usa solo el path de la URI.
    val rutaLocal = if (uri.scheme == "file") uri.path ?: ruta else ruta
    val file = File(rutaLocal)
    if (!file.exists()) {
      throw IllegalStateException("El archivo ya no está en el teléfono.")
    }
    return file.length() to { file.inputStream() }
  }

  companion object {
    // Claves de entrada/salida.
    const val KEY_ID = "id"
    const val KEY_RUTA = "ruta"
    const val KEY_URL = "url"
    const val KEY_MIME = "mime"
    const val KEY_LLAVE = "llave"
    const val KEY_ESTADO_URL = "estadoUrl"

    // Datos del grupo para el aviso
    const val KEY_GRUPO = "grupo"
    const val KEY_TIPO = "tipo"
    const val KEY_TITULO = "titulo"
    const val KEY_MINIATURA = "miniatura"

    // Tamaño total del grupo y cantidad de archivos.
    const val KEY_GRUPO_BYTES = "grupoBytes"
    const val KEY_GRUPO_ARCHIVOS = "grupoArchivos"

    // Nombre del archivo en el aviso.
    const val KEY_ARCHIVO = "archivo"

    const val KEY_PROGRESO = "progreso"
    const val KEY_CODIGO = "codigo"
    const val KEY_ERROR = "error"

    private const val CORTES_MAX = 30
    private const val MAX_INTENTOS = 8
    private const val ESPERA_MAX_MS = 20 * 60 * 1_000L
    private const val MIRAR_RED_MS = 2_000L
  }
}
