/*
 * Every field of the checked-in R classes (app, material3, lifecycle-runtime) must name the same
 * resource in the table aapt packaged, or the code would draw or read the wrong thing.
 */
package com.example

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PackagedResourcesTest {
    @Test
    fun everyCheckedInRFieldResolvesInThePackagedResources() {
        val res = appContext.resources
        val classes = listOf(R::class.java, androidx.compose.material3.R::class.java, androidx.lifecycle.runtime.R::class.java)
        for (type in classes.flatMap { it.declaredClasses.toList() }) {
            for (field in type.declaredFields.filter { it.type == Int::class.javaPrimitiveType }) {
                val id = field.getInt(null)
                assertEquals(
                    "${type.simpleName}/${field.name}",
                    res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id).replace('.', '_'),
                )
            }
        }
        assertEquals("https://exam-portal.example", res.getString(R.string.cbt_official_url))
    }
}
