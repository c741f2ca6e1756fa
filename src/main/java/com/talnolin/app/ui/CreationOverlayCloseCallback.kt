/*
 * Adapts a CreationFlow into a no-argument function that closes it.
 */
package com.talnolin.app.ui

private class CreationOverlayCloseCallback(private val receiver: CreationFlow) : () -> Unit {
    override fun invoke() = receiver.close()
}
