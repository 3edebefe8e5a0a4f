/*
 * Plain value pairing one stored node's fields with its MemoryLink list.
 */
package online.sybevo.harness.memory

data class MemoryCard(val id: String, val kind: String, val title: String, val body: String, val ts: Long, val links: List<MemoryLink>)
