package online.sybevo.harness.model

/** A chat message carried across the loop, prompt templating and the model boundary. */
data class Msg(
    val role: Role,
    val content: String = "",
    val toolCalls: List<ToolCall> = emptyList(), // set when the assistant emits >=1 <tool_call>
    val toolName: String = "",                   // set for Role.TOOL (the executed call name)
    val toolCallId: String = "",                 // set for Role.TOOL pairing
)
