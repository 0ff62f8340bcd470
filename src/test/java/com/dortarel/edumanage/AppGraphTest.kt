/*
 * Checks under Robolectric that the Koin graph EduManageApp starts reports no startup error and
 * that each distinct bean definition resolves.
 */
package com.dortarel.edumanage

import com.dortarel.edumanage.platform.AndroidKeyStoreStub
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** The Koin graph that EduManageApp (the manifest's Application) starts. */
@RunWith(RobolectricTestRunner::class)
class AppGraphTest {
    companion object {
        @BeforeClass @JvmStatic fun keystore() = AndroidKeyStoreStub.install()
    }

    @OptIn(KoinInternalApi::class)
    @Test
    fun everyBindingOfSharedModuleResolves() {
        assertNull(EduManageApp.startupError)
        val koin = GlobalContext.get()
        // One definition can sit under several registry keys, so distinct resolves each once, and
        // the size check stops a graph with few definitions from passing.
        val definitions = koin.instanceRegistry.instances.values.map { it.beanDefinition }.distinct()
        assertTrue(definitions.size > 20)
        definitions.forEach { koin.get<Any>(it.primaryType, it.qualifier) }
    }
}
