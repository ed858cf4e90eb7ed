/*
 * Single stateless callback that does nothing, for slots that require a lambda.
 */
package com.cydatra.ui.screens

private object RoomsScreenNoOp : () -> Unit {
    override fun invoke() = Unit
}
