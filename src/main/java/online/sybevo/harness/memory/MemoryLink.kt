package online.sybevo.harness.memory

/**
 * One link of a [MemoryCard]: the other node, the relation, and that node's title (empty if unknown).
 */
data class MemoryLink(val node: String, val rel: String, val title: String = "")
