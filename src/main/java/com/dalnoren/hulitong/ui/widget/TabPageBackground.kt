/*
 * Puts a page's content over a full-screen background drawable (view_tab_page_background): the
 * image fills tab_page_bg_image and the content fills the vertical tab_shell_content below anything put above it.
 */
package com.dalnoren.hulitong.ui.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.dalnoren.hulitong.R

object TabPageBackground {

    fun wrap(content: View, bgDrawableRes: Int): View {
        val shell = LayoutInflater.from(content.context).inflate(R.layout.view_tab_page_background, null, false)
        shell.findViewById<ImageView>(R.id.tab_page_bg_image).setImageResource(bgDrawableRes)
        shell.findViewById<ViewGroup>(R.id.tab_shell_content).addView(
            content,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f),
        )
        return shell
    }
}
