/*
 * Runs block on Dispatchers.IO and suspends the caller until it returns its value.
 */
package com.dortarel.edumanage.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun <T> ioBlock(block: () -> T): T = withContext(Dispatchers.IO) { block() }
