package online.sybevo.harness.model

/**
 * Открывает загрузку с заданного смещения — чтобы обрыв связи возобновлялся с места обрыва,
 * а не скачивал модель заново.
 */
interface ModelFetch {
  /**
   * @param offset смещение в байтах; 0 — с начала. Ненулевой offset возобновляет загрузку.
   * @throws ModelDownloadError если сервер ответил не успехом или соединение не открылось.
   */
  fun open(url: String, offset: Long): Fetched
}
