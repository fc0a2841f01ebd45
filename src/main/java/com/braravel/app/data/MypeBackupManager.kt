/*
 * Backs up and restores the app's SQLite database through methods that page JavaScript can call
 * over the WebView bridge. createLocalBackup flushes the write-ahead log into the main file, gzips
 * that file into filesDir/backups under a timestamped name, then prunes the folder to the three
 * newest copies. listBackups reports those copies, and restoreBackup gunzips one of them over the
 * live database file. Outcomes come back as JSON text or a boolean, and exceptions are logged
 * rather than thrown. Restore closes the shared MypeDatabaseHelper, so later callers reopen the
 * database through it.
 */
package com.braravel.app.data

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gestor de respaldos para Mype Braravel.
 * Empaqueta el archivo físico local SQLite comprimido (.db.gz)
 * bajo el directorio interno de la aplicación (protegido por sandbox Android).
 */
class MypeBackupManager(private val context: Context, private val dbHelper: MypeDatabaseHelper) {

    companion object {
        private const val TAG = "MypeBackupManager"
    }

    /**
     * Returns filesDir/backups and runs mkdirs on every call; its result is not checked, so a
     * folder that can't be created only shows up when a later file operation fails.
     */
    private fun getBackupsDir(): File {
        val dir = File(context.filesDir, "backups")
        dir.mkdirs()
        return dir
    }

    /**
     * Returns a JSON object string: ok=true with fileName, filePath, sizeBytes and timestamp, or
     * ok=false with an error message.
     */
    @JavascriptInterface
    fun createLocalBackup(): String {
        val result = JSONObject()
        try {
            val db = dbHelper.writableDatabase
            // 1. Hacer checkpoint del WAL para volcar al archivo principal los datos pendientes
            db.rawQuery("PRAGMA wal_checkpoint(FULL)", null).also { it.moveToFirst() }.close()

            val dbFile = context.getDatabasePath(MypeDatabaseHelper.DATABASE_NAME)
            if (!dbFile.exists()) {
                result.put("ok", false)
                result.put("error", "El archivo de base de datos no existe.")
                return result.toString()
            }

            // Names have second resolution, so two backups in the same second share a name, and
            // the second one truncates and rewrites the first file.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val backupName = "backup_braravel_$timestamp.db.gz"
            val outputFile = File(getBackupsDir(), backupName)

            // 2. Comprimir con GZIP
            FileInputStream(dbFile).use { fis ->
                GZIPOutputStream(FileOutputStream(outputFile)).use { gos ->
                    fis.copyTo(gos)
                }
            }

            // 3. Mantener solo los últimos 3 respaldos
            cleanOldBackups(3)

            // sizeBytes is the size of the compressed .gz, not of the database file.
            result.put("ok", true)
            result.put("fileName", backupName)
            result.put("filePath", outputFile.absolutePath)
            result.put("sizeBytes", outputFile.length())
            result.put("timestamp", System.currentTimeMillis())
            Log.i(TAG, "Respaldo creado con éxito: $backupName (${outputFile.length()} bytes)")

        } catch (e: Exception) {
            Log.e(TAG, "Error al crear respaldo", e)
            result.put("ok", false)
            result.put("error", e.localizedMessage ?: "Error desconocido al respaldar")
        }
        return result.toString()
    }

    /**
     * Returns a JSON array string of fileName, filePath, sizeBytes and modifiedAt, newest first;
     * if listing fails, the array holds whatever was added before the error, possibly nothing.
     */
    @JavascriptInterface
    fun listBackups(): String {
        val list = JSONArray()
        try {
            val files = getBackupsDir().listFiles { f -> f.name.endsWith(".db.gz") }?.sortedByDescending { it.lastModified() } ?: emptyList()
            files.forEach { f ->
                val obj = JSONObject()
                obj.put("fileName", f.name)
                obj.put("filePath", f.absolutePath)
                obj.put("sizeBytes", f.length())
                obj.put("modifiedAt", f.lastModified())
                list.put(obj)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error listando respaldos", e)
        }
        return list.toString()
    }

    /**
     * Returns true only when the archive was decompressed and moved over the database; a rejected
     * name, a missing file or any exception gives false.
     */
    @JavascriptInterface
    fun restoreBackup(fileName: String): Boolean {
        return try {
            // fileName comes from JavaScript; comparing canonical parents below rejects values
            // such as ../x or sub/x that resolve outside the backups folder or below it.
            val backupFile = File(getBackupsDir(), fileName)
            // Solo se aceptan archivos ubicados directamente en el directorio de respaldos
            if (backupFile.canonicalFile.parentFile != getBackupsDir().canonicalFile) return false
            if (!backupFile.exists()) return false

            val dbFile = context.getDatabasePath(MypeDatabaseHelper.DATABASE_NAME)
            
            // Cerrar conexión activa antes de sobreescribir
            dbHelper.close()

            // Descomprimir a un archivo temporal y solo entonces reemplazar la base de datos
            val restoredFile = File(dbFile.path + ".restore")
            // Decompressing to a .restore file first means a corrupt or truncated archive throws
            // here, before the live file is replaced; the helper is already closed either way.
            GZIPInputStream(FileInputStream(backupFile)).use { gis ->
                FileOutputStream(restoredFile).use { fos ->
                    gis.copyTo(fos)
                }
            }
            Files.move(restoredFile.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            
            // Eliminar archivos de log de transacciones (.db-wal, .db-shm) residuales para reiniciar de base limpia
            val walFile = File(dbFile.path + "-wal")
            // Leftover -wal and -shm files belong to the replaced database; if they were kept,
            // SQLite could apply the old log to the restored file when the helper reopens it.
            val shmFile = File(dbFile.path + "-shm")
            if (walFile.exists()) walFile.delete()
            if (shmFile.exists()) shmFile.delete()
            
            Log.i(TAG, "Base de datos restaurada desde $fileName")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Fallo restaurando respaldo", e)
            false
        }
    }

    /**
     * Sorts backups newest first by modification time and deletes every entry from index keepLast
     * on; with 5 files and keepLast=3, indices 3 and 4, the two oldest, are removed. Delete
     * results are ignored and errors only log a warning, so pruning never changes what
     * createLocalBackup returns.
     */
    private fun cleanOldBackups(keepLast: Int) {
        try {
            val files = getBackupsDir().listFiles { f -> f.name.endsWith(".db.gz") }?.sortedByDescending { it.lastModified() }
            if (files != null && files.size > keepLast) {
                for (i in keepLast until files.size) {
                    files[i].delete()
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "No se pudieron limpiar respaldos antiguos", e)
        }
    }
}
