/*
 * Drives AvisoDePublicacion directly against Robolectric's notification manager and checks which
 * notifications each call leaves posted. Every test looks notifications up by the id that
 * idNotificacion derives from a key, so posting and reading must use the same key. WorkManager is
 * rebuilt before each test because the application changes between tests.
 */
package expo.modules.sosmotouploader

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.dradanix.app.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AvisoDePublicacionTest {
  private val ctx = RuntimeEnvironment.getApplication()
  private val avisos = shadowOf(ctx.getSystemService(NotificationManager::class.java)!!)

  @Before
  fun preparar() = iniciarWorkManager(ctx)

  /**
   * Only the id and the thumbnail vary; the other group fields stay the same in every test.
   */
  private fun grupo(id: String, miniatura: String? = null) =
    AvisoDePublicacion.Grupo(id, "fotos", miniatura, 0, 2)

  /**
   * Returns null when the notification, its extras or its text is missing, and the progress-bar
   * check below relies on that.
   */
  private fun texto(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

  @Test
  fun preparandoSeMuestraYCerrarloIgnoraLosAvisosSiguientes() {
    val id = AvisoDePublicacion.idNotificacion("prep:video1")
    AvisoDePublicacion.preparando(ctx, "video1", false, null, 0)
    assertEquals("Preparando…", texto(avisos.getNotification(id)))
    AvisoDePublicacion.cerrarPreparando(ctx, "video1")
    assertNull(avisos.getNotification(id))
    // After cerrarPreparando, a call with 40 posts nothing, yet the next call with 0 brings the
    // notice back.
    AvisoDePublicacion.preparando(ctx, "video1", false, null, 40)
    assertNull(avisos.getNotification(id))
    AvisoDePublicacion.preparando(ctx, "video1", false, null, 0)
    assertNotNull(avisos.getNotification(id))
  }

  @Test
  fun encoladaMuestraLaBarraOLaEsperaAunqueSeHubieraCerrado() {
    val g = grupo("encolada1")
    val id = AvisoDePublicacion.idNotificacion(g.id)
    AvisoDePublicacion.cerrar(ctx, g.id)
    AvisoDePublicacion.encolada(ctx, g)
    // Robolectric's default active network lacks internet, so the group shows the waiting text.
    // After conRed, encolada shows a 0–100 bar with no text instead.
    assertEquals("Esperando conexión", texto(avisos.getNotification(id)))
    conRed(ctx)
    AvisoDePublicacion.cerrar(ctx, g.id)
    AvisoDePublicacion.encolada(ctx, g)
    val barra = avisos.getNotification(id)
    assertNull(texto(barra))
    assertEquals(100, barra.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
  }

  @Test
  fun cerrarQuitaLaBarraYElAvisoFinal() {
    val g = grupo("cerrar1")
    AvisoDePublicacion.fallo(ctx, g)
    AvisoDePublicacion.esperando(ctx, g)
    // fallo and esperando post two separate notifications for one group, and cerrar clears both of
    // them.
    assertEquals(2, avisos.allNotifications.size)
    AvisoDePublicacion.cerrar(ctx, g.id)
    assertEquals(0, avisos.allNotifications.size)
  }

  @Test
  fun cerrarTerminadosDejaSoloLosAvisosEnCurso() {
    AvisoDePublicacion.encolada(ctx, grupo("enCurso"))
    AvisoDePublicacion.fallo(ctx, grupo("fallida"))
    AvisoDePublicacion.cerrarTerminados(ctx)
    // Only the queued group's notification survives; the failed one counts as finished.
    assertEquals(listOf(AvisoDePublicacion.idNotificacion("enCurso")), avisos.activeNotifications.map { it.id })
  }

  @Test
  fun tocarAbreLaAppYLaMiniaturaEsLaImagenCuadrada() {
    val foto = File(ctx.cacheDir, "foto.png")
    // An 800×600 image is not square, so a square large icon shows that the thumbnail was cut or
    // scaled to a square.
    foto.outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    val g = grupo("miniatura1", "file://${foto.path}")
    AvisoDePublicacion.encolada(ctx, g)
    val n = avisos.getNotification(AvisoDePublicacion.idNotificacion(g.id))
    assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component?.className)
    val icono = (n.getLargeIcon().loadDrawable(ctx) as BitmapDrawable).bitmap
    assertEquals(icono.width, icono.height)
  }
}
