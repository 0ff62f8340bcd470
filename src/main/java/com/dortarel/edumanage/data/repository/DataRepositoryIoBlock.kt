/*
 * Wraps a block so that invoking it runs the block directly in the calling coroutine and returns
 * its result.
 */
package com.dortarel.edumanage.data.repository

import kotlinx.coroutines.CoroutineScope

internal class DataRepositoryIoBlock ( private val block : () -> Any? ) {
    public suspend operator fun invoke(scope: CoroutineScope): Any? {
        return block()
    }
}
