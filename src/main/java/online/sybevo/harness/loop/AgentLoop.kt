/*
 * Drives a model-and-tools exchange over a caller-owned, mutable conversation list. Each step asks
 * the runtime for a reply: a reply without tool calls ends the run, and otherwise every requested
 * call is handled in order. Each call is looked up in the registry, checked by the permission
 * policy, executed on a daemon pool with the tool's timeout, traced, and answered with a TOOL
 * message carrying the call's id. When maxSteps runs out, a SYSTEM instruction is appended and one
 * last completion is requested with no tools offered.
 */
package online.sybevo.harness.loop

import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import online.sybevo.harness.diag.TraceEntry
import online.sybevo.harness.diag.TraceLog
import online.sybevo.harness.model.ModelRuntime
import online.sybevo.harness.model.ModelUnavailable
import online.sybevo.harness.model.Msg
import online.sybevo.harness.model.Role
import online.sybevo.harness.model.ToolCall
import online.sybevo.harness.perm.PermissionPolicy
import online.sybevo.harness.tools.ToolContext
import online.sybevo.harness.tools.ToolRegistry
import online.sybevo.harness.tools.ToolResult
import online.sybevo.harness.tools.ToolSpec

/**
 * Цикл агента: модель думает → выбирает инструмент → движок выполняет →
 * результат возвращается модели → повод к следующему шагу или ответ человеку.
 *
 * Ключевое правило: модель никогда не выполняет инструмент сама. Она лишь
 * просит; здесь запрос проверяется правами, выполняется и записывается в журнал.
 */
