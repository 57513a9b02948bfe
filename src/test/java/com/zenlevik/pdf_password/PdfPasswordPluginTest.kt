/*
 * Drives PdfPasswordPlugin through the engine's executor: the plugin is attached once per test
 * instance, calls go out on the pdf_password channel with a list of string arguments, and the
 * reply given to success or notImplemented is captured. PDF files are created with PdfBox in a
 * temporary folder and reopened, with or without a password, to check what the plugin saved.
 */
package com.zenlevik.pdf_password

import android.content.Context
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PdfPasswordPluginTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private val engine = FlutterEngine()
    private val binding = FlutterPlugin.FlutterPluginBinding(context, engine)
    private val plugin = PdfPasswordPlugin().also { it.onAttachedToEngine(binding) }

    /** Sends a call as the app's Dart code does and gives its reply. */
    private fun call(method: String, vararg args: String): Any? {
        var reply: Any? = null
        engine.dartExecutor.send("pdf_password", MethodCall(method, args.toList()), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun notImplemented() { reply = NOT_IMPLEMENTED }
        })
        // The reply is read as soon as send returns, so a reply given later would leave null.
        return reply
    }

    private fun newPdf(): String {
        val file = folder.newFile()
        PDDocument().use { it.addPage(PDPage()); it.save(file) }
        return file.path
    }

    private fun opens(path: String, password: String = "") =
        try { PDDocument.load(File(path), password).use { true } } catch (e: InvalidPasswordException) { false }

    @Test
    fun setPasswordProtectsTheFileInPlace() {
        val path = newPdf()
        assertEquals(true, call("setPassword", path, "secret"))
        // Opening with the empty password fails, so a user password is now required.
        assertFalse(opens(path))
        assertTrue(opens(path, "secret"))
    }

    @Test
    fun unLockPasswordTakesOnlyTheRightPassword() {
        val path = newPdf()
        call("setPassword", path, "secret")
        // A wrong password answers false and leaves the file protected.
        assertEquals(false, call("unLockPassword", path, "wrong"))
        assertFalse(opens(path))
        assertEquals(true, call("unLockPassword", path, "secret"))
        assertTrue(opens(path))
    }

    @Test
    fun unprotectedFilesStayAndMissingFilesFail() {
        val path = newPdf()
        // An unprotected file answers true for any password and stays openable.
        assertEquals(true, call("unLockPassword", path, "any"))
        assertTrue(opens(path))
        assertEquals(false, call("setPassword", "$path.missing", "secret"))
        assertEquals(false, call("unLockPassword", "$path.missing", "secret"))
    }

    /** Tests run as root, which only an immutable file keeps from writing. */
    private fun chattr(flag: String, vararg paths: String) =
        assertEquals(0, ProcessBuilder("chattr", flag, *paths).inheritIO().start().waitFor())

    @Test
    fun filesThatCannotBeSavedAnswerFalse() {
        val plain = newPdf()
        val locked = newPdf().also { call("setPassword", it, "secret") }
        // Making both files immutable makes saving fail; chattr must exit with 0, so the file
        // system must support the flag.
        chattr("+i", plain, locked)
        try {
            assertEquals(false, call("setPassword", plain, "secret"))
            assertEquals(false, call("unLockPassword", locked, "secret"))
        } finally {
            // Cleared in finally so the temporary folder can remove the files even after a failed
            // assertion.
            chattr("-i", plain, locked)
        }
        // Both files keep their earlier state after the failed saves.
        assertTrue(opens(plain))
        assertFalse(opens(locked))
    }

    @Test
    fun setQrCodeUrlStoresTheUrl() {
        assertEquals(true, call("setQrCodeUrl", "https://example.com/qr"))
        val prefs = context.getSharedPreferences("ozz.widget", Context.MODE_PRIVATE)
        assertEquals("https://example.com/qr", prefs.getString("qrCodeUrl", null))
    }

    @Test
    fun unknownMethodsAndDetachedPluginAreNotImplemented() {
        assertEquals(NOT_IMPLEMENTED, call("rotate", "x"))
        // Detaching takes the handler off the channel, so a method that worked before now answers
        // not implemented.
        plugin.onDetachedFromEngine(binding)
        assertEquals(NOT_IMPLEMENTED, call("setQrCodeUrl", "https://example.com/qr"))
    }

    private companion object {
        /**
         * Compared by identity, so it can't be confused with any reply, null included.
         */
        val NOT_IMPLEMENTED = Any()
    }
}
