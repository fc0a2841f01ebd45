/*
 * Exposes a local SQLite store to JavaScript in a WebView through @JavascriptInterface methods
 * that take and return JSON strings. Each method gets the writable database from the helper, turns
 * JSON input into bind arguments or ContentValues, and serializes results back to JSON. Failures
 * come back as false, an object with "error" or "ok": false, or an empty or partial array, rather
 * than as exceptions. A sale written by insertSaleTransaction stays at sync_status 0, and
 * getPendingSales keeps returning it, until its id is passed to markSalesSynced. Catalog rows and
 * sync metadata are written as replace-on-conflict upserts.
 */
package com.braravel.app.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import android.webkit.JavascriptInterface
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only the helper, and every bridge method asks it for the database again, so the class
 * keeps no per-call state of its own.
 */
class MypeDbBridge(private val dbHelper: MypeDatabaseHelper) {

    companion object {
        private const val TAG = "MypeDbBridge"
    }

    /**
     * Reads use the writable handle too, so queries and writes share one connection.
     */
    private fun getDb(): SQLiteDatabase {
        return dbHelper.writableDatabase
    }

    /**
     * Ejecuta una consulta SQL (SELECT) y devuelve un array JSON de objetos de fila.
     */
    @JavascriptInterface
    fun query(sql: String, paramsJson: String?): String {
        // Each row becomes an object keyed by column name. For example, columns (id INTEGER 3,
        // name TEXT 'x', note NULL) give {"id":3,"name":"x","note":null}.
        val resultArray = JSONArray()
        var cursor: Cursor? = null
        try {
            val args = parseArgs(paramsJson)
            cursor = getDb().rawQuery(sql, args)
            
            val columnNames = cursor.columnNames
            while (cursor.moveToNext()) {
                val rowObject = JSONObject()
                for (i in columnNames.indices) {
                    val colName = columnNames[i]
                    when (cursor.getType(i)) {
                        Cursor.FIELD_TYPE_INTEGER -> rowObject.put(colName, cursor.getLong(i))
                        Cursor.FIELD_TYPE_FLOAT -> rowObject.put(colName, cursor.getDouble(i))
                        Cursor.FIELD_TYPE_STRING -> rowObject.put(colName, cursor.getString(i))
                        // JSONObject.NULL keeps the key in the output, where putting a plain null
                        // would remove it.
                        Cursor.FIELD_TYPE_NULL -> rowObject.put(colName, JSONObject.NULL)
                        Cursor.FIELD_TYPE_BLOB -> {
                            // Las BLOBs se leen como texto
                            rowObject.put(colName, cursor.getString(i))
                        }
                    }
                }
                resultArray.put(rowObject)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error ejecutando query: $sql", e)
            // On failure the result is an object rather than an array, so the JavaScript caller
            // tells errors apart by the shape of the result.
            return JSONObject().put("error", e.localizedMessage ?: "Error en consulta SQL").toString()
        } finally {
            cursor?.close()
        }
        return resultArray.toString()
    }

    /**
     * Ejecuta instrucciones SQL de escritura (INSERT, UPDATE, DELETE).
     */
    @JavascriptInterface
    fun execute(sql: String, paramsJson: String?): Boolean {
        try {
            val args = parseArgs(paramsJson)
            // Returns true whenever execSQL does not throw. Row counts are not reported, so an
            // UPDATE that matches nothing still returns true.
            if (args != null && args.isNotEmpty()) {
                getDb().execSQL(sql, args)
            } else {
                getDb().execSQL(sql)
            }
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error ejecutando execute: $sql", e)
            return false
        }
    }

    /**
     * Ejecuta de forma atómica la inserción de una venta y sus items, deduciendo el stock
     * en local_catalog en la misma transacción SQL.
     */
    @JavascriptInterface
    fun insertSaleTransaction(saleJson: String): String {
        val output = JSONObject()
        val db = getDb()
        // The transaction opens before any parsing, so malformed JSON or a failure on any line
        // rolls back the sale, its items and every stock change together.
        db.beginTransaction()
        try {
            val json = JSONObject(saleJson)
            
            // Generar o recuperar el ID de la venta
            val saleId = if (json.has("id") && json.getString("id").isNotBlank()) {
                json.getString("id")
            } else {
                UUID.randomUUID().toString()
            }
            val seriesNumber = json.optString("seriesNumber", "M001-000000")
            val totalCents = json.optLong("totalCents", 0L)
            val paymentMethod = json.optString("paymentMethod", "CASH")
            // The isNull check stores SQL NULL for a JSON null, where getString would return the
            // text "null".
            val customerId = if (json.has("customerId") && !json.isNull("customerId")) json.getString("customerId") else null
            val customerDoc = if (json.has("customerDoc") && !json.isNull("customerDoc")) json.getString("customerDoc") else null
            val createdAt = json.optLong("createdAt", System.currentTimeMillis())
            
            // Insertar en local_sales
            val saleValues = ContentValues().apply {
                put("id", saleId)
                put("series_number", seriesNumber)
                put("total_cents", totalCents)
                put("payment_method", paymentMethod)
                put("customer_id", customerId)
                put("customer_doc", customerDoc)
                put("created_at", createdAt)
                put("sync_status", 0)
                // The full request text is kept and returned later by getPendingSales as
                // "payload".
                put("payload_json", saleJson)
            }
            // Un reintento con el mismo id deja la venta guardada tal cual y no vuelve a descontar stock
            val isNewSale = db.insertWithOnConflict("local_sales", null, saleValues, SQLiteDatabase.CONFLICT_IGNORE) != -1L
            
            // Insertar items y descontar stock
            val linesArray = (if (isNewSale) json.optJSONArray("lines") else null) ?: JSONArray()
            // For a repeated sale the list is empty, so no items are added and no stock is
            // deducted twice.
            for (i in 0 until linesArray.length()) {
                val lineJson = linesArray.getJSONObject(i)
                val itemId = if (lineJson.has("id")) lineJson.getString("id") else UUID.randomUUID().toString()
                val productId = lineJson.getString("productId")
                val productName = lineJson.optString("name", "Producto")
                // Quantity is a double, so fractional amounts such as 0.5 are stored and
                // subtracted as given.
                val quantity = lineJson.optDouble("quantity", 1.0)
                val unitPriceCents = lineJson.optLong("unitPriceCents", 0L)
                // A missing line total is derived and truncated toward zero. For example, 333 ×
                // 1.5 = 499.5 becomes 499.
                val totalLineCents = lineJson.optLong("totalCents", (unitPriceCents * quantity).toLong())
                
                val itemValues = ContentValues().apply {
                    put("id", itemId)
                    put("sale_id", saleId)
                    put("product_id", productId)
                    put("name", productName)
                    put("quantity", quantity)
                    put("unit_price_cents", unitPriceCents)
                    put("total_cents", totalLineCents)
                }
                // insertOrThrow makes a duplicate or invalid item abort the whole sale. The stock
                // UPDATE that follows changes nothing, and raises nothing, when productId has no
                // catalog row.
                db.insertOrThrow("local_sale_items", null, itemValues)
                
                // Deducir stock en catálogo local
                db.execSQL(
                    "UPDATE local_catalog SET stock = stock - ?, updated_at = ? WHERE id = ?",
                    arrayOf(quantity, System.currentTimeMillis(), productId)
                )
            }
            
            // Only after this call does endTransaction commit. Any exception before it leaves the
            // transaction to be rolled back.
            db.setTransactionSuccessful()
            output.put("ok", true)
            output.put("saleId", saleId)
            // createdAt is echoed back so the caller learns the timestamp used when none was sent.
            output.put("createdAt", createdAt)
            
        } catch (e: Exception) {
            Log.e(TAG, "Fallo en insertSaleTransaction", e)
            output.put("ok", false)
            output.put("error", e.localizedMessage ?: "Error al registrar venta local")
        } finally {
            db.endTransaction()
        }
        return output.toString()
    }

    /**
     * Inserta o actualiza en lote los items de catálogo en local_catalog.
     */
    @JavascriptInterface
    fun batchUpsertCatalog(itemsJson: String): Boolean {
        val db = getDb()
        // The whole batch is one transaction. One item without "id" makes the call return false
        // and none of the items are written.
        db.beginTransaction()
        try {
            val array = JSONArray(itemsJson)
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                val values = ContentValues().apply {
                    put("id", item.getString("id"))
                    put("barcode", if (item.has("barcode") && !item.isNull("barcode")) item.getString("barcode") else null)
                    put("sku", if (item.has("sku") && !item.isNull("sku")) item.getString("sku") else null)
                    put("name", item.optString("name", ""))
                    // Each field accepts the camelCase key, then the snake_case key, then a
                    // default. For example, {"price_cents":990} stores 990, and with neither key
                    // it stores 0.
                    put("price_cents", item.optLong("priceCents", item.optLong("price_cents", 0L)))
                    put("cost_cents", item.optLong("costCents", item.optLong("cost_cents", 0L)))
                    put("stock", item.optDouble("stock", item.optDouble("stockQty", 0.0)))
                    put("low_stock_at", item.optLong("lowStockAt", item.optLong("low_stock_at", 5L)))
                    put("tax_category", item.optString("taxCategory", item.optString("tax_category", "GRAVADO")))
                    put("kind", item.optString("kind", "PRODUCT"))
                    val attrsStr = if (item.has("attrs") && !item.isNull("attrs")) {
                        // An attrs object or array is stored as its JSON text in attrs_json.
                        item.opt("attrs")?.toString()
                    } else {
                        null
                    }
                    put("attrs_json", attrsStr)
                    put("updated_at", item.optLong("updatedAt", item.optLong("updated_at", System.currentTimeMillis())))
                }
                // CONFLICT_REPLACE replaces the whole existing row. Fields the item omits take
                // their defaults, not the old values, and an item without stock resets stock to
                // 0.0, overwriting local deductions.
                db.insertWithOnConflict("local_catalog", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error en batchUpsertCatalog", e)
            return false
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Recupera las ventas locales cuyo sync_status es PENDING (0).
     */
    @JavascriptInterface
    fun getPendingSales(): String {
        val array = JSONArray()
        var cursor: Cursor? = null
        try {
            // Sales come oldest first, at most 50 per call. Later pending sales appear only after
            // earlier ones are marked synced.
            val sql = "SELECT id, series_number, total_cents, payment_method, customer_id, customer_doc, created_at, payload_json FROM local_sales WHERE sync_status = 0 ORDER BY created_at ASC LIMIT 50"
            cursor = getDb().rawQuery(sql, null)
            while (cursor.moveToNext()) {
                val obj = JSONObject()
                val saleId = cursor.getString(0)
                obj.put("id", saleId)
                obj.put("seriesNumber", cursor.getString(1))
                obj.put("totalCents", cursor.getLong(2))
                obj.put("paymentMethod", cursor.getString(3))
                // A NULL column gives getString null, and put with null removes the key, so
                // customerId and customerDoc are absent rather than null.
                obj.put("customerId", cursor.getString(4))
                obj.put("customerDoc", cursor.getString(5))
                obj.put("createdAt", cursor.getLong(6))
                val payload = cursor.getString(7)
                if (!payload.isNullOrBlank()) {
                    // A payload that is not valid JSON throws here and ends the loop.
                    obj.put("payload", JSONObject(payload))
                }
                
                // Recuperar items relacionados de esta venta
                val linesArray = JSONArray()
                var lineCursor: Cursor? = null
                try {
                    // Runs one extra query per sale to attach its lines.
                    lineCursor = getDb().rawQuery(
                        "SELECT id, product_id, name, quantity, unit_price_cents, total_cents FROM local_sale_items WHERE sale_id = ?",
                        arrayOf(saleId)
                    )
                    while (lineCursor.moveToNext()) {
                        val lineObj = JSONObject()
                        lineObj.put("id", lineCursor.getString(0))
                        lineObj.put("productId", lineCursor.getString(1))
                        lineObj.put("name", lineCursor.getString(2))
                        lineObj.put("quantity", lineCursor.getDouble(3))
                        lineObj.put("unitPriceCents", lineCursor.getLong(4))
                        lineObj.put("totalCents", lineCursor.getLong(5))
                        linesArray.put(lineObj)
                    }
                } finally {
                    lineCursor?.close()
                }
                obj.put("lines", linesArray)
                array.put(obj)
            }
        } catch (e: Exception) {
            // The error is only logged. Sales already added to the array are still returned, so a
            // failure shows up as a shorter list, not as an error.
            Log.e(TAG, "Error en getPendingSales", e)
        } finally {
            cursor?.close()
        }
        return array.toString()
    }

    /**
     * Marca una lista de IDs de venta como sincronizadas (sync_status = 1).
     */
    @JavascriptInterface
    fun markSalesSynced(syncedIdsJson: String): Boolean {
        val db = getDb()
        db.beginTransaction()
        try {
            // Ids that match no sale update nothing. Malformed JSON returns false and rolls back
            // every update in the call.
            val array = JSONArray(syncedIdsJson)
            for (i in 0 until array.length()) {
                val id = array.getString(i)
                // Any sync_error text is cleared along with setting the status.
                db.execSQL("UPDATE local_sales SET sync_status = 1, sync_error = NULL WHERE id = ?", arrayOf(id))
            }
            db.setTransactionSuccessful()
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error en markSalesSynced", e)
            return false
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Recupera un valor de metadatos de sincronización local.
     */
    @JavascriptInterface
    fun getSyncMeta(key: String): String? {
        var cursor: Cursor? = null
        try {
            // Both a missing key and an error give "". A row whose value is NULL returns null.
            cursor = getDb().rawQuery("SELECT value FROM local_sync_meta WHERE key = ?", arrayOf(key))
            if (cursor.moveToFirst()) {
                return cursor.getString(0)
            }
        } catch (e: Exception) {
            // Ante un error se devuelve cadena vacía
        } finally {
            cursor?.close()
        }
        return ""
    }

    /**
     * Establece o actualiza un valor de metadato.
     */
    @JavascriptInterface
    fun setSyncMeta(key: String, value: String): Boolean {
        try {
            val values = ContentValues().apply {
                put("key", key)
                put("value", value)
                put("updated_at", System.currentTimeMillis())
            }
            // insertWithOnConflict returns -1 on failure, so only a positive row id counts as
            // success.
            val rowId = getDb().insertWithOnConflict("local_sync_meta", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            return rowId > 0
        } catch (e: Exception) {
            Log.e(TAG, "Error en setSyncMeta", e)
            return false
        }
    }

    /**
     * Recupera los metadatos de la versión instalada.
     */
    @JavascriptInterface
    fun getAppVersion(): String {
        val json = JSONObject()
        // The values are literals here, not read from the installed package.
        json.put("versionCode", 8)
        json.put("versionName", "0.3.3")
        return json.toString()
    }

    /**
     * Returns null for blank or malformed input, so the caller runs unbound and the parse error is
     * not reported. Every element is read with getString, so "[5,\"a\"]" becomes ["5","a"].
     */
    private fun parseArgs(paramsJson: String?): Array<String>? {
        if (paramsJson.isNullOrBlank()) return null
        return try {
            val arr = JSONArray(paramsJson)
            Array(arr.length()) { i -> arr.getString(i) }
        } catch (e: Exception) {
            null
        }
    }
}
