/*
 * JVM versions of the platform hooks: file memory-mapping, NFD decomposition through
 * java.text.Normalizer, and File/OutputStream overloads that delegate to path- and sink-based
 * calls.
 */
package fold.core

import java.io.File
import java.io.OutputStream
import java.text.Normalizer

/** Memory-maps the file at [path]. */
fun mapFile(path: String): Bytes = MappedBytes.map(File(path))
actual fun decomposeNfd(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFD)
fun GraphWriter.write(out: OutputStream) = write(StreamSink(out))
fun Graph.Companion.open(file: File) = open(file.path)
fun SearchFile.Companion.open(file: File) = open(file.path)
