/*
 * Binds one bonus list row: its text and icon views are looked up by id when the holder is
 * created, the selection flag is mirrored onto the row view, and the active-bonus icon can run a
 * pulsing scale animation that stopAnimation cancels.
 */
package com.elvavia.bonuskit

import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class BonusViewHolder(view : View): RecyclerView.ViewHolder(view) {
    var title: TextView?=null
    var category: TextView?=null
    var active: ImageView?=null
    var isSelected: Boolean = false
        set(value) {
            field = value
            itemView.isSelected = value
        }
    private var anim: ScaleAnimation?=null
    var page: TextView?=null

    fun startAnimation(){
        // Scales the icon to 70% around its centre over 800 ms, repeated five more times; with
        // fillAfter false it returns to full size afterwards.
        anim = ScaleAnimation(
            1.0f,
            0.7f,
            1.0f,
            0.7f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        anim?.fillAfter=false
        anim?.interpolator= AccelerateDecelerateInterpolator()
        anim?.duration = 800
        anim?.repeatCount = 5
        active?.startAnimation(anim)
    }


    fun stopAnimation(){
        active?.animation?.cancel()
        active?.animation = null
        anim=null
    }
    init {
        title=view.findViewById(R.id.title)
        category=view.findViewById(R.id.category)
        active = view.findViewById(R.id.active_bonus)
        page = view.findViewById(R.id.pages)
    }
}
