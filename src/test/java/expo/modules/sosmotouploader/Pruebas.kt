package expo.modules.sosmotouploader

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

/** WorkManager nuevo para la app de cada prueba: el de la prueba anterior quedó atado a otra app. */
fun iniciarWorkManager(ctx: Context) {
  ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
  ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
  WorkManager.initialize(ctx, Configuration.Builder().build())
}

/** La red activa de Robolectric no trae internet: se le dan INTERNET y VALIDATED. */
fun conRed(ctx: Context) = red(ctx, NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)

/** La red activa, sin internet. */
fun sinRed(ctx: Context) = red(ctx)

private fun red(ctx: Context, vararg capacidades: Int) {
  val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
  val caps = ShadowNetworkCapabilities.newInstance()
  for (c in capacidades) shadowOf(caps).addCapability(c)
  shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Espera a que se cumpla la condición, moviendo el looper principal en el que WorkManager arranca los workers. */
fun esperar(condicion: () -> Boolean) {
  val limite = System.currentTimeMillis() + 30_000
  while (true) {
    shadowOf(Looper.getMainLooper()).idle()
    if (condicion()) return
    check(System.currentTimeMillis() < limite) { "la espera se agotó" }
    Thread.sleep(50)
  }
}

/** Espera a que termine el trabajo que da la consulta y devuelve su estado final. */
fun terminado(consulta: () -> WorkInfo?): WorkInfo {
  var info: WorkInfo? = null
  esperar { consulta().also { info = it }?.state?.isFinished == true }
  return info!!
}

/** Corre el bloque como en la versión de Android dada y vuelve después a la de Robolectric. */
fun enAndroid(sdk: Int, bloque: () -> Unit) {
  val actual = Build.VERSION.SDK_INT
  ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
  try {
    bloque()
  } finally {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", actual)
  }
}
