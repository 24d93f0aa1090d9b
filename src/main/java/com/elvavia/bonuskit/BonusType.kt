/*
 * Type aliases for bonus maps and their callbacks, and the three kinds of bonus action.
 */
package com.elvavia.bonuskit

typealias BonusMap = Map<String, Any>
typealias OnSelectedChangeCallBack = (index:Int) -> Unit
typealias OnClickBonuslistener = (item:Map<String, Any>) -> Unit
typealias OnLongClickBonuslistener = (item:Map<String, Any>) -> Unit

enum class BonusType {
    PLAYAUDIO , FOLLOWTEXT , OPENLINK
}
