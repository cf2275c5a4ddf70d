/*
 * Shows one knowledge-base lesson. It resolves a lesson id from the launching intent through
 * LessonStore, fills the header texts, and builds the body one block at a time as views added to a
 * LinearLayout. The id starts from EXTRA_LESSON_ID, which start sets, and is then replaced by the
 * resolved lesson's id; the favorite button reads and toggles that id. Image blocks map a drawable
 * name through resolveLessonDrawable, and all spacing is converted through dp. Two buttons at the
 * end open the vitals and guard screens.
 */
package com.dalnoren.hulitong.ui.main.home

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat

import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.widget.TabPageBackground
import com.dalnoren.hulitong.util.LessonStore
import com.dalnoren.hulitong.util.SeedStore

/**
 * 知识库详情页（图 + 精简结构文字）。
 */
class LessonDetailActivity : AppCompatActivity() {

    /**
     * Id of the lesson on screen, shared by onCreate, updateFavoriteUi and the favorite click
     * handler; it holds the resolved lesson's id, not necessarily the raw extra.
     */
    private var lessonId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any LessonStore lookup below, so the lookups happen after it returns.
        SeedStore.seedAllIfNeeded(applicationContext)
        setContentView(
            TabPageBackground.wrap(
                layoutInflater.inflate(R.layout.activity_lesson_detail, null, false),
                R.drawable.bg_tab_person,
            ),
        )

