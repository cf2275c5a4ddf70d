/*
 * The care-academy lessons (seeded by SeedStore from assets/lessons.json) and the ids of favourite
 * lessons, both kept in MMKVStore.
 */
package com.dalnoren.hulitong.util

object LessonStore {
    internal const val KEY_LESSONS = "academy_lessons"
    private const val KEY_FAVORITES = "academy_favorites"
    private const val CATEGORY_ALL = "全部"

    enum class BlockType { IMAGE, PARAGRAPH, TIP, QUOTE }

    /** type is "image", "paragraph", "tip" or "quote"; image names a drawable. */
    data class Block(val type: String = "paragraph", val text: String = "", val image: String = "") {
        fun blockType(): BlockType = BlockType.values().firstOrNull { it.name.equals(type, true) } ?: BlockType.PARAGRAPH
    }

    data class Lesson(
        val id: String,
        val title: String,
        val summary: String,
        val category: String,
        val readTime: Int,
        val blocks: List<Block> = emptyList(),
    )

    val all: List<Lesson> get() = JsonList.load(KEY_LESSONS)

    fun byId(id: String): Lesson? = all.firstOrNull { it.id == id }

    fun categories(): List<String> = all.map { it.category }.distinct()

    fun byCategory(category: String): List<Lesson> =
        if (category == CATEGORY_ALL) all else all.filter { it.category == category }

    private fun favoriteIds(): List<String> = JsonList.load(KEY_FAVORITES)

    fun isFavorite(id: String): Boolean = id in favoriteIds()

    fun toggleFavorite(id: String) {
        val ids = favoriteIds()
        JsonList.save(KEY_FAVORITES, if (id in ids) ids - id else ids + id)
    }

    fun favorites(): List<Lesson> {
        val lessons = all
        return favoriteIds().mapNotNull { id -> lessons.firstOrNull { it.id == id } }
    }
}
