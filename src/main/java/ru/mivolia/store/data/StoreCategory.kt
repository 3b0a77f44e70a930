/*
 * Fixed category set, each entry pairing a lookup id with a display title; ALL is an ordinary
 * entry, so fromId returns it for "all".
 */
package ru.mivolia.store.data

enum class StoreCategory(val id: String, val title: String) {
    ALL("all", "Все"),
    TOOLS("tools", "Инструменты"),
    SOCIAL("social", "Соцсети"),
    GAMES("games", "Игры"),
    PRODUCTIVITY("productivity", "Продуктивность"),
    MEDIA("media", "Медиа"),
    FINANCE("finance", "Финансы"),
    EDUCATION("education", "Образование"),
    OTHER("other", "Другое"),
    /**
     * This semicolon ends the entry list and is required before the companion object body.
     */
    ;

    companion object {
        /** Unknown or missing ids fall back to [OTHER]. */
        fun fromId(id: String?): StoreCategory = entries.find { it.id == id } ?: OTHER
    }
}
