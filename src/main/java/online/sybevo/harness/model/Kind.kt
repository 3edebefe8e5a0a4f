/*
 * Names three runtime kinds; the on-device LocalRuntime reports LOCAL.
 */
package online.sybevo.harness.model

enum class Kind { LOCAL, REMOTE, DIRECT }
