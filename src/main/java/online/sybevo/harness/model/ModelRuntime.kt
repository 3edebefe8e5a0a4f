package online.sybevo.harness.model

import online.sybevo.harness.tools.ToolSpec

/** Engine-agnostic LLM runtime. One method: complete [msgs] given [tools] → assistant Msg.
 *  Tokens may be streamed to [onToken]; by default it is a no-op. */
interface ModelRuntime {
    /** Kind of the active engine. */
    val kind: Kind
    val name: String
    /**
     * The annotation declares ModelUnavailable for Java callers, since Kotlin never declares
     * checked exceptions.
     */
    @Throws(ModelUnavailable::class)
    fun complete(msgs: List<Msg>, tools: List<ToolSpec>, onToken: (String) -> Unit = {}): Msg
}
