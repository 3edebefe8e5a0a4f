package online.sybevo.harness.model

/** Роль автора сообщения в беседе. */
enum class Role { SYSTEM, USER, ASSISTANT, TOOL }
