/*
 * Wraps one SQLite shop file: it opens or seeds the file, builds the schema on first use, and
 * offers the query helpers and the selling flow. Reads go through rows and val, which return every
 * column as text with NULL as an empty string. Writes go through exec so the writeAccess hook runs
 * first, and steps that must succeed together run inside tx. A sale moves from cart, which keeps
 * per-product quantities in draft, to total, which prices them, to sell, which turns them into
 * sale, line and receipt_details rows and lowers stock. Money is kept as whole cents, and PINs are
 * kept as salt-and-hash strings.
 */
package ke.co.nurubiashara.mwanzo;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class Store {
  final File file;
  final SQLiteDatabase db;

  Store(Context context, boolean demo) throws Exception {
    file = new File(context.getFilesDir(), demo ? "baraka.nuru" : "shop.nuru");
    // The demo asset is copied to a temporary name and renamed only after the copy completes, so a
    // failed copy leaves no partial file under the demo name.
    if (demo && !file.exists()) {
      File next = new File(context.getFilesDir(), "seed.tmp");
      try (InputStream in = context.getAssets().open("demo.nuru"); OutputStream out = new FileOutputStream(next)) {
        copy(in, out);
      }
      check(next.renameTo(file), "Could not open demo");
    }
    db = SQLiteDatabase.openOrCreateDatabase(file, null);
    db.disableWriteAheadLogging();
    check(val("PRAGMA journal_mode=DELETE").equalsIgnoreCase("delete"), "Unable to prepare the shop for safe backups.");
    db.setForeignKeyConstraintsEnabled(true);
    // Version 0 means a new file. schema.sql runs one non-blank line per statement, so each
    // statement must fit on one line. Setting the version in the same transaction means a failure
    // keeps version 0 and the script runs again on the next open.
    if (db.getVersion() == 0) tx(() -> {
      try (BufferedReader script = new BufferedReader(new InputStreamReader(context.getAssets().open("schema.sql")))) {
        for (String sql; (sql = script.readLine()) != null;) if (!sql.trim().isEmpty()) db.execSQL(sql);
      } catch (IOException error) {
        throw new IllegalStateException(error);
      }
      db.execSQL("PRAGMA application_id=1314214485");
      db.setVersion(4);
    });
    // This runs on every open, including brand-new files, so each step is written to be
    // repeatable.
    ensureUpgrades();
  }

  void ensureUpgrades() {
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS barcode(product_id INTEGER PRIMARY KEY REFERENCES product(id) ON DELETE CASCADE,"
        + " code TEXT COLLATE NOCASE UNIQUE NOT NULL)");
    if (!hasColumn("product", "cost")) db.execSQL("ALTER TABLE product ADD COLUMN cost INTEGER NOT NULL DEFAULT 0");
    if (!hasColumn("line", "cost")) db.execSQL("ALTER TABLE line ADD COLUMN cost INTEGER NOT NULL DEFAULT 0");
  }

  boolean hasColumn(String table, String column) {
    try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
      while (cursor.moveToNext()) if (column.equalsIgnoreCase(cursor.getString(1))) return true;
    }
    return false;
  }

  /**
   * Returns an empty string when the product has no barcode, because val does.
   */
  String barcodeFor(String product) {
    return val("SELECT code FROM barcode WHERE product_id=?", product);
  }

  /**
   * A null or blank barcode removes the product's code. Otherwise the code is refused if another
   * product holds it; the match uses the column's NOCASE collation, so "abc" and "ABC" clash.
   * INSERT OR REPLACE is keyed on product_id, so it overwrites this product's earlier code.
   */
  void saveBarcode(String product, String barcode) {
    String code = (barcode == null ? "" : barcode.trim());
    check(code.length() <= 64, "Barcode is too long.");
    tx(() -> {
      if (code.isEmpty()) exec("DELETE FROM barcode WHERE product_id=?", product);
      else {
        check(val("SELECT product_id FROM barcode WHERE code=? AND product_id<>?", code, product).isEmpty(),
            "That barcode is already assigned to another item.");
        exec("INSERT OR REPLACE INTO barcode(product_id,code) VALUES(?,?)", product, code);
      }
    });
  }

  /**
   * Returns null for a blank code or no match. A match comes back as id, name, kind, price, stock
   * and cost.
   */
  String[] findByBarcode(String barcode) {
    String code = barcode == null ? "" : barcode.trim();
    if (code.isEmpty()) return null;
    List<String[]> found = rows(
        "SELECT p.id,p.name,p.kind,p.price,p.stock,p.cost FROM product p JOIN barcode b ON b.product_id=p.id WHERE b.code=?",
        code);
    return found.isEmpty() ? null : found.get(0);
  }

  List<String[]> searchProducts(String query) {
    String needle = query == null ? "" : query.trim();
    // The LEFT JOIN keeps products that have no barcode. Matching is a case-insensitive substring
    // test on the name or the code.
    return rows(
        "SELECT p.id,p.name,p.kind,p.price,p.stock,p.cost FROM product p "
            + "LEFT JOIN barcode b ON b.product_id=p.id "
            + "WHERE instr(lower(p.name),lower(?))>0 OR instr(lower(coalesce(b.code,'')),lower(?))>0 "
            + "ORDER BY p.name",
        needle, needle);
  }

  /**
   * Copies in 32 KiB chunks until read returns -1. The caller closes both streams.
   */
  static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[32768];
    for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
  }

  static void check(boolean ok, String message) {
    if (!ok) throw new IllegalArgumentException(message);
  }

  static String now() {
    return OffsetDateTime.now().toString();
  }

  /**
   * Allows up to nine whole digits and up to two decimals. For example, "12.5" becomes 1250 cents,
   * and the largest value, 999999999.99, fits easily in a long.
   */
  static long amount(String text) {
    check(text.matches("[0-9]{1,9}(\\.[0-9]{1,2})?"), "Enter a valid KSh amount.");
    return new BigDecimal(text).movePointRight(2).longValueExact();
  }

  /**
   * Locale.ENGLISH fixes the grouping and decimal marks, so 123456 cents prints as "1,234.56".
   */
  static String money(long cents) {
    return String.format(Locale.ENGLISH, "%,.2f", BigDecimal.valueOf(cents, 2));
  }

  /**
   * Runs before each write made through exec. When it is null, writes go ahead without it.
   */
  Runnable writeAccess;

  List<String[]> rows(String query, String... args) {
    List<String[]> result = new ArrayList<>();
    try (Cursor cursor = db.rawQuery(query, args)) {
      while (cursor.moveToNext()) {
        String[] row = new String[cursor.getColumnCount()];
        // NULL and an empty string both come back as "", and val also returns "" when no row
        // matches.
        for (int i = 0; i < row.length; i++) row[i] = cursor.isNull(i) ? "" : cursor.getString(i);
        result.add(row);
      }
    }
    return result;
  }

  String val(String query, String... args) {
    List<String[]> match = rows(query, args);
    return match.isEmpty() ? "" : match.get(0)[0];
  }

  // Every write except the initial shop row runs the write-access hook first.
  void exec(String query, Object... args) {
    // Direct db.execSQL calls in the constructor and ensureUpgrades do not go through this hook.
    if (writeAccess != null && !query.startsWith("INSERT INTO shop VALUES")) writeAccess.run();
    db.execSQL(query, args);
  }

  /**
   * The transaction is marked successful only if work returns normally. An exception rolls
   * everything back and is passed on to the caller.
   */
  void tx(Runnable work) {
    db.beginTransaction();
    try {
      work.run();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  String setting(String key) {
    return val("SELECT value FROM preferences WHERE key=?", key);
  }

  void set(String key, String value) {
    exec("INSERT OR REPLACE INTO preferences VALUES(?,?)", key, value);
  }

  /**
   * The open shift is the row whose closed value is NULL. The result is "" when no shift is open.
   */
  String shift() {
    return val("SELECT id FROM shift WHERE closed IS NULL");
  }

  String name() {
    return val("SELECT name FROM shop");
  }

  /**
   * Uses PBKDF2 with HMAC-SHA1, 120,000 iterations and 256 bits of output, encoded as single-line
   * Base64.
   */
  static String hash(String pin, byte[] salt) {
    try {
      return Base64.encodeToString(
          SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
              .generateSecret(new PBEKeySpec(pin.toCharArray(), salt, 120_000, 256)).getEncoded(),
          Base64.NO_WRAP);
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }

  static String protect(String pin) {
    check(pin.matches("[0-9]{4,8}"), "Choose a PIN with 4–8 digits.");
    byte[] salt = new byte[16];
    new SecureRandom().nextBytes(salt);
    // The stored form is Base64(salt) + "." + hash. Base64 has no '.', so login can split the
    // record into exactly two parts.
    return Base64.encodeToString(salt, Base64.NO_WRAP) + "." + hash(pin, salt);
  }

  boolean login(boolean owner, String pin) {
    // An empty or malformed record does not split into two parts, so login returns false.
    String[] record = val(owner ? "SELECT owner_pin FROM shop" : "SELECT cashier_pin FROM shop").split("\\.");
    return record.length == 2 && MessageDigest.isEqual(
        record[1].getBytes(), hash(pin, Base64.decode(record[0], Base64.DEFAULT)).getBytes());
  }

  /**
   * The change is added to the product's current draft quantity. For example, a draft of 2 with a
   * change of -3 gives -1, and the row is deleted. Only non-Service items are capped at stock.
   * get(0) throws for an unknown id, and addExact throws on int overflow.
   */
  void cart(String id, int change) {
    check(!shift().isEmpty(), "Open a shift first.");
    tx(() -> {
      String[] product = rows(
          "SELECT kind,stock,coalesce((SELECT qty FROM draft WHERE product_id=product.id),0) "
              + "FROM product WHERE id=?", id).get(0);
      int quantity = Math.addExact(Integer.parseInt(product[2]), change);
      check(quantity <= 0 || product[0].equals("Service") || quantity <= Long.parseLong(product[1]),
          "Quantity exceeds stock on hand.");
      if (quantity <= 0) exec("DELETE FROM draft WHERE product_id=?", id);
      else exec("INSERT OR REPLACE INTO draft VALUES(?,?)", id, quantity);
    });
  }

  long total() {
    // Sums price*qty in cents. coalesce makes an empty draft give 0.
    return Long.parseLong(val(
        "SELECT coalesce(sum(price*qty),0) FROM draft JOIN product ON product.id=draft.product_id"));
  }

  /**
   * Everything runs in one transaction, so any failed check removes the sale, its lines and the
   * stock changes together. saleId is an array because the lambda cannot assign to a local
   * variable.
   */
  String sell(String method, String tendered) {
    String[] saleId = new String[] { "" };
    tx(() -> {
      String shift = shift();
      long total = total();
      check(!shift.isEmpty() && total > 0, "Open a shift and add an item first.");
      // Only Cash with tendered text is parsed. Other methods, or blank text, count as paid in
      // full. For example, a total of 1250 with tendered "20" gives paid = 2000.
      long paid = method.equals("Cash") && !tendered.isEmpty() ? amount(tendered) : total;
      check(paid >= total, "Cash given is below the total.");
      exec("INSERT INTO sale(attempt,shift_id,sold,method,total) VALUES(?,?,?,?,?)",
          UUID.randomUUID().toString(), shift, now(), method, total);
      // last_insert_rowid gives the id of the sale row inserted just above, on the same
      // connection.
      String sale = val("SELECT last_insert_rowid()");
      saleId[0] = sale;
      for (String[] item : rows(
          "SELECT product.id,name,kind,price,stock,qty,cost FROM draft JOIN product ON product.id=product_id")) {
        if (item[2].equals("Goods")) {
          // Stock is checked again here because it may have changed since the item was added to
          // the cart.
          check(Long.parseLong(item[4]) >= Long.parseLong(item[5]), "Insufficient stock for " + item[1]);
          exec("UPDATE product SET stock=stock-? WHERE id=?", item[5], item[0]);
        }
        // Name, price and cost are copied onto the line, so later product edits do not change past
        // sales.
        exec("INSERT INTO line(sale_id,product_id,name,qty,price,cost) VALUES(?,?,?,?,?,?)",
            sale, item[0], item[1], item[5], item[3], item[6]);
      }
      exec("INSERT INTO receipt_details VALUES(?,?,?,?)", sale, setting("shop_phone"),
          setting("shop_location"), method.equals("Cash") ? paid : null);
      exec("DELETE FROM draft");
    });
    return saleId[0];
  }
}
