package expo.modules.sosmotouploader

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.ForegroundInfo
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File

/**
 * Una sola notificación por publicación en curso: la miniatura en el lateral, un texto corto y la
 * barra. Cuando el último archivo termina de subirse pasa a la fase de procesando.
 *
 * El estado vive en memoria y en las preferencias `dradanix_subidas`; los métodos que lo tocan están
 * sincronizados.
 */
object AvisoDePublicacion {

  const val CANAL = "subidas"

  private const val PREFS = "dradanix_subidas"
  /**
   * ARGB with full alpha. toInt() wraps it to a negative Int.
   */
  private const val COLOR = 0xFFFF6B00.toInt()

  private enum class Fase { SUBIENDO, ESPERANDO, PROCESANDO, ERROR }

  /**
   * `miniatura` es un `file://` o una ruta a una imagen que se pinta en el lateral de la
   * notificación. `bytesTotal` es la suma de todos los archivos: con él el porcentaje va por bytes;
   * si es 0, va por archivos terminados.
   */
  data class Grupo(
    val id: String,
    val tipo: String,
    val miniatura: String?,
    val bytesTotal: Long,
    val archivos: Int
  )

  class Aviso(val id: Int, val notificacion: Notification)

  // Bytes enviados y totales de cada archivo en curso, por grupo, para el porcentaje.
  private val enCurso = mutableMapOf<String, MutableMap<String, Pair<Long, Long>>>()
  private val ultimoAviso = mutableMapOf<String, Long>()
  // La miniatura se decodifica una vez por grupo y se guarda aquí, también cuando no se pudo (null).
  private val miniaturas = mutableMapOf<String, Bitmap?>()
  // Grupos cerrados: se ignoran los avisos que lleguen después.
  private val cerradas = mutableSetOf<String>()
  // Versión de la notificación de cada grupo: el repintado retrasado de `esperando` se descarta si
  // la versión cambió entretanto.
  private val versiones = mutableMapOf<String, Int>()
  private val principal = Handler(Looper.getMainLooper())

  private fun cerrada(ctx: Context, grupo: String): Boolean =
    grupo in cerradas || preferencias(ctx).contains("cerrada:$grupo")

  private fun completa(ctx: Context, grupo: String): Boolean =
    preferencias(ctx).contains("completa:$grupo")

