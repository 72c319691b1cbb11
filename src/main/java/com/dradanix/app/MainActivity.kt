package com.dradanix.app

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Must run before super.onCreate so the splash screen is attached before the activity builds
    // its content.
    SplashScreenManager.registerOnActivity(this)
    // Passing null ignores any saved state, so a recreated activity starts fresh instead of
    // restoring old views.
    super.onCreate(null)
  }

  /**
   * Devuelve el nombre del componente principal registrado desde JavaScript.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Devuelve el ReactActivityDelegate envuelto en el ReactActivityDelegateWrapper de Expo.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              // Aquí se usa fabricEnabled para habilitar o no la nueva arquitectura
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ) {})

  /**
   * Al apretar "atrás" en Android 11 o anterior, la app se mueve a segundo plano
   * (como el botón de Inicio) en vez de cerrarse; si no se puede, se sigue el comportamiento por defecto.
   */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // moveTaskToBack returns false when the task cannot be moved, and only then does back use
      // the default behaviour.
      if (!moveTaskToBack(false)) { super.invokeDefaultOnBackPressed() }
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
