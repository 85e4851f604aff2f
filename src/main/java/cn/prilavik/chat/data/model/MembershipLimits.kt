package cn.prilavik.chat.data.model

data class MembershipLimits(
    val levels: Map<Int, MembershipLimit> = emptyMap()
) {
    // Exact level first, then the highest configured level not above it, else an empty limit.
    fun forLevel(level: Int): MembershipLimit {
        // For example, with keys {0, 3, 5}, level 4 gets level 3's limit and level -1 gets
        // all-zero limits.
        return levels[level]
            ?: levels.filterKeys { it <= level }.maxByOrNull { it.key }?.value
            ?: MembershipLimit(level = level)
    }
}
