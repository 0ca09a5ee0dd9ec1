/*
 * Steps the progress bar toward target in 16 ms ticks spread over duration, then sets it exactly
 * to target.
 */
package com.example.vibrotactileapp

import kotlinx.coroutines.delay

suspend fun MainActivity.runFakeProgress(target: Int, duration: Long) {
    val steps = duration / 16
    val increment = (target - progressBar.progress) / steps
    for (i in 0 until steps.toInt()){
        progressBar.progress += increment.toInt()
        delay(16)
    }
    // Integer division drops remainders. From 40 to 100 over 300 gives 18 steps of 3, which reach
    // 94, so this line sets 100.
    progressBar.progress = target
}
