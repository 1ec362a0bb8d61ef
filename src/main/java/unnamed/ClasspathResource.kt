/*
 * Loads resources through this class's class loader, with the base path simply concatenated before
 * each name, so the base must end with its own separator.
 */
package unnamed

import java.net.URL

class ClasspathResource(private val basePath: String) {
    fun findResource(resource: String): URL? {
        return ClasspathResource::class.java.classLoader.getResource(basePath + resource)
    }

    fun readResourceText(resourcePath: String): String {
        val inputStream = ClasspathResource::class.java.classLoader.getResourceAsStream(basePath + resourcePath)

        // A missing resource throws IllegalArgumentException here, while findResource just returns
        // null.
        require(inputStream != null) {
            "Classpath resource not found: [$basePath$resourcePath]"
        }

        inputStream.reader(Charsets.UTF_8).buffered().use { reader ->
            return reader.readText()
        }
    }
}
