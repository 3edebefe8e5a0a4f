package online.sybevo.harness.tools

/**
 * Risk class of a tool's effect.
 */
enum class Risk {
    /**
     * Declaration order sets ordinal and compareTo, so reordering changes comparisons between
     * risks.
     */
    READ,
    WRITE,
    DANGEROUS
}
