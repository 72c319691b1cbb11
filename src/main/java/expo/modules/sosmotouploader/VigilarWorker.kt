package expo.modules.sosmotouploader

import android.app.ActivityManager
import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Vigila en segundo plano el estado de publicación de un grupo en el servidor.
 *
 * Sondea POST <url> { accion:"estado", id, avisar:<bool> } con la llave en las cabeceras, hasta VUELTAS veces
 * cada PAUSA_MS (≈ 5 min en total), y según la respuesta:
 *   "publicada"   → se cierra el aviso.
 *   "fallida"     → se muestra el fallo.
 *   "desconocida" → (o HTTP 404) se deja de vigilar.
 * Un error de red no detiene la vigilancia; se reintenta en la siguiente vuelta.
 */
class VigilarWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

  /** Antes de Android 12 el trabajo urgente corre en primer plano: info sacada del aviso actual del grupo. */
  override suspend fun getForegroundInfo(): ForegroundInfo {
    val g = AvisoDePublicacion.Grupo(inputData.getString("grupo") ?: "", inputData.getString("tipo") ?: "fotos",
        inputData.getString("miniatura"), 0L, inputData.getInt("grupoArchivos", 1))
    return AvisoDePublicacion.foregroundInfo(AvisoDePublicacion.avisoActual(applicationContext, g))
  }

  /**
   * HttpURLConnection blocks, so polling runs on the IO dispatcher.
   */
  override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
    val ctx = applicationContext
    // Missing inputs end in success rather than failure, so WorkManager never retries a request
    // that cannot work.
    val id = inputData.getString("grupo") ?: return@withContext Result.success()
    val tipo = inputData.getString("tipo") ?: "fotos"
    val miniatura = inputData.getString("miniatura")
    val archivos = inputData.getInt("grupoArchivos", 1)
    val g = AvisoDePublicacion.Grupo(id, tipo, miniatura, 0L, archivos)

    val url = inputData.getString(KEY_URL) ?: return@withContext Result.success()
    val llave = inputData.getString(KEY_LLAVE) ?: return@withContext Result.success()

    delay(2000) // margen inicial antes de empezar a sondear
    AvisoDePublicacion.pasarAFinal(ctx, g)

    repeat(VUELTAS) {
      // REPLACE cancels an earlier watcher for the same group, and this check lets it stop between
      // rounds.
      if (isStopped) return@withContext Result.success()
      val est = consultar(url, llave, g.id) // null = fallo o respuesta vacía → se reintenta en la siguiente vuelta
      // Any other status, null included, falls through to the pause and the next round.
      when (est) {
        "desconocida" -> return@withContext Result.success() // el servidor no conoce el grupo: se deja de vigilar
        "publicada" -> { AvisoDePublicacion.cerrar(ctx, g.id); return@withContext Result.success() }
        "fallida" -> { AvisoDePublicacion.fallo(ctx, g); return@withContext Result.success() }
      }
      // Each round also spends the request time, up to 15 s to connect plus 120 s to read, so the
      // total can well exceed five minutes.
      delay(PAUSA_MS)
    }
    Result.success()
  }

  /** ¿La app está en primer plano? Se envía al servidor como avisar = !appALaVista(). */
  private fun appALaVista(): Boolean = try {
    val info = ActivityManager.RunningAppProcessInfo()
    ActivityManager.getMyMemoryState(info)
    info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
  } catch (_: Exception) { false }

  /**
   * POST de estado al servidor. Devuelve el campo "estado", "desconocida" ante un 404,
   * o null si hubo un error o el campo viene vacío.
   */
  private fun consultar(url: String, llave: String, id: String): String? {
    var con: HttpURLConnection? = null
    return try {
      con = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"; doOutput = true; connectTimeout = 15000; readTimeout = 120000
        setRequestProperty("Content-Type", "application/json")
        setRequestProperty("apikey", llave)
        setRequestProperty("Authorization", "Bearer $llave")
      }
      // avisar is true whenever the app is not in the foreground, including when the foreground
      // check throws.
      val cuerpo = JSONObject(mapOf("accion" to "estado", "id" to id, "avisar" to !appALaVista())).toString()
      con.outputStream.use { it.write(cuerpo.toByteArray(Charsets.UTF_8)) }
      val code = con.responseCode
      // errorStream can be null, giving an empty body. Apart from a 404, that body then fails JSON
      // parsing and the catch returns null.
      val txt = (if (code < 400) con.inputStream else con.errorStream)?.bufferedReader(Charsets.UTF_8)?.readText() ?: ""
      if (code == 404) return "desconocida"
      JSONObject(txt).optString("estado").takeIf { it.isNotBlank() }
    } catch (_: Exception) { null } finally { con?.disconnect() }
  }

  companion object {
    private const val KEY_URL = "url"
    private const val KEY_LLAVE = "llave"
    private const val VUELTAS = 60            // 60 × 5 s ≈ 5 min de vigilancia
    private const val PAUSA_MS = 5000L        // sondeo cada 5 s

    /** Encola la vigilancia del grupo; no hace nada si falta la url o la llave. */
    fun lanzar(ctx: Context, g: AvisoDePublicacion.Grupo, url: String?, llave: String?) {
      // Blank values count as missing, so nothing is queued.
      if (url.isNullOrBlank() || llave.isNullOrBlank()) return
      val input = workDataOf(
        "grupo" to g.id, "tipo" to g.tipo, "miniatura" to g.miniatura, "grupoArchivos" to g.archivos,
        KEY_URL to url, KEY_LLAVE to llave
      )
      val req = OneTimeWorkRequestBuilder<VigilarWorker>()
        .setInputData(input)
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST) // urgente; sin cuota, corre como trabajo normal
        .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
        .addTag("dradanix-vigilar")
        .build()
      // REPLACE: un nuevo lanzamiento para el mismo grupo sustituye al vigilante anterior
      WorkManager.getInstance(ctx).enqueueUniqueWork("vigilar:${g.id}", ExistingWorkPolicy.REPLACE, req)
    }
  }
}
