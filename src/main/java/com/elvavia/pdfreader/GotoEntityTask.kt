/*
 * A Runnable whose behaviour depends on whether entity is null. The id-only form just passes the
 * id to readerInterface.gotoEntity. The entity form records the id, activates the article button
 * and deactivates the PDF one, then refreshes, scrolls and notifies.
 */
package com.elvavia.pdfreader

import android.widget.Button

/**
 * Shows an article. Made with the activity and an entity id, it asks the delegate to find the
 * entity (which posts a task made with it); made with the entity, it switches the reader to
 * article mode on it.
 */
internal class GotoEntityTask private constructor(
        private val activity: ReaderActivity,
        private val entity: Entity?,
        private val entityId: String
) : Runnable {

    constructor(entity: Entity, delegate: ReaderActivityDelegateImpl, entityId: String) : this(delegate.activity, entity, entityId)

    constructor(activity: ReaderActivity, entityId: String) : this(activity, null, entityId)

    override fun run() {
        // The elvis returns gotoEntity's result, so the id-only form touches no view.
        val entity = entity ?: return activity.readerInterface.gotoEntity(entityId)
        // Recorded first, so TocClickListener later opens the contents on this entity.
        activity.fragarticle.entityIdToRestore = entityId
        activity.findViewById<Button>(R.id.btnArticle).isActivated = true
        activity.findViewById<Button>(R.id.btnPDF).isActivated = false
        activity.updateView()
        activity.fragarticle.scrollToEntity(entity)
        // The layout after the scroll finds the remembered id unchanged, so the pick is told here.
        activity.fragarticle.notifyDelegatePage(entity)
    }
}
