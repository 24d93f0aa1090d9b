/*
 * Three plain constants with no fields or methods.
 */
package com.elvavia.documentdownloader

enum class DocumentInformationType {
    PhenixIssue,
    LogisticienDocument,
    LogisticienDlyDocument
}
