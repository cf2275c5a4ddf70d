/*
 * The frame of every main tab: the tab layout over its background (TabPageBackground), and a promo
 * header (image, title, subtitle) put above the content, immersive or inset as the bool
 * tab_promo_use_inset says.
 */
package com.dalnoren.hulitong.ui.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dalnoren.hulitong.R

object TabFragmentShell {

    fun inflateWrapped(inflater: LayoutInflater, container: ViewGroup?, layoutRes: Int, bgDrawableRes: Int): View =
        TabPageBackground.wrap(inflater.inflate(layoutRes, container, false), bgDrawableRes)

    fun attachPromo(root: View, imageRes: Int, titleRes: Int, subtitleRes: Int) {
        val shell = root.findViewById<ViewGroup>(R.id.tab_shell_content)
        val inset = root.resources.getBoolean(R.bool.tab_promo_use_inset)
        val promo = LayoutInflater.from(root.context).inflate(
            if (inset) R.layout.view_tab_promo_inset else R.layout.view_tab_promo_immersive, shell, false,
        )
        promo.findViewById<ImageView>(R.id.tab_promo_image).setImageResource(imageRes)
        promo.findViewById<TextView>(R.id.tab_promo_title).setText(titleRes)
        promo.findViewById<TextView>(R.id.tab_promo_subtitle).setText(subtitleRes)
        shell.addView(promo, 0)
    }
}
