/*
 * Suspending bridges from RxJava to coroutines: each subscribes once and resumes the caller with
 * the value, or throws the error.
 */
package com.belratec.rjdviewer.util

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

suspend fun <T> Single<T>.await(): T = suspendCoroutine { cont ->
    subscribe({ cont.resume(it) }, { cont.resumeWithException(it) })
}

/**
 * A Completable emits no value, so success resumes with Unit.
 */
suspend fun Completable.awaitUnit(): Unit = suspendCoroutine { cont ->
    subscribe({ cont.resume(Unit) }, { cont.resumeWithException(it) })
}
