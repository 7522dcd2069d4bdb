/*
 * Calls the JNI libraries through their Kotlin entry points: RarImageArchive for RAR and
 * NativeMobi for MOBI, on archives TestFiles writes by hand. The tests cover page order, the
 * password and volume cases, a truncated archive, and a file that is no book. All files go into
 * one temporary directory per test instance.
 */
package com.tordelix.android.comicimporter

import com.tordelix.android.comicimporter.TestFiles.mobi
import com.tordelix.android.comicimporter.TestFiles.png
import com.tordelix.android.comicimporter.TestFiles.rar
import com.tordelix.core.ComicImportException
import com.tordelix.core.PasswordRequiredException
import com.tordelix.libmobi.NativeMobi
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The JNI libraries (target/native) under their Kotlin callers. A JVM lets one class loader load a
 * native library, so this runs in the same Robolectric sandbox as the import tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeArchiveTest {
    /**
     * A new temporary directory for each test instance, so outputs of different tests do not mix.
     */
    private val dir = Files.createTempDirectory("native").toFile()
    private fun file(name: String, bytes: ByteArray) = File(dir, name).apply { writeBytes(bytes) }

    @Test
    fun rarImagesComeOutInNaturalOrder() {
        // notes.txt is no image, so only the two PNGs are expected back.
        val input = file("a.rar", rar(listOf("c/10.png" to png(2, 3), "c/2.png" to png(4, 5), "notes.txt" to "x".toByteArray())))
        val images = RarImageArchive.extract(input, File(dir, "out").apply { mkdirs() })
        // Natural order puts 2 before 10, where plain string order would put "10" first.
        assertEquals(listOf("c/2.png", "c/10.png"), images.map { it.name })
        // The first image's bytes match the 4×5 PNG, which shows the stored entry came out
        // unchanged.
        assertEquals(png(4, 5).toList(), images[0].file.readBytes().toList())
    }

    @Test
    fun encryptedRarAsksForAPasswordThenSaysLibarchiveCannotDecrypt() {
        // With entry flag 0x04, extracting without a password must ask for one, while a given
        // password ends in a ComicImportException instead.
        val input = file("e.rar", rar(listOf("1.png" to png(1, 1)), entryFlags = 0x04))
        assertThrows(PasswordRequiredException::class.java) { RarImageArchive.extract(input, dir) }
        val error = assertThrows(ComicImportException::class.java) { RarImageArchive.extract(input, dir, password = "pw".toCharArray()) }
        assertEquals("暂不支持加密 RAR，请先解密后导入", error.message)
    }

    @Test
    fun rarVolumeAndBrokenArchiveFailWithTheirMessages() {
        // mainFlags 0x01 builds the volume case.
        val volume = file("v.rar", rar(listOf("1.png" to png(1, 1)), mainFlags = 0x01))
        assertEquals("暂不支持分卷 RAR，请先合并后导入", assertThrows(ComicImportException::class.java) { RarImageArchive.extract(volume, dir) }.message)
        // Cutting the archive to its first 40 bytes leaves a broken archive.
        val broken = file("b.rar", rar(listOf("1.png" to png(1, 1))).copyOf(40))
        assertEquals("RAR 压缩包损坏或校验失败", assertThrows(ComicImportException::class.java) { RarImageArchive.extract(broken, dir) }.message)
    }

    @Test
    fun mobiImagesTitleAndAuthor() {
        val input = file("m.mobi", mobi("Mobi Comic", "Tester", listOf(png(4, 6), png(5, 7))))
        val out = File(dir, "mobi").apply { mkdirs() }
        // extract returns an empty string on success and an error message otherwise.
        assertEquals("", NativeMobi.extract(input.path, out.path))
        // FileNumberComparator orders the extracted files by their number, giving 1.png then
        // 2.png.
        assertEquals(listOf("1.png", "2.png"), out.listFiles()!!.sortedWith(FileNumberComparator()).map { it.name })
        assertEquals("Mobi Comic", NativeMobi.title(input.path))
        assertEquals("Tester", NativeMobi.author(input.path))
        // 100 zero bytes are no MOBI, so extract returns its message and throws nothing.
        assertEquals("MOBI／AZW3 文件无法打开或已损坏", NativeMobi.extract(file("x.mobi", ByteArray(100)).path, out.path))
    }
}
