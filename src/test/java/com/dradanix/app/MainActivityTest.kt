/*
 * Starts MainActivity under Robolectric and checks its startup wiring and its back-button
 * behaviour on two SDK levels. Each test builds a fresh activity and runs it through create, start
 * and resume.
 */
package com.dradanix.app

import android.os.Build
import android.view.ViewGroup
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.sosmotouploader.enAndroid
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  @Test
  fun arrancaConLaRaizDeMainATravesDeExpo() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // registerOnActivity throws once the decor view exists, so a successful setup shows that
    // registration came before setContentView.
    assertSame(activity, SplashScreenManager.registeredActivity)
    // mDelegate is private in ReactActivity, so reflection reads it to show the delegate is
    // wrapped.
    val delegado: Any = ReflectionHelpers.getField(activity, "mDelegate")
    assertTrue(delegado is ReactActivityDelegateWrapper)
    val contenido = activity.findViewById<ViewGroup>(android.R.id.content)!!
    // ReactActivityDelegate.loadApp sets this tag; it gets the name because the wrapper hands
    // getMainComponentName on to the inner delegate.
    assertEquals("main", contenido.getChildAt(0).tag)
  }

  @Test
  fun atrasEnAndroid11VaAlFondoYEn12Termina() {
    val viejo = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // SDK_INT reads as R only during this call, and is restored afterwards.
    enAndroid(Build.VERSION_CODES.R) { viejo.onBackPressed() }
    assertFalse(viejo.isFinishing)
    assertTrue(shadowOf(viejo).isTaskMovedToBack)

    val nuevo = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    nuevo.onBackPressed()
    assertTrue(nuevo.isFinishing)
  }
}