  private fun preferencias(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  private fun nuevaVersion(grupo: String): Int {
    // Versions start at 1 for each group.
    val v = (versiones[grupo] ?: 0) + 1
    versiones[grupo] = v
    return v
  }

  /** Id estable por grupo: encolar, avanzar y cambiar de fase actualizan la misma notificación. */
  fun idNotificacion(grupo: String): Int = "pub:$grupo".hashCode()

  // Las notificaciones finales (procesando y error) van en otro id que la barra de subida.
  private fun idFinal(grupo: String): Int = "pubfin:$grupo".hashCode()

  /**
   * Avance de un archivo. Sin `forzar`, los avisos se espacian a 700 ms como mínimo y los de en medio
   * devuelven null.
   */
  @Synchronized
  fun avance(
    ctx: Context,
    g: Grupo,
    archivo: String,
    enviados: Long,
    total: Long,
    forzar: Boolean = false
  ): Aviso? {
    if (cerrada(ctx, g.id) || completa(ctx, g.id)) return null
    enCurso.getOrPut(g.id) { mutableMapOf() }[archivo] = enviados to total
    val ahora = SystemClock.elapsedRealtime()
    // With no earlier notice the gap is measured from 0, so the first call goes through.
    if (!forzar && ahora - (ultimoAviso[g.id] ?: 0L) < 700) return null
    ultimoAviso[g.id] = ahora
    nuevaVersion(g.id)
    val noti = construir(ctx, g, Fase.SUBIENDO, porcentaje(ctx, g))
    // Drops any earlier processing or error notice so it does not sit beside the bar.
    NotificationManagerCompat.from(ctx).cancel(idFinal(g.id))
    mostrar(ctx, idNotificacion(g.id), noti)
    return Aviso(idNotificacion(g.id), noti)
  }

  @Synchronized
  fun encolada(ctx: Context, g: Grupo) {
    // Both the memory set and the stored mark are checked by cerrada, so both are cleared.
    cerradas.remove(g.id)
    // Un reintento o una publicación que la app ya dio por cerrada DEBE volver a aparecer: quitamos su
    // marca de "cerrada" y la de "completa".
    preferencias(ctx).edit()
      .remove("cerrada:${g.id}")
      .remove("completa:${g.id}")
      .apply()
    // Versión nueva también aquí: invalida un repintado pendiente de este grupo.
    nuevaVersion(g.id)
    val pct = porcentaje(ctx, g)
    NotificationManagerCompat.from(ctx).cancel(idFinal(g.id))
    mostrar(
      ctx, idNotificacion(g.id), construir(ctx, g, if (hayRed(ctx)) Fase.SUBIENDO else Fase.ESPERANDO, pct)
    )
  }

  // ¿Hay red con internet? Ante cualquier error se da por hecho que sí.
  fun hayRed(ctx: Context): Boolean =
    try {
      val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      // With no active network the capabilities are null and this yields false.
      val caps = cm.getNetworkCapabilities(cm.activeNetwork)
      caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    } catch (e: Exception) {
      // On failure the group shows as uploading, not waiting.
      true
    }

  /**
   * Aviso de la fase anterior a la subida, con su propio id por `clave`. Un `pct` <= 0 reabre el
   * aviso si se había cerrado.
   */
  @Synchronized
  fun preparando(
    ctx: Context,
    clave: String,
    historia: Boolean,
    miniatura: String?,
    pct: Int
  ) {
    // pct <= 0 reopens a closed preparation notice. Higher values are ignored while it stays
    // closed.
    if (pct <= 0) cerradas.remove("prep:$clave")
    else if ("prep:$clave" in cerradas) return

    // Los avisos intermedios (1 a 99) se espacian a 700 ms como mínimo.
    val ahora = SystemClock.elapsedRealtime()
    // 0 and 100 or more skip the throttle, so the first and final states always show.
    if (pct in 1..99 && ahora - (ultimoAviso["prep:$clave"] ?: 0L) < 700) return
    ultimoAviso["prep:$clave"] = ahora
    // The "prep:" prefix gives preparation its own notification id, thumbnail cache entry and
    // throttle slot, apart from the upload group.
    val g = Grupo("prep:$clave", if (historia) "historia" else "video", miniatura, 0, 1)
    val n = base(ctx, g)
      .setContentTitle(titulo(g))
      .setContentText("Preparando…")
      .setProgress(0, 0, true)
      .setOngoing(false)
      // Si no llegan más avisos, la notificación desaparece sola a los diez minutos.
      .setTimeoutAfter(10 * 60_000L)
    mostrar(ctx, idNotificacion("prep:$clave"), n.build())
  }

  // Cierra el aviso de preparación; los avisos que lleguen después se ignoran hasta uno con pct <= 0.
  @Synchronized
  fun cerrarPreparando(ctx: Context, clave: String) {
    cerradas.add("prep:$clave")
    NotificationManagerCompat.from(ctx).cancel(idNotificacion("prep:$clave"))
    ultimoAviso.remove("prep:$clave")
    miniaturas.remove("prep:$clave")
  }

  /**
   * Un archivo acabó de subirse. Se anota antes de mostrar nada. Devuelve true cuando fue el último y
   * el grupo seguía abierto.
   */
  @Synchronized
  fun archivoListo(ctx: Context, g: Grupo, archivo: String, bytes: Long): Boolean {
    // Versión nueva: invalida un repintado pendiente de este grupo.
    nuevaVersion(g.id)
    val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // The set from getStringSet must not be modified in place, so it is copied before editing.
    val actuales = (prefs.getStringSet("hechos:${g.id}", emptySet()) ?: emptySet()).toMutableSet()
    // Un reintento vuelve a subir por el mismo nombre: se cambia el tamaño, no se dobla el conteo.
    actuales.removeAll { it.substringBeforeLast('|') == archivo }
    actuales.add("$archivo|$bytes")
    prefs.edit()
      .putStringSet("hechos:${g.id}", actuales)
      .putLong("visto:${g.id}", System.currentTimeMillis())
      .apply()
    // From here the file counts only through its done record.
    enCurso[g.id]?.remove(archivo)

    // The done record is saved even for a closed or complete group. Only the repaint and the true
    // result are skipped, so a repeated last file returns false once "completa" is set.
    val completo = actuales.size >= g.archivos
    if (cerrada(ctx, g.id) || completa(ctx, g.id)) return false

    if (completo) {
      // Último archivo: pasa directamente a procesando.
      enCurso.remove(g.id)
      mostrar(ctx, idNotificacion(g.id), construir(ctx, g, Fase.PROCESANDO, 100))
    } else {
      mostrar(ctx, idNotificacion(g.id), construir(ctx, g, Fase.SUBIENDO, porcentaje(ctx, g)))
    }
    // Completo: se limpian sus prefs de progreso y queda marcado como completo.
    if (completo) {
      limpiarPrefs(ctx, g.id)
      // The mark stores a time so purgarViejos can age it out after a week.
      preferencias(ctx).edit().putLong("completa:${g.id}", System.currentTimeMillis()).apply()
      // Old marks are purged only when a group completes.
      purgarViejos(ctx)
    }
    return completo
  }

  @Synchronized
  fun esperando(ctx: Context, g: Grupo): Aviso? {
    if (cerrada(ctx, g.id) || completa(ctx, g.id)) return null
    val pct = porcentaje(ctx, g)
    // Se olvida el avance en vivo: al reanudar se cuenta desde lo ya terminado.
    enCurso[g.id]?.clear()
    val noti = construir(ctx, g, Fase.ESPERANDO, pct)
    // The version is taken after building, and the delayed repaint is compared against it.
    val v = nuevaVersion(g.id)
    mostrar(ctx, idNotificacion(g.id), noti)
    // Se repinta una vez más pasado un momento, salvo que otro aviso o un cierre lo haya dejado atrás.
    principal.postDelayed({
      // The runnable runs later on the main looper, outside the @Synchronized call, so it takes
      // the same monitor as the annotated methods.
      synchronized(AvisoDePublicacion) {
        if (versiones[g.id] == v && !cerrada(ctx, g.id)) {
          // Repaints the notification built earlier, so the frozen percentage is shown again.
          mostrar(ctx, idNotificacion(g.id), noti)
        }
      }
    }, 1500)
    return Aviso(idNotificacion(g.id), noti)
  }

  @Synchronized
  fun pasarAFinal(ctx: Context, g: Grupo) {
    // Ya se cerró: no se vuelve a pintar.
    if (cerrada(ctx, g.id)) return
    // Se suelta el servicio en primer plano si ya no sube nada.
    liberarServicioSiNadaSube(ctx)
    // Se quita la barra de subida; el aviso final va en su propio id.
    NotificationManagerCompat.from(ctx).cancel(idNotificacion(g.id))
    val noti = construir(ctx, g, Fase.PROCESANDO, 100)
    mostrar(ctx, idFinal(g.id), noti)
  }

  /**
   * Suelta el servicio en primer plano de WorkManager SOLO si ya no queda nada por subir.
   */
  private fun liberarServicioSiNadaSube(ctx: Context) {
    try {
      val wm = WorkManager.getInstance(ctx)
      // get() blocks until WorkManager answers. Any RUNNING work with this tag keeps the service.
      for (info in wm.getWorkInfosByTag("dradanix-subida").get()) {
        if (info.state == WorkInfo.State.RUNNING) return // queda trabajo: no se suelta
      }
      // WorkManager's foreground service is stopped by class name. Any failure is ignored.
      ctx.stopService(
        Intent().setClassName(
          ctx, "androidx.work.impl.foreground.SystemForegroundService"
        )
      )
    } catch (e: Exception) { }
  }

  @Synchronized
  fun fallo(ctx: Context, g: Grupo) {
    if (cerrada(ctx, g.id)) return
    nuevaVersion(g.id)
    enCurso[g.id]?.clear()
    // The upload bar goes away and the error goes on the final id.
    NotificationManagerCompat.from(ctx).cancel(idNotificacion(g.id))
    val noti = construir(ctx, g, Fase.ERROR, 0)
    mostrar(ctx, idFinal(g.id), noti)
  }

  @Synchronized
  fun cerrar(ctx: Context, grupo: String) {
    cerradas.add(grupo)
    nuevaVersion(grupo)
    // También aquí se suelta el servicio si ya no sube nada.
    liberarServicioSiNadaSube(ctx)
    // Se cierran la barra de subida y la final.
    NotificationManagerCompat.from(ctx).cancel(idNotificacion(grupo))
    NotificationManagerCompat.from(ctx).cancel(idFinal(grupo))
    enCurso.remove(grupo)
    ultimoAviso.remove(grupo)
    miniaturas.remove(grupo)
    // Progress prefs are removed, then the close mark is stored with its time for later purging.
    limpiarPrefs(ctx, grupo)
    preferencias(ctx).edit().putLong("cerrada:$grupo", System.currentTimeMillis()).apply()
  }

  /**
   * Quita las notificaciones del canal de subidas que ya no están en curso; las fijadas se dejan.
   */
  fun cerrarTerminados(ctx: Context) {
    val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    for (n in mgr.activeNotifications) {
      // Below API 26 the channel is null, so nothing is cancelled there.
      val canal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) n.notification.channelId else null
      // Infix `and` binds tighter than `!=`, so this tests the masked flag.
      val fijada = n.notification.flags and Notification.FLAG_ONGOING_EVENT != 0
      if (canal == CANAL && !fijada) mgr.cancel(n.tag, n.id)
    }
  }

