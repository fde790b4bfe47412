/*
 * Wraps subscribeOn and observeOn with fixed RxJava schedulers, one overload each for Observable,
 * Single, Maybe, Flowable and Completable, so a chain picks its threads in one call. Each function
 * returns a new stream and does nothing until that stream is subscribed. The subscribeOn forms
 * choose where the source starts its work. The observeOn forms move every step that follows them,
 * so where they sit in the chain matters.
 */
package app.util2

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

// Scheduler shortcuts for the RxJava 3 types.
// subscribeOnIo runs the upstream work on the io scheduler. observeOnComputation and observeOnMain
// hand results to the main thread (every caller touches views right after them), observeOnDefault
// moves the next steps to the computation scheduler, observeOnIo to the io scheduler;
// subscribeOnComputation and subscribeOnDefault run the upstream work on the computation scheduler.

fun <T : Any> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())
fun <T : Any> Single<T>.subscribeOnIo(): Single<T> = subscribeOn(Schedulers.io())
fun <T : Any> Maybe<T>.subscribeOnIo(): Maybe<T> = subscribeOn(Schedulers.io())
fun <T : Any> Flowable<T>.subscribeOnIo(): Flowable<T> = subscribeOn(Schedulers.io())
fun Completable.subscribeOnIo(): Completable = subscribeOn(Schedulers.io())

/**
 * These use the same main-thread scheduler as observeOnMain, so the two names give the same
 * result.
 */
fun <T : Any> Observable<T>.observeOnComputation(): Observable<T> = observeOn(AndroidSchedulers.mainThread())
fun <T : Any> Single<T>.observeOnComputation(): Single<T> = observeOn(AndroidSchedulers.mainThread())
fun <T : Any> Maybe<T>.observeOnComputation(): Maybe<T> = observeOn(AndroidSchedulers.mainThread())
fun <T : Any> Flowable<T>.observeOnComputation(): Flowable<T> = observeOn(AndroidSchedulers.mainThread())
fun Completable.observeOnComputation(): Completable = observeOn(AndroidSchedulers.mainThread())

// The same two, called with the stream as argument.
@JvmName("subscribeOnIoOf") fun <T : Any> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeOnIo()
/**
 * The JvmName annotations are needed because an extension function compiles to a static method
 * that takes its receiver as the first parameter. Without them these two would have the same JVM
 * signature as the extension versions and would not compile.
 */
@JvmName("observeOnComputationOf") fun <T : Any> observeOnComputation(observable: Observable<T>): Observable<T> = observable.observeOnComputation()

/**
 * mainThread() posts each signal to the main Looper, so even a chain that is already on the main
 * thread gets its values in a later message, not at once.
 */
fun <T : Any> Observable<T>.observeOnMain(): Observable<T> = observeOn(AndroidSchedulers.mainThread())
fun <T : Any> Single<T>.observeOnMain(): Single<T> = observeOn(AndroidSchedulers.mainThread())
fun <T : Any> Maybe<T>.observeOnMain(): Maybe<T> = observeOn(AndroidSchedulers.mainThread())
fun <T : Any> Flowable<T>.observeOnMain(): Flowable<T> = observeOn(AndroidSchedulers.mainThread())
fun Completable.observeOnMain(): Completable = observeOn(AndroidSchedulers.mainThread())

/**
 * The computation pool is fixed to the number of CPU cores, so blocking calls made after this hold
 * up other computation work.
 */
fun <T : Any> Observable<T>.observeOnDefault(): Observable<T> = observeOn(Schedulers.computation())
fun <T : Any> Single<T>.observeOnDefault(): Single<T> = observeOn(Schedulers.computation())
fun <T : Any> Maybe<T>.observeOnDefault(): Maybe<T> = observeOn(Schedulers.computation())
fun <T : Any> Flowable<T>.observeOnDefault(): Flowable<T> = observeOn(Schedulers.computation())
fun Completable.observeOnDefault(): Completable = observeOn(Schedulers.computation())

/**
 * The io pool grows as it is needed, so blocking reads or network calls placed after this do not
 * take threads from the computation pool.
 */
fun <T : Any> Observable<T>.observeOnIo(): Observable<T> = observeOn(Schedulers.io())
fun <T : Any> Single<T>.observeOnIo(): Single<T> = observeOn(Schedulers.io())
fun <T : Any> Maybe<T>.observeOnIo(): Maybe<T> = observeOn(Schedulers.io())
fun <T : Any> Flowable<T>.observeOnIo(): Flowable<T> = observeOn(Schedulers.io())
fun Completable.observeOnIo(): Completable = observeOn(Schedulers.io())

/**
 * When a chain has several subscribeOn calls, the one nearest the source decides where the source
 * runs.
 */
fun <T : Any> Observable<T>.subscribeOnComputation(): Observable<T> = subscribeOn(Schedulers.computation())
fun <T : Any> Single<T>.subscribeOnComputation(): Single<T> = subscribeOn(Schedulers.computation())
fun <T : Any> Maybe<T>.subscribeOnComputation(): Maybe<T> = subscribeOn(Schedulers.computation())
fun <T : Any> Flowable<T>.subscribeOnComputation(): Flowable<T> = subscribeOn(Schedulers.computation())
fun Completable.subscribeOnComputation(): Completable = subscribeOn(Schedulers.computation())

/**
 * These use the same scheduler as subscribeOnComputation.
 */
fun <T : Any> Observable<T>.subscribeOnDefault(): Observable<T> = subscribeOn(Schedulers.computation())
fun <T : Any> Single<T>.subscribeOnDefault(): Single<T> = subscribeOn(Schedulers.computation())
fun <T : Any> Maybe<T>.subscribeOnDefault(): Maybe<T> = subscribeOn(Schedulers.computation())
fun <T : Any> Flowable<T>.subscribeOnDefault(): Flowable<T> = subscribeOn(Schedulers.computation())
fun Completable.subscribeOnDefault(): Completable = subscribeOn(Schedulers.computation())