        // A missing extra becomes "", which then goes through the same fallback as an unknown id.
        lessonId = intent.getStringExtra(EXTRA_LESSON_ID).orEmpty()
        // Falls back in two steps: an unknown id shows the first stored lesson, and an empty store
        // closes the screen at once; the early return skips all view setup.
        val lesson = LessonStore.byId(lessonId)
            ?: LessonStore.all.firstOrNull()
            ?: run {
                finish()
                return
            }
        // Overwritten so that, for example, a missing extra that fell back to the first lesson
        // makes favorite reads and toggles use that lesson's id rather than "".
        lessonId = lesson.id

        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }

        findViewById<TextView>(R.id.tv_lesson_category).text = lesson.category
        findViewById<TextView>(R.id.tv_lesson_read_time).text =
            getString(R.string.lesson_read_time_fmt, lesson.readTime)
        findViewById<TextView>(R.id.tv_lesson_title).text = lesson.title
        findViewById<TextView>(R.id.tv_lesson_summary).text = lesson.summary

        val btnFav = findViewById<TextView>(R.id.btn_lesson_favorite)
        // Sets the label once before any click, then again after each toggle, so the text always
        // reflects LessonStore's stored state.
        updateFavoriteUi(btnFav)
        btnFav.setOnClickListener {
            LessonStore.toggleFavorite(lessonId)
            updateFavoriteUi(btnFav)
        }

        renderBlocks(lesson)

        findViewById<Button>(R.id.btn_lesson_to_vitals).setOnClickListener {
            startActivity(Intent(this, VitalsRecordActivity::class.java))
        }
        findViewById<Button>(R.id.btn_lesson_to_guard).setOnClickListener {
            startActivity(Intent(this, ClinicalGuardActivity::class.java))
        }
    }

    /**
     * Picks the label from LessonStore.isFavorite on each call instead of tracking a local flag.
     */
    private fun updateFavoriteUi(btn: TextView) {
        btn.setText(
            if (LessonStore.isFavorite(lessonId)) R.string.lesson_fav_done
            else R.string.lesson_fav_add,
        )
    }

    private fun renderBlocks(lesson: LessonStore.Lesson) {
        val container = findViewById<LinearLayout>(R.id.ll_lesson_blocks)
        // Clears earlier children so a repeat call replaces the blocks instead of appending a
        // second copy.
        container.removeAllViews()

        for (block in lesson.blocks) {
            // Each block adds one or two views in lesson order; types not listed fall to else and
            // add nothing.
            when (block.blockType()) {
                LessonStore.BlockType.IMAGE -> {
                    val resId = resolveLessonDrawable(block.image)
                    // A name that resolveLessonDrawable does not know returns 0, and the whole
                    // block is skipped, caption included.
                    if (resId != 0) {
                        val holder = ConstraintLayout(this).apply {
                            id = View.generateViewId()
                            // The holder wraps its content, so its height comes from the image's
                            // fixed 168dp.
                            layoutParams = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                            ).apply {
                                topMargin = dp(8)
                                bottomMargin = dp(4)
                            }
                        }
                        val img = ImageView(this).apply {
                            id = View.generateViewId()
                            setImageResource(resId)
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            contentDescription = block.text
                            // MATCH_CONSTRAINT makes the width stretch between the start and end
                            // constraints set below, so the image fills the row while the height
                            // stays fixed.
                            layoutParams = ConstraintLayout.LayoutParams(
                                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                                dp(168),
                            )
                        }
                        holder.addView(img)
                        val cs = ConstraintSet()
                        // Cloned after addView so the set already contains the image and applyTo
                        // does not drop it.
                        cs.clone(holder)
                        cs.connect(img.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                        cs.connect(img.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                        cs.connect(img.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                        cs.connect(img.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                        cs.applyTo(holder)
                        container.addView(holder)

                        // A blank caption adds no text view, though the same text is still the
                        // image's content description.
                        if (block.text.isNotBlank()) {
                            container.addView(
                                TextView(this).apply {
                                    text = block.text
                                    textSize = 12f
                                    setTextColor(ContextCompat.getColor(context, R.color.text_gray))
                                    setPadding(0, 0, 0, dp(10))
                                },
                            )
                        }
                    }
                }
                LessonStore.BlockType.PARAGRAPH -> {
                    container.addView(
                        TextView(this).apply {
                            text = block.text
                            textSize = 14f
                            setLineSpacing(dp(3).toFloat(), 1f)
                            setTextColor(ContextCompat.getColor(context, R.color.text_dark))
                            setPadding(0, dp(4), 0, dp(8))
                        },
                    )
                }
                LessonStore.BlockType.TIP -> {
                    container.addView(
                        TextView(this).apply {
                            // The prefix is joined in code, so a blank tip still shows the prefix
                            // alone.
                            text = "照护贴士：${block.text}"
                            textSize = 13f
                            setTextColor(ContextCompat.getColor(context, R.color.primary_dark))
                            setBackgroundColor(ContextCompat.getColor(context, R.color.surface_subtle))
                            setPadding(dp(12), dp(12), dp(12), dp(12))
                            layoutParams = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                            ).apply {
                                topMargin = dp(6)
                                bottomMargin = dp(8)
                            }
                        },
                    )
                }
                LessonStore.BlockType.QUOTE -> {
                    container.addView(
                        TextView(this).apply {
                            text = "“${block.text}”"
                            textSize = 14f
                            setTextColor(ContextCompat.getColor(context, R.color.text_dark))
                            // Keeps the current typeface and only adds bold.
                            setTypeface(typeface, Typeface.BOLD)
                            setBackgroundColor(ContextCompat.getColor(context, R.color.alert_tint_low))
                            setPadding(dp(12), dp(12), dp(12), dp(12))
                            layoutParams = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                            ).apply {
                                topMargin = dp(6)
                                bottomMargin = dp(8)
                            }
                        },
                    )
                }
                else -> Unit
            }
        }
    }

    /**
     * Converts density-independent pixels to pixels and truncates; for example, at density 2.75,
     * dp(168) gives 462 and dp(3) gives 8 (8.25 truncated).
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    companion object {
        const val EXTRA_LESSON_ID = "extra_lesson_id"

        // Preferred entry point, since it sets the extra that onCreate reads.
        fun start(context: Context, lessonId: String) {
            context.startActivity(
                Intent(context, LessonDetailActivity::class.java)
                    .putExtra(EXTRA_LESSON_ID, lessonId),
            )
        }

        // Maps only three known names to drawables; anything else returns 0, which renderBlocks
        // treats as "no image".
        fun resolveLessonDrawable(name: String): Int =
            when (name) {
                "img_lesson_illu_1" -> R.drawable.img_lesson_illu_1
                "img_lesson_illu_2" -> R.drawable.img_lesson_illu_2
                "img_lesson_illu_3" -> R.drawable.img_lesson_illu_3
                else -> 0
            }
    }
}
