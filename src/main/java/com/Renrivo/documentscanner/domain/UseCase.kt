package com.renrivo.documentscanner.domain

import com.renrivo.documentscanner.support.Either
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Why a use case gave no result.
 */
class Failure(val throwable: Throwable)

/**
 * One job of the scanner. run does the work; invoke runs it off the main thread and hands the
 * result to onResult in the caller's scope.
 */
abstract class UseCase<in Params, out Type> {

    abstract suspend fun run(params: Params): Either<Failure, Type>

    operator fun invoke(
        params: Params,
        scope: CoroutineScope,
        onResult: (Either<Failure, Type>) -> Unit
    ) {
        scope.launch { onResult(withContext(Dispatchers.Default) { run(params) }) }
    }
}
