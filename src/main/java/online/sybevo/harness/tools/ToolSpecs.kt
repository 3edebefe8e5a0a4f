/*
 * Builds ToolSpec values at three fixed risk levels, wrapping the caller's block as the execute
 * lambda so callers supply only id, title, description, schema and behaviour.
 */
package online.sybevo.harness.tools

import org.json.JSONObject

object ToolSpecs {
    /**
     * Leaves idempotent at ToolSpec's default, unlike the other two factories.
     */
    @JvmStatic
    fun read(
        id: String,
        title: String,
        description: String,
        schema: JSONObject,
        block: (JSONObject, ToolContext) -> ToolResult,
    ): ToolSpec = ToolSpec(id, title, description, schema, Risk.READ, execute = { a, c -> block(a, c) })

    /**
     * Same as read, but with Risk.WRITE and idempotent forced to false.
     */
    @JvmStatic
    fun write(
        id: String,
        title: String,
        description: String,
        schema: JSONObject,
        block: (JSONObject, ToolContext) -> ToolResult,
    ): ToolSpec = ToolSpec(
        id, title, description, schema, Risk.WRITE,
        idempotent = false,
        execute = { a, c -> block(a, c) },
    )

    /**
     * Differs from write only in passing Risk.DANGEROUS.
     */
    @JvmStatic
    fun dangerous(
        id: String,
        title: String,
        description: String,
        schema: JSONObject,
        block: (JSONObject, ToolContext) -> ToolResult,
    ): ToolSpec = ToolSpec(
        id, title, description, schema, Risk.DANGEROUS,
        idempotent = false,
        execute = { a, c -> block(a, c) },
    )
}
