package au.com.drarerex.myfunds.db;

import android.database.sqlite.SQLiteDatabase;

@SuppressWarnings("unused")
public class DatabaseUpgrader {

    private DatabaseUpgrader() {
    }

    public static void upgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Only oldVersion is checked. Version 1 goes straight to 2, and any other version throws,
        // so the database fails to open.
        switch (oldVersion) {
            case 1:
                // Upgrade from version 1 to version 2
                dropFundListRefTables(db);
                break;
            default:
                throw new IllegalStateException("Unknown database oldVersion " + oldVersion);
        }
    }

    /*
      Removes the fund and scheme reference tables.
      Scheme names are copied into my_scheme first, and a type column flags whether
      the scheme is a stock or a fund.
    */
    public static void dropFundListRefTables(final SQLiteDatabase db) {
        // SQLite only allows adding a NOT NULL column when it has a non-null default.
        db.execSQL("ALTER TABLE my_scheme ADD COLUMN scheme_name TEXT DEFAULT 'Unknown' NOT NULL");
        // The names are copied here because the scheme table is dropped below.
        db.execSQL("UPDATE my_scheme SET scheme_name = (SELECT s.scheme_name FROM scheme s" +
                " WHERE s.scheme_id = my_scheme.scheme_id)");
        db.execSQL("ALTER TABLE my_scheme ADD COLUMN type TEXT DEFAULT 'FUND' NOT NULL");
        // Every scheme not marked STOCK keeps the default FUND.
        db.execSQL("UPDATE my_scheme SET type = 'STOCK' WHERE EXISTS (SELECT 1 FROM scheme s" +
                " WHERE s.scheme_id = my_scheme.scheme_id AND s.fund_id = 'STOCK')");
        db.execSQL("DROP TABLE scheme");
        db.execSQL("DROP TABLE fund");
    }
}
