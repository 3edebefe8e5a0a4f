package online.sybevo.harness.perm

import online.sybevo.harness.tools.Risk
import online.sybevo.harness.tools.ToolSpec

/**
 * Единая точка решения: каждый вызов инструмента проходит через [decide].
 * По умолчанию всё — подтвердить (ASK); DANGEROUS всегда ASK, WRITE не бывает ALLOW.
 * Журнал решений редактирует секреты; переключатель «разрешить все чтения» поднимает ТОЛЬКО READ→ALLOW.
 */
class PermissionPolicy(
    val journal: DecisionJournal = DecisionJournal(),
    private val grants: MutableMap<String, Grant> = mutableMapOf(),
) {
    /** false (по умолчанию): READ без выдачи → ASK. true: READ → ALLOW (WRITE/DANGEROUS не затрагивает). */
    var allowAllReads: Boolean = false

    fun grantOf(toolId: String, risk: Risk): Grant {
        // A stored DENY is ignored here too: DANGEROUS always reaches the human.
        if (risk == Risk.DANGEROUS) return Grant.ASK // никогда не авто
        val g = grants[toolId]
        // A stored ASK or ALLOW for WRITE gives ASK, and DENY passes through. With no grant, the
        // next line gives ASK.
        if (risk == Risk.WRITE && g != null && g != Grant.DENY) return Grant.ASK // «разрешить навсегда» только для READ
        // An explicit grant overrides allowAllReads, so a READ tool set to DENY stays denied.
        return g ?: if (risk == Risk.READ && allowAllReads) Grant.ALLOW else Grant.ASK
    }

    /** Задать выдачу. ALLOW допускается только для READ, иначе возвращает false. */
    fun setGrant(toolId: String, risk: Risk, grant: Grant): Boolean {
        // On refusal the previous grant stays unchanged.
        if (risk != Risk.READ && grant == Grant.ALLOW) return false // WRITE и DANGEROUS никогда не ALLOW
        grants[toolId] = grant
        return true
    }

    fun revoke(toolId: String) { grants.remove(toolId) }

    /** Единая точка. asker — синхронный запрос подтверждения у человека. */
    fun decide(spec: ToolSpec, argsSummary: String, asker: (ToolSpec, String) -> Boolean): Boolean {
        val g = grantOf(spec.id, spec.risk)
        val allowed = when (g) {
            Grant.ALLOW -> true
            Grant.DENY -> false
            Grant.ASK -> asker(spec, argsSummary)
        }
        val decision = if (allowed) "разрешено" else "отказано"
        // Who decided follows from the grant, not from the asker. ASK always logs "человек".
        val by = if (g == Grant.ALLOW || g == Grant.DENY) "правило" else "человек"
        // Every outcome is logged, denials too. If asker throws, nothing is recorded.
        journal.record(spec.id, argsSummary, "$decision ($by)", by)
        return allowed
    }
}