  /** ForegroundInfo para el worker; desde Android 10 con el tipo de sincronización de datos. */
  fun foregroundInfo(aviso: Aviso): ForegroundInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // From API 29 the foreground type must be given. Data sync matches uploading.
      ForegroundInfo(aviso.id, aviso.notificacion, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      ForegroundInfo(aviso.id, aviso.notificacion)
    }

  /** Aviso de subida con el porcentaje actual del grupo. */
  @Synchronized
  fun avisoActual(ctx: Context, g: Grupo): Aviso =
    Aviso(idNotificacion(g.id), construir(ctx, g, Fase.SUBIENDO, porcentaje(ctx, g)))

  private fun porcentaje(ctx: Context, g: Grupo): Int {
    val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val hechos = (prefs.getStringSet("hechos:${g.id}", emptySet()) ?: emptySet())
      .map { it.substringBeforeLast('|') }.toSet()
    // Live entries for names already done are dropped so a late avance for a finished file is not
    // counted twice.
    val vivos = (enCurso[g.id] ?: emptyMap()).filterKeys { it !in hechos }

    // Sin tamaño total, el porcentaje va por archivos: los terminados cuentan enteros y los que
    // siguen en curso por su fracción.
    if (g.bytesTotal <= 0) {
      var t = 0.0
      for ((_, e) in vivos) t += if (e.second > 0) e.first.toDouble() / e.second else 0.0
      // maxOf avoids dividing by zero when archivos is 0. With 3 files, 1 done and one live at
      // half, (1 + 0.5) / 3 * 100 = 50.
      return (((hechos.size + t) / maxOf(g.archivos, 1)) * 100).toInt().coerceIn(0, 99)
    }
    // Los terminados aportan el tamaño guardado junto al nombre en archivoListo.
    var hechosBytes = 0L
    for (h in prefs.getStringSet("hechos:${g.id}", emptySet()) ?: emptySet()) {
      hechosBytes += h.substringAfterLast('|').toLongOrNull() ?: 0L
    }
    var vivosBytes = 0L
    for ((_, e) in vivos) vivosBytes += e.first

    // Nunca 100: cien quiere decir terminado, y eso lo marca archivoListo.
    return ((hechosBytes + vivosBytes) * 100 / g.bytesTotal).toInt().coerceIn(0, 99)
  }

