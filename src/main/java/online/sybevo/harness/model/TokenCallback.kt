package online.sybevo.harness.model

/**
 * Колбэк для кусков ответа модели.
 */
fun interface TokenCallback { fun onToken(piece: String) }
