/*
 * Opens the app's local SQLite database under the file name that the backup manager also resolves,
 * and defines its schema: a product catalog, sales with their line items, cash-drawer movements
 * and a key/value table of sync metadata. On each open onConfigure runs first, then onCreate for a
 * new file, or onUpgrade when the stored version is below DATABASE_VERSION. Money is stored as
 * integer cents throughout.
 */
package com.braravel.app.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

/**
 * Gestor local de SQLite para Mype Braravel.
 * Formato WAL (Write-Ahead Logging) activado.
 */
class MypeDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val TAG = "MypeDatabaseHelper"
        const val DATABASE_NAME = "mype_local.db"
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade with the old number on the next open;
         * fresh installs skip onUpgrade and take their schema from onCreate, so both paths must
         * end with the same columns.
         */
        const val DATABASE_VERSION = 2
    }

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        db.enableWriteAheadLogging()
        // Sincronización NORMAL y activar Foreign Keys
        db.rawQuery("PRAGMA synchronous = NORMAL", null).also { it.moveToFirst() }.close()
        db.rawQuery("PRAGMA foreign_keys = ON", null).also { it.moveToFirst() }.close()
    }

    /**
     * Runs only when the database file is new; IF NOT EXISTS keeps each statement harmless if a
     * table or index already exists.
     */
    override fun onCreate(db: SQLiteDatabase) {
        Log.i(TAG, "Creando esquema SQLite local para Braravel...")

        // 1. Tabla de Catálogo Local
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS local_catalog (
                id TEXT PRIMARY KEY,
                barcode TEXT,
                sku TEXT,
                name TEXT NOT NULL,
                price_cents INTEGER NOT NULL DEFAULT 0,
                cost_cents INTEGER NOT NULL DEFAULT 0,
                stock REAL NOT NULL DEFAULT 0,
                low_stock_at INTEGER NOT NULL DEFAULT 5,
                tax_category TEXT DEFAULT 'GRAVADO',
                kind TEXT DEFAULT 'PRODUCT',
                attrs_json TEXT,
                updated_at INTEGER NOT NULL DEFAULT 0
            );
        """.trimIndent())
        // Lookup indexes for barcode, SKU and name; none is UNIQUE, so duplicate values are
        // allowed.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_catalog_barcode ON local_catalog(barcode);")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_catalog_sku ON local_catalog(sku);")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_catalog_name ON local_catalog(name);")

        // 2. Tabla de Ventas Locales
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS local_sales (
                id TEXT PRIMARY KEY,
                series_number TEXT,
                total_cents INTEGER NOT NULL DEFAULT 0,
                payment_method TEXT NOT NULL DEFAULT 'CASH',
                customer_id TEXT,
                customer_doc TEXT,
                created_at INTEGER NOT NULL,
                sync_status INTEGER NOT NULL DEFAULT 0, -- 0: pendiente, 1: sincronizado, 2: error
                sync_error TEXT,
                payload_json TEXT
            );
        """.trimIndent())
        // Indexes for filtering sales by sync state and for ordering or ranging them by creation
        // time.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sales_sync ON local_sales(sync_status);")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sales_created ON local_sales(created_at);")

        // 3. Tabla de Ítems de Ventas Locales
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS local_sale_items (
                id TEXT PRIMARY KEY,
                sale_id TEXT NOT NULL,
                product_id TEXT NOT NULL,
                name TEXT NOT NULL,
                quantity REAL NOT NULL DEFAULT 1,
                unit_price_cents INTEGER NOT NULL DEFAULT 0,
                total_cents INTEGER NOT NULL DEFAULT 0,
                FOREIGN KEY (sale_id) REFERENCES local_sales(id) ON DELETE CASCADE
            );
        """.trimIndent())
        // Index on the foreign key, used both when fetching a sale's items and when the cascade
        // deletes them.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sale_items_sale ON local_sale_items(sale_id);")

        // 4. Tabla de Turnos / Caja Local
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS local_cash_shifts (
                id TEXT PRIMARY KEY,
                type TEXT NOT NULL, -- OPEN, CLOSE, CASH_IN, CASH_OUT
                amount_cents INTEGER NOT NULL DEFAULT 0,
                occurred_at INTEGER NOT NULL,
                cashier_name TEXT,
                sync_status INTEGER NOT NULL DEFAULT 0
            );
        """.trimIndent())

        // 5. Tabla de Metadata de Sincronización
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS local_sync_meta (
                key TEXT PRIMARY KEY,
                value TEXT NOT NULL,
                updated_at INTEGER NOT NULL
            );
        """.trimIndent())

        Log.i(TAG, "Esquema SQLite local creado con éxito.")
    }

    /**
     * Only databases stored before version 2 run this block. It adds sku, low_stock_at and
     * attrs_json, and existing rows get low_stock_at 5, because ADD COLUMN with NOT NULL requires
     * a non-null default. runCatching discards every failure, not only a duplicate column, so a
     * step that fails leaves no error behind.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            // Migración v1 -> v2: columnas nuevas del catálogo; los fallos (p. ej. columna existente) se ignoran
            runCatching { db.execSQL("ALTER TABLE local_catalog ADD COLUMN sku TEXT;") }
            runCatching { db.execSQL("ALTER TABLE local_catalog ADD COLUMN low_stock_at INTEGER NOT NULL DEFAULT 5;") }
            runCatching { db.execSQL("ALTER TABLE local_catalog ADD COLUMN attrs_json TEXT;") }
            runCatching { db.execSQL("CREATE INDEX IF NOT EXISTS idx_catalog_sku ON local_catalog(sku);") }
        }
    }
}