  private fun base(ctx: Context, g: Grupo): NotificationCompat.Builder {
    crearCanal(ctx)
    val b = NotificationCompat.Builder(ctx, CANAL)
      .setSmallIcon(icono(ctx))
      .setColor(COLOR)
      .setOnlyAlertOnce(true)
      .setSilent(true)
      .setShowWhen(false)
      .setCategory(NotificationCompat.CATEGORY_PROGRESS)
    abrirApp(ctx, g.id)?.let { b.setContentIntent(it) }
    miniatura(g)?.let { b.setLargeIcon(it) }
    return b
  }

  private fun titulo(g: Grupo): String =
    if (g.tipo == "historia") "Subiendo historia" else "Subiendo publicación"

  private fun construir(ctx: Context, g: Grupo, fase: Fase, pct: Int): Notification {
    val b = base(ctx, g)
    val t = titulo(g)
    when (fase) {
      // At 0 % the bar is indeterminate and there is no text.
      Fase.SUBIENDO ->
        b.setContentTitle(t)
          .setContentText(if (pct > 0) "$pct %" else null)
          .setProgress(100, pct, pct == 0)
          .setOngoing(true)
      Fase.ESPERANDO ->
        // El porcentaje queda fijo y el texto dice que se espera conexión.
        b.setContentTitle(t)
          .setContentText("Esperando conexión")
          .setProgress(100, pct, false)
          .setOngoing(true)
      // Barra indeterminada que se descarta sola a los cinco minutos.
      Fase.PROCESANDO ->
        b.setContentTitle(t)
          .setProgress(0, 0, true)
          .setOngoing(false)
          .setTimeoutAfter(5 * 60_000L)
      Fase.ERROR ->
        b.setContentTitle(
          if (g.tipo == "historia") "No se pudo subir tu historia" else "No se pudo subir tu publicación"
        )
          .setContentText("Toca para reintentar")
          .setProgress(0, 0, false)
          .setOngoing(false)
          .setAutoCancel(true)
    }
    return b.build()
  }

