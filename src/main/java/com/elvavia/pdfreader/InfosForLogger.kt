package com.elvavia.pdfreader

/**
 * Holds what the logger needs about the current view and compares by value. Entity does not
 * override equals, so entity is compared by identity; hashCode uses the same four fields.
 */
class InfosForLogger(val page: String, val mode: ModeType, val menuIsClosed: Boolean, val entity: Entity? = null){
    override fun equals(other: Any?): Boolean {
        if(other is InfosForLogger){
            return this.page == other.page && this.mode == other.mode && this.menuIsClosed == other.menuIsClosed && this.entity == other.entity
        }

        return false
    }

    override fun hashCode(): Int {
        return page.hashCode() * 31 + mode.hashCode() + menuIsClosed.hashCode() + (entity?.hashCode() ?: 0)
    }
}
