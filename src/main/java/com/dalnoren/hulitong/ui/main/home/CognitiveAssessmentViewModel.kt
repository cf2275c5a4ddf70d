/*
 * The cognitive screening in progress: the checked question ids, the score (how many are checked)
 * and its level text; submit saves them to CognitiveAssessmentStore.
 */
package com.dalnoren.hulitong.ui.main.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dalnoren.hulitong.util.CognitiveAssessmentStore

/**
 * The three LiveData values are written only together in update, so an observer never sees a score
 * that disagrees with the ticked set. As a ViewModel, the state outlives configuration changes.
 */
class CognitiveAssessmentViewModel(application: Application) : AndroidViewModel(application) {

    private val _checkedIds = MutableLiveData<Set<Int>>(emptySet())
    val checkedIds: LiveData<Set<Int>> = _checkedIds

    private val _totalScore = MutableLiveData(0)
    val totalScore: LiveData<Int> = _totalScore

    /**
     * Starts from a score of 0, so the level text is there before any question is ticked.
     */
    private val _level = MutableLiveData(levelOf(0))
    val level: LiveData<String> = _level

    fun getQuestions(): List<CognitiveAssessmentStore.Question> = CognitiveAssessmentStore.QUESTIONS

    /**
     * Flips one id: ticking it when absent, unticking it when present.
     */
    fun toggleChecked(id: Int) {
        val set = _checkedIds.value.orEmpty()
        update(if (id in set) set - id else set + id)
    }

    /**
     * Sets the state outright rather than flipping it. Repeating a call changes nothing, because
     * the set holds each id once.
     */
    fun setChecked(id: Int, checked: Boolean) {
        val set = _checkedIds.value.orEmpty()
        update(if (checked) set + id else set - id)
    }

    /**
     * Saves a snapshot with the ids sorted, so ticks made as 5, 2, 9 are stored as [2, 5, 9]. The
     * state is not reset, so a second submit saves again.
     */
    fun submit() {
        CognitiveAssessmentStore.save(
            CognitiveAssessmentStore.Assessment(
                totalScore = _totalScore.value ?: 0,
                level = _level.value.orEmpty(),
                checkedIds = _checkedIds.value.orEmpty().sorted(),
            )
        )
    }

    /**
     * The score is the number of ticked ids, so {1, 4} gives 2, and the level is worked out again
     * from it. setValue must run on the main thread.
     */
    private fun update(set: Set<Int>) {
        _checkedIds.value = set
        _totalScore.value = set.size
        _level.value = levelOf(set.size)
    }

    /**
     * levelRes turns the score into a string resource, which is resolved through the application
     * context.
     */
    private fun levelOf(score: Int): String =
        getApplication<Application>().getString(CognitiveAssessmentStore.levelRes(score))
}
