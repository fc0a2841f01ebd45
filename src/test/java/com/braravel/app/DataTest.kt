/*
 * Exercises the database, backup and version bridges that MainActivity registers on its WebView,
 * calling them directly as the page's JavaScript would. Each test starts the activity through
 * startApp and reaches MypeDb and MypeBackup by their bridge names. The helpers rows, count and
 * stock turn the JSON text that query returns into typed values for assertions. The tests assume
 * each one starts from an empty database unless it seeds rows itself. Writes report success either
 * as Booleans or as JSON objects with an ok field, and failed writes are checked to leave earlier
 * data unchanged.
 */
package com.braravel.app

import android.database.sqlite.SQLiteDatabase
import com.braravel.app.data.MypeBackupManager
import com.braravel.app.data.MypeDatabaseHelper
import com.braravel.app.data.MypeDbBridge
import com.braravel.app.ui.web.MypeShellBridge
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataTest {
    /**
     * The activity is lazy, so it starts only when a test first touches app, db or backup.
     * versionOneDatabaseIsUpgraded relies on this: it writes its own database file before the
     * first rows call opens the database.
     */
    private val app by lazy { startApp() }
    private val db by lazy { app.bridge<MypeDbBridge>("MypeDb") }
    private val backup by lazy { app.bridge<MypeBackupManager>("MypeBackup") }

    /**
     * params is JSON array text of bind values, or null when the SQL has no placeholders. The
     * result is a JSON array of row objects.
     */
    private fun rows(sql: String, params: String? = null) = JSONArray(db.query(sql, params))
    /**
     * The table name is spliced into the SQL text, so only fixed table names from these tests
     * belong here. The single row's n column holds the count.
     */
    private fun count(table: String) = rows("SELECT COUNT(*) AS n FROM $table").getJSONObject(0).getInt("n")
    /**
     * Binds the id through a one-element JSON array. It throws if no row matches, because
     * getJSONObject(0) needs a first row.
     */
    private fun stock(id: String) = rows("SELECT stock FROM local_catalog WHERE id = ?", "[\"$id\"]").getJSONObject(0).getDouble("stock")

    @Test
    fun versionMatchesManifest() {
        // Version code 8 and name 0.3.3 must match the manifest, and both bridges must report the
        // same pair. A version bump therefore has to keep all three in step.
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        assertEquals(8L, info.longVersionCode)
        assertEquals("0.3.3", info.versionName)
        for (json in listOf(db.getAppVersion(), app.bridge<MypeShellBridge>("MypeShell").getAppVersion())) {
            assertEquals(8, JSONObject(json).getInt("versionCode"))
            assertEquals("0.3.3", JSONObject(json).getString("versionName"))
        }
    }

    @Test
    fun sqlWritesWithParamsAndReadsTypedRows() {
        // Bind values keep their JSON types: a string, the integer 250 and the real 1.5. The
        // select below reads them back as numbers, not text.
        assertTrue(db.execute("INSERT INTO local_catalog (id, name, price_cents, stock) VALUES (?, ?, ?, ?)", "[\"p1\", \"Café\", 250, 1.5]"))
        val row = rows("SELECT id, name, price_cents, stock, barcode FROM local_catalog WHERE id = ?", "[\"p1\"]").getJSONObject(0)
        assertEquals("Café", row.get("name"))
        // get returns the stored type as is. This passes only when price_cents comes back as an
        // Integer; a Long or a String would not equal the boxed 250.
        assertEquals(250, row.get("price_cents"))
        assertEquals(1.5, row.get("stock"))
        // An unset column comes back as JSON null, not as an empty string.
        assertTrue(row.isNull("barcode"))
        // Bad SQL does not throw through the bridge. query answers with a JSON object that has an
        // error key instead of an array, and execute answers false.
        assertTrue(JSONObject(db.query("SELEC nada", null)).has("error"))
        assertFalse(db.execute("INSERT INTO nowhere VALUES (1)", null))
    }

    @Test
    fun catalogUpsertTakesBothKeyStylesAndReplaces() {
        // One batch mixes camelCase keys (priceCents, lowStockAt) with snake_case keys
        // (price_cents, low_stock_at, tax_category). Both spellings must land in the same columns.
        assertTrue(db.batchUpsertCatalog("""[{"id":"a","name":"A","priceCents":100,"lowStockAt":2,"attrs":{"talla":"M"}},
            {"id":"b","name":"B","price_cents":200,"low_stock_at":3,"tax_category":"EXONERADO"}]"""))
        // Upserting id a again replaces its name and price. The table keeps two rows rather than
        // three.
        assertTrue(db.batchUpsertCatalog("""[{"id":"a","name":"A2","priceCents":150}]"""))
        val all = rows("SELECT id, name, price_cents, low_stock_at, tax_category, attrs_json FROM local_catalog ORDER BY id")
        assertEquals(2, all.length())
        assertEquals("A2", all.getJSONObject(0).getString("name"))
        assertEquals(150, all.getJSONObject(0).getInt("price_cents"))
        val b = all.getJSONObject(1)
        assertEquals(200, b.getInt("price_cents"))
        assertEquals(3, b.getInt("low_stock_at"))
        assertEquals("EXONERADO", b.getString("tax_category"))
        // A nested attrs object is stored as JSON text in attrs_json, and it is parsed back here.
        assertTrue(db.batchUpsertCatalog("""[{"id":"c","name":"C","attrs":{"talla":"M"}}]"""))
        assertEquals("M", JSONObject(rows("SELECT attrs_json FROM local_catalog WHERE id = 'c'").getJSONObject(0).getString("attrs_json")).getString("talla"))
        // One row without an id fails the whole batch. The final count of 3 shows that row d,
        // which was valid, was not kept either.
        assertFalse(db.batchUpsertCatalog("""[{"id":"d","name":"D"}, {"name":"sin id"}]"""))
        // Unparsable input returns false rather than throwing.
        assertFalse(db.batchUpsertCatalog("not json"))
        // The three rows are a, b and c; nothing from the two failed batches is stored.
        assertEquals(3, count("local_catalog"))
    }

    /**
     * Builds a sale with a fixed totalCents of 500 and note x, taking id and createdAt from the
     * caller and splicing the lines raw into a JSON array. The answer is a JSON object with ok
     * and, on success, saleId.
     */
    private fun sale(id: String, createdAt: Long, lines: String) =
        JSONObject(db.insertSaleTransaction("""{"id":"$id","totalCents":500,"createdAt":$createdAt,"note":"x","lines":[$lines]}"""))

    @Test
    fun saleStoresLinesAndDeductsStockOrRollsBack() {
        // Seeds stock of 10 and 5 so deductions can be traced: p1 goes 10 − 2 = 8 and p2 goes 5 −
        // 1.5 = 3.5.
        db.batchUpsertCatalog("""[{"id":"p1","name":"P1","stock":10},{"id":"p2","name":"P2","stock":5}]""")
        val ok = sale("s1", 1000, """{"productId":"p1","quantity":2},{"productId":"p2","quantity":1.5}""")
        assertTrue(ok.getBoolean("ok"))
        assertEquals("s1", ok.getString("saleId"))
        assertEquals(8.0, stock("p1"), 0.0)
        assertEquals(3.5, stock("p2"), 0.0)
        assertEquals(2, count("local_sale_items"))
        // Sending the same sale id again still reports ok, but it neither deducts stock again nor
        // adds lines. A retried sale is counted once.
        assertTrue(sale("s1", 1000, """{"productId":"p1","quantity":2},{"productId":"p2","quantity":1.5}""").getBoolean("ok"))
        assertEquals(8.0, stock("p1"), 0.0)
        assertEquals(2, count("local_sale_items"))

        // A line without productId fails the whole sale. s2's valid first line must not deduct
        // from p1, which stays at 8.
        assertFalse(sale("s2", 2000, """{"productId":"p1","quantity":1},{"quantity":1}""").getBoolean("ok"))
        // Two lines sharing the id l1 also fail the sale. The sale header is undone as well, so
        // local_sales still holds only s1.
        assertFalse(sale("s3", 3000, """{"id":"l1","productId":"p1"},{"id":"l1","productId":"p2"}""").getBoolean("ok"))
        assertEquals(1, count("local_sales"))
        assertEquals(2, count("local_sale_items"))
        assertEquals(8.0, stock("p1"), 0.0)
    }

    @Test
    fun pendingSalesOldestFirstUntilMarkedSynced() {
        // late (createdAt 2000) is inserted before early (1000). The check below therefore proves
        // ordering by createdAt, not by insertion order.
        sale("late", 2000, """{"productId":"p1","name":"Uno","quantity":1,"unitPriceCents":500}""")
        sale("early", 1000, """{"productId":"p2","quantity":3}""")
        val pending = JSONArray(db.getPendingSales())
        // getPendingSales returns each unsynced sale with its id, the original request under
        // payload, and its lines, oldest createdAt first.
        assertEquals(listOf("early", "late"), (0 until pending.length()).map { pending.getJSONObject(it).getString("id") })
        val late = pending.getJSONObject(1)
        assertEquals("x", late.getJSONObject("payload").getString("note"))
        val line = late.getJSONArray("lines").getJSONObject(0)
        assertEquals("p1", line.getString("productId"))
        assertEquals(500, line.getInt("totalCents"))
        // markSalesSynced takes a JSON array of ids; early leaves the pending list.
        assertTrue(db.markSalesSynced("[\"early\"]"))
        // Re-inserting an id that is already synced does not bring it back as pending.
        sale("early", 1000, """{"productId":"p2","quantity":3}""")
        // A sale with no lines and explicit null customer fields is still stored. The nulls must
        // come back as JSON nulls, not as the text null.
        db.insertSaleTransaction("""{"id":"anon","createdAt":3000,"customerId":null,"customerDoc":null}""")
        val left = JSONArray(db.getPendingSales())
        assertEquals(listOf("late", "anon"), (0 until left.length()).map { left.getJSONObject(it).getString("id") })
        assertTrue(left.getJSONObject(1).isNull("customerId") && left.getJSONObject(1).isNull("customerDoc"))
    }

    @Test
    fun syncMetaSetReplaceAndMissing() {
        // Overwriting an existing key succeeds, and only the latest value is kept.
        assertTrue(db.setSyncMeta("lastSync", "1"))
        assertTrue(db.setSyncMeta("lastSync", "2"))
        assertEquals("2", db.getSyncMeta("lastSync"))
        // A missing key reads back as an empty string, not null.
        assertEquals("", db.getSyncMeta("nada"))
    }

    @Test
    fun freshSchemaIsVersionTwoAndSaleDeleteCascades() {
        // A freshly created database reports user_version 2 and already has the columns that
        // version 2 adds.
        assertEquals(2, rows("PRAGMA user_version").getJSONObject(0).getInt("user_version"))
        val columns = rows("PRAGMA table_info(local_catalog)")
        assertTrue((0 until columns.length()).map { columns.getJSONObject(it).getString("name") }.containsAll(listOf("sku", "low_stock_at", "attrs_json")))
        sale("s1", 1000, """{"productId":"p1","quantity":1},{"productId":"p2","quantity":1}""")
        // Deleting a sale with plain SQL also removes its item rows.
        assertTrue(db.execute("DELETE FROM local_sales WHERE id = ?", "[\"s1\"]"))
        assertEquals(0, count("local_sale_items"))
    }

    @Test
    fun versionOneDatabaseIsUpgraded() {
        // Builds a version-1 file at the helper's path by hand. db is still unevaluated here, so
        // the first rows call below is what opens and upgrades it.
        val context = RuntimeEnvironment.getApplication()
        val file = context.getDatabasePath(MypeDatabaseHelper.DATABASE_NAME).apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            // This version-1 schema has no sku, low_stock_at or attrs_json columns.
            it.execSQL("CREATE TABLE local_catalog (id TEXT PRIMARY KEY, barcode TEXT, name TEXT NOT NULL, price_cents INTEGER NOT NULL DEFAULT 0, " +
                "cost_cents INTEGER NOT NULL DEFAULT 0, stock REAL NOT NULL DEFAULT 0, tax_category TEXT DEFAULT 'GRAVADO', kind TEXT DEFAULT 'PRODUCT', updated_at INTEGER NOT NULL DEFAULT 0)")
            it.execSQL("INSERT INTO local_catalog (id, name) VALUES ('viejo', 'Viejo')")
            // Version 1 makes the helper run its upgrade on the next open instead of creating a
            // fresh schema.
            it.version = 1
        }
        val row = rows("SELECT name, sku, low_stock_at, attrs_json FROM local_catalog").getJSONObject(0)
        assertEquals("Viejo", row.getString("name"))
        // The upgrade gives existing rows a low_stock_at of 5 and leaves sku and attrs_json null.
        assertEquals(5, row.getInt("low_stock_at"))
        assertTrue(row.isNull("sku") && row.isNull("attrs_json"))
        assertEquals(2, rows("PRAGMA user_version").getJSONObject(0).getInt("user_version"))
    }

    @Test
    fun backupRestoresRowsAndKeepsNewestThree() {
        val dir = File(app.filesDir, "backups").apply { mkdirs() }
        // Three old backups with modification times of 1000, 2000 and 3000 ms. After one new
        // backup, old1 (the oldest) must be pruned, leaving the newest three.
        for (i in 1..3) File(dir, "backup_braravel_old$i.db.gz").apply { writeBytes(byteArrayOf(1)); setLastModified(i * 1000L) }
        db.setSyncMeta("k", "antes")
        // The answer carries ok, fileName and sizeBytes, and sizeBytes must match the file on
        // disk.
        val made = JSONObject(backup.createLocalBackup())
        assertTrue(made.getBoolean("ok"))
        val name = made.getString("fileName")
        val file = File(dir, name)
        assertEquals(file.length(), made.getLong("sizeBytes"))
        // A first byte of 0x1f is the start of the gzip header, so the backup is compressed.
        assertEquals(0x1f, file.readBytes()[0].toInt())
        assertEquals(setOf(name, "backup_braravel_old3.db.gz", "backup_braravel_old2.db.gz"), dir.list()!!.toSet())
        // listBackups puts the newest file first.
        assertEquals(name, JSONArray(backup.listBackups()).getJSONObject(0).getString("fileName"))

        // The value changes after the backup, so a successful restore shows up as the old value
        // returning.
        db.setSyncMeta("k", "despues")
        File(app.filesDir, "x").writeBytes(file.readBytes())
        File(dir, "a").mkdirs(); File(dir, "a/b").writeBytes(file.readBytes())
        // Restore takes only a plain file name inside the backups folder. A parent-relative path,
        // a nested path and an absent file all return false, even though the first two hold valid
        // backup bytes.
        for (bad in listOf("../x", "a/b", "missing.db.gz")) assertFalse(backup.restoreBackup(bad))
        // A gzip cut in half fails to restore and leaves the live database untouched, as the next
        // assertion checks.
        File(dir, "cortado.db.gz").writeBytes(file.readBytes().copyOf(file.length().toInt() / 2))
        assertFalse(backup.restoreBackup("cortado.db.gz"))
        assertEquals("despues", db.getSyncMeta("k"))
        assertTrue(backup.restoreBackup(name))
        assertEquals("antes", db.getSyncMeta("k"))
    }
}
