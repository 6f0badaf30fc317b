package com.pelveno.suite.word2pdfconverter.backend

/**
 * Adapts a function without parameters to [Runnable].
 * Calling run() invokes the function; its result is ignored.
 */
internal class FunctionRunnable(private val function: () -> Any) : Runnable {
    override fun run() {
        // Any exception thrown by the function propagates out of run().
        function.invoke()
    }
}