class AgentLoop(
    private val runtime: ModelRuntime,
    private val registry: ToolRegistry,
    private val policy: PermissionPolicy,
    private val trace: TraceLog,
    private val maxSteps: Int = 12,
) {
    // Отдельный пул: тайм-аут инструмента работает через Future.get(timeout), и это
    // требует выполнять задачу в другом потоке. Потоки — daemon, чтобы не держать JVM.
    private val pool = Executors.newCachedThreadPool { r ->
        Thread(r, "harness-tool").apply { isDaemon = true }
    }

    /**
     * The asker is reached only through the policy callback, and a null asker answers every such
     * question with false.
     */
    fun run(
        conversation: MutableList<Msg>,
        ctx: ToolContext,
        asker: ((ToolSpec, String) -> Boolean)? = null,
        onToken: (String) -> Unit = {},
        onTrace: (String) -> Unit = {},
    ): LoopResult {
        var step = 0
        // The calls count is raised before the lookup, so unknown and refused calls are counted
        // too.
        var calls = 0

        while (step < maxSteps) {
            // The step count is raised before the request, so with maxSteps = 12 there are at most
            // 12 completions here, traced as steps 1 to 12.
            step++

            val msg = try {
                runtime.complete(conversation, registry.all(), onToken)
            } catch (e: ModelUnavailable) {
                val error = e.message ?: "модель недоступна"
                trace.record(step, "model", false, 0, error.take(80))
                onTrace("модель: $error")
                // A model failure ends the run at once with an empty text and the failing step,
                // e.g. 3 if the third completion threw.
                return LoopResult("", step, calls, stopped = true, error = error)
            }

            // Ответ без инструментов — итог.
            if (msg.toolCalls.isEmpty()) {
                // A blank reply is still returned, but it is not added to the conversation.
                if (msg.content.isNotBlank()) {
                    conversation.add(Msg(role = Role.ASSISTANT, content = msg.content))
                }
                return LoopResult(msg.content, step, calls, stopped = false)
            }

            // The assistant message holding the calls goes in before any TOOL replies, so each
            // reply follows the call it answers.
            conversation.add(msg)

            for (call in msg.toolCalls) {
                calls++
                val spec = registry.get(call.name)
                if (spec == null) {
                    val note = "нет инструмента ${call.name}"
                    trace.record(step, call.name, false, 0, note)
                    onTrace("#$step $note")
                    conversation.add(
                        Msg(
                            Role.TOOL,
                            "ошибка: инструмента ${call.name} нет в этом приложении. " +
                                "выбери из списка",
                            toolName = call.name, toolCallId = call.id,
                        ),
                    )
                    // An unknown name does not end the run, because the model sees the error reply
                    // and can pick again in the next step.
                    continue
                }

                // The policy and the asker receive the arguments in their string form.
                val argsText = call.args.toString()
                val allowed = policy.decide(spec, argsText) { s, a ->
                    asker?.invoke(s, a) ?: false
                }

                if (!allowed) {
                    trace.record(step, spec.id, false, 0, "отказ в правах")
                    onTrace("#$step отказано: ${spec.title}")
                    conversation.add(
                        Msg(
                            Role.TOOL,
                            "не разрешено: ${spec.title.lowercase()}. " +
                                "человек отказал — предложи другой путь или скажи, " +
                                "зачем это нужно",
                            toolName = spec.id, toolCallId = call.id,
                        ),
                    )
                    // A refusal is answered with a TOOL message like the other branches, so the
                    // model learns why the call produced no result.
                    continue
                }

                val t0 = System.currentTimeMillis()
                val result = execute(spec, call, ctx)
                // The time is measured around execute, so it includes waiting for the pool and
                // ends near timeoutMs when the tool overruns.
                val ms = System.currentTimeMillis() - t0

                // Only failures get a summary, cut to 60 characters, and the same values feed the
                // trace record and the fallback line.
                val summary = if (result.ok) "" else result.error.take(60)
                trace.record(step, spec.id, result.ok, ms, summary)

                // Человеческая строка шага — подсказка поверх инструмента, сам он не зависит
                // от формата. Фолбэк на TraceLog.line, если подсказка не задана, пуста или упала.
                val human = try {
                    spec.stepLabel?.invoke(call.args)
                } catch (e: Exception) {
                    null
                }
                // A null, blank or throwing label falls back to the trace's formatted line for
                // this entry.
                val line = human?.takeIf { it.isNotBlank() }
                    ?: trace.line(TraceEntry(step, spec.id, result.ok, ms, summary))
                onTrace(line)

                conversation.add(
                    Msg(
                        role = Role.TOOL,
                        content = result.asDialogueText(),
                        toolName = spec.id,
                        toolCallId = call.id,
                    ),
                )
            }
        }

        // Шаги кончились. Не показываем обрыв — даём короткий итог и безопасно остываем.
        conversation.add(
            Msg(
                Role.SYSTEM,
                "Шагов больше нет. Ответь человеку коротко, без инструментов: " +
                    "что удалось, что нет и чего не хватает.",
            ),
        )
        val final = try {
            // No tools are offered here, and if the model fails the result reports maxSteps with
            // the error text.
            runtime.complete(conversation, emptyList(), onToken)
        } catch (e: ModelUnavailable) {
            val error = e.message ?: "модель недоступна"
            return LoopResult("", maxSteps, calls, stopped = true, error = error)
        }
        if (final.content.isNotBlank()) {
            conversation.add(Msg(Role.ASSISTANT, final.content))
        }
        // The fallback exit is traced as a successful "final" entry, yet the result still has
        // stopped = true.
        trace.record(maxSteps, "final", true, 0, "запасной выход: без инструментов")
        return LoopResult(final.content, maxSteps, calls, stopped = true)
    }

    private fun execute(spec: ToolSpec, call: ToolCall, ctx: ToolContext): ToolResult {
        // Timeouts and tool failures come back as ToolResult.fail values instead of exceptions, so
        // the loop keeps going.
        val future = pool.submit(Callable { spec.execute(call.args, ctx) })
        return try {
            future.get(spec.timeoutMs, TimeUnit.MILLISECONDS)
        } catch (te: TimeoutException) {
            // The pool thread is interrupted, but a tool that ignores interruption can keep
            // running after its failure is reported.
            future.cancel(true)
            ToolResult.fail("инструмент ${spec.id} не уложился в ${spec.timeoutMs} мс")
        } catch (ie: InterruptedException) {
            // The loop's own thread was interrupted: stop the tool and pass the interruption on.
            future.cancel(true)
            Thread.currentThread().interrupt()
            // The rethrow leaves run, and the current call gets no TOOL reply in the conversation.
            throw ie
        } catch (e: Exception) {
            // An ExecutionException wraps the tool's own exception, so its cause holds the
            // message; a cause without a message is named by its class.
            val cause = e.cause ?: e
            ToolResult.fail("инструмент ${spec.id} упал: ${cause.message ?: cause.javaClass.simpleName}")
        }
    }
}
