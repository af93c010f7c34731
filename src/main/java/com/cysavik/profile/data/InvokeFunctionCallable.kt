package com.cysavik.profile.data

import java.util.concurrent.Callable

/**
 * Runs a function when called, so a Single built with fromCallable does the work only on
 * subscription.
 */
class InvokeFunctionCallable<T>(private val function: () -> T) : Callable<T> {
    @Throws(Exception::class)
    override fun call(): T = function()
}
