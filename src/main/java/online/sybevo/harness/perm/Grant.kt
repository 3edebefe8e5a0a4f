package online.sybevo.harness.perm

/** Выдача разрешения для инструмента. */
enum class Grant { ALLOW, ASK, DENY }
