/*
 * Exposes PDF protection tools to Flutter over the pdf_password method channel, using the Android
 * port of PDFBox. onMethodCall reads positional arguments from a list and handles three calls:
 * saving a URL string in shared preferences, password-protecting a PDF file, and stripping
 * protection from one. Both PDF operations open the file, change it, overwrite it at the same path
 * and close it, reporting to Dart with true or false rather than errors. The handler is registered
 * on attach and removed on detach.
 */
package com.zenlevik.pdf_password

import android.content.Context
import androidx.annotation.Keep
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.SecureRandom

class PdfPasswordPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Created in onAttachedToEngine; use before attach would throw on these lateinit fields.
     */
    private lateinit var channel: MethodChannel
    private lateinit var appContext: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext=binding.applicationContext
        channel = MethodChannel(binding.flutterEngine.dartExecutor, "pdf_password")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setQrCodeUrl" -> {
                // Arguments are a positional list; a missing or mistyped item throws a cast or
                // index exception.
                val args = call.arguments as List<Any>
                val qrCodeUrl= args[0] as String
                val prefs = appContext.getSharedPreferences("ozz.widget", Context.MODE_PRIVATE)
                // apply writes to disk asynchronously, so true is sent before the write finishes.
                prefs.edit().putString("qrCodeUrl", qrCodeUrl).apply()
                result.success(true)
            }
            "setPassword" -> {
                val args = call.arguments as List<Any>
                    val filePath = args[0] as String
                val password = args[1] as String
                setPassword(filePath,password,result)
            }

            "unLockPassword" -> {
                val args = call.arguments as List<Any>
                val filePath = args[0] as String
                val password = args[1] as String
                // The given password opens the file; a wrong password or unreadable file yields
                // null and a false result.
                val pdf = loadDocument(filePath, password)
                if (pdf  == null) {
                    result.success(false)
                } else {
                    try {
                        // An unencrypted file is left untouched but still reports true.
                        if(pdf.isEncrypted){
                            pdf.setAllSecurityToBeRemoved(true);
                            pdf.save(filePath)
                        }
                    } catch (e: Exception) {
                        println("Dana unlock PDF ${e.message}")
                        result.success(false)
                        return
                    } finally {
                        // Closing in finally frees the document on both paths, before the result
                        // is sent.
                        pdf.close();
                    }
                    result.success(true)
                }
            }

            else -> {
                result.notImplemented()
            }
        }
    }
    @Keep
    private fun setPassword(path:String,password:String,result:MethodChannel.Result){
        println("Dana PDF set password")
        // Opens with a fixed password string; if loading fails the call answers false and the file
        // is left alone.
        val pdf = loadDocument(path)
        if (pdf  == null) {
            result.success(false)
        } else {
            // Marks any existing security for removal before the new policy is applied.
            pdf.setAllSecurityToBeRemoved(true)
            println("Dana get pdf file")
            val accessPermission = AccessPermission()
            // Readers opening with the user password may neither modify nor print the document.
            accessPermission.setCanModify(false)
            accessPermission.setCanPrint(false)
            // Create a new protection policy and set the new user password
            // and permissions
            val policy = StandardProtectionPolicy(randomOwnerPassword(), password, accessPermission)
            // The owner password is random and kept nowhere, so no one can open the file with
            // owner rights to lift these restrictions.
            println("Dana set pdf policy")

            policy.setPermissions(accessPermission)
            try {
                pdf.protect(policy)
                println("Dana set pdf password")
                // Saving to the same path overwrites the original file with the encrypted one.
                pdf.save(path)
            } catch (e: Exception) {
                println("Dana set pdf password ${e.message}")
                result.success(false)
                return
            } finally {
                pdf.close()
            }
            println("Dana password set good")

            result.success(true)
        }

    }
    fun loadDocument(path: String): PDDocument? {
        return try {
            println("Dana load PDF path $path")
            // Any load failure, such as a wrong password, is printed and turned into null.
            PDDocument.load(File(path), "OWNER_PASSWORD")
        } catch (e: Exception) {
            println("Dana load PDF ${e.message}")
            null
        }
    }

    private fun loadDocument(path: String, password: String): PDDocument? {
        return try {
            PDDocument.load(File(path), password)
        } catch (e: Exception) {
            println("Dana load PDF ${e.message}")
            null
        }
    }

    private fun randomOwnerPassword(): String {
        // 32 random bytes, each written as two lowercase hex digits, give a 64-character owner
        // password.
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Unregisters the handler so the channel no longer routes calls to this instance.
        channel.setMethodCallHandler(null)
    }
}
