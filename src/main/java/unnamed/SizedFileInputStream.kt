/*
 * File input stream that records the file's length once at construction, so later size changes are
 * not seen, and prints as its path.
 */
package unnamed

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException

class SizedFileInputStream @Throws(FileNotFoundException::class) constructor(private val file: File) :
    FileInputStream(file) {
    private val length = file.length()

    fun getLength(): Long {
        return length
    }

    override fun toString(): String {
        return file.toString()
    }
}
