package com.renrivo.documentscanner.support

/**
 * The result of a use case: a Left holds the failure, a Right the value.
 */
sealed class Either<out L, out R> {
    fun <T> fold(onLeft: (L) -> T, onRight: (R) -> T): T =
        when (this) {
            is Left -> onLeft(value)
            is Right -> onRight(value)
        }
}

data class Left<out L>(val value: L) : Either<L, Nothing>()

data class Right<out R>(val value: R) : Either<Nothing, R>()
