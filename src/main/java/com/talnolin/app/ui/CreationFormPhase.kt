/*
 * Names four phases of the creation form: closed, opening, visible, closing.
 */
package com.talnolin.app.ui

internal enum class CreationFormPhase {
    Closed,
    Opening,
    Visible,
    Closing,
}
