/*
 * A value that is either a Success of S or a Failure of F.
 */
package com.moloco.sdk.internal

sealed class Result<out S, out F> {
    data class Success<S>(val value: S) : Result<S, Nothing>()

    data class Failure<F>(val value: F) : Result<Nothing, F>()
}