  private fun mostrar(ctx: Context, id: Int, n: Notification) {
    val mgr = NotificationManagerCompat.from(ctx)
    // Nothing is shown when notifications are off. A SecurityException from notify is dropped so
    // the upload goes on.
    if (!mgr.areNotificationsEnabled()) return
    try { mgr.notify(id, n) } catch (e: SecurityException) { }
  }

  private fun abrirApp(ctx: Context, grupo: String): PendingIntent? {
    val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return null
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    return PendingIntent.getActivity(
      ctx,
      idNotificacion(grupo),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  private fun miniatura(g: Grupo): Bitmap? {
    // A cached null also returns here, so a missing or broken image is not retried until the entry
    // is removed.
    if (g.id in miniaturas) return miniaturas[g.id]
    val bmp = try {
      val ruta = g.miniatura?.let { Uri.parse(it) }?.let { if (it.scheme == "file") it.path else g.miniatura }
      if (ruta == null || !File(ruta).exists()) {
        null
      } else {
        // Se lee el tamaño primero y se decodifica reducida, sin bajar de 192 px por lado.
        val opciones = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(ruta, opciones)
        var muestra = 1
        // With 4000x3000 the loop ends at muestra 8, giving 500x375. 16 would give 187 px high,
        // under 192. If reading the bounds failed, the sizes are not positive and muestra stays 1.
        while (opciones.outWidth / (muestra * 2) >= 192 && opciones.outHeight / (muestra * 2) >= 192) {
          muestra *= 2
        }
        val decodificada = BitmapFactory.decodeFile(
          ruta,
          BitmapFactory.Options().apply { inSampleSize = muestra }
        )
        decodificada?.let { recortadaCuadrada(it) }
      }
    } catch (e: Throwable) {
      // Un fallo al decodificar la miniatura no puede tumbar la subida.
      null
    }
    miniaturas[g.id] = bmp
    return bmp
  }

  private fun recortadaCuadrada(src: Bitmap): Bitmap {
    val lado = minOf(src.width, src.height)
    // 500x375 gives lado 375, x 62 and y 0: the centre square.
    val x = (src.width - lado) / 2
    val y = (src.height - lado) / 2
    val recorte = Bitmap.createBitmap(src, x, y, lado, lado)
    return Bitmap.createScaledBitmap(recorte, 144, 144, true)
  }

  private fun icono(ctx: Context): Int {
    val id = ctx.resources.getIdentifier("notification_icon", "drawable", ctx.packageName)
    return if (id != 0) id else ctx.applicationInfo.icon
  }

  private fun crearCanal(ctx: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (mgr.getNotificationChannel(CANAL) != null) return
    // Un solo canal y en baja importancia: nunca suena ni vibra por publicar.
    mgr.createNotificationChannel(
      NotificationChannel(CANAL, "Publicaciones en curso", NotificationManager.IMPORTANCE_LOW)
        .apply {
          description = "Avance de las publicaciones que se están subiendo"
          setShowBadge(false)
        }
    )
  }

  private fun limpiarPrefs(ctx: Context, grupo: String) {
    // Solo las de este grupo.
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .remove("hechos:$grupo")
      .remove("visto:$grupo")
      .apply()
  }

  // Borra las marcas de más de una semana. El éxito y la cancelación ya limpian su grupo; esto es la
  // red de seguridad para lo que quedó a medias (muerte del proceso a mitad de subida, por ejemplo).
  private fun purgarViejos(ctx: Context) {
    val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // 7 days is 604_800_000 ms.
    val limite = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
    val b = prefs.edit()
    for ((clave, valor) in prefs.all) {
      // Values that are not Long count as 0 and so as old. "hechos:" sets go only together with
      // their "visto:" key.
      val viejo = ((valor as? Long) ?: 0L) < limite
      when {
        viejo && clave.startsWith("visto:") -> {
          val id = clave.removePrefix("visto:")
          b.remove(clave).remove("hechos:$id")
        }
        viejo && clave.startsWith("cerrada:") -> b.remove(clave)
        viejo && clave.startsWith("completa:") -> b.remove(clave)
      }
    }
    b.apply()
  }
}
