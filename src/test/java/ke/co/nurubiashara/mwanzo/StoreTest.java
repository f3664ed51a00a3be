/*
 * Jobs 5 to 10: Store's calls on the Store that Till opens, with the rules and error paths they
 * rest on.
 */
package ke.co.nurubiashara.mwanzo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
  Store store;

  @Before
  public void open() {
    store = Start.start(false).store;
    store.exec("INSERT INTO product(id,name,kind,price,stock,cost) VALUES"
        + "(1,'Sugar','Goods',1250,3,1000),(2,'Airtime','Service',500,0,0),(3,'Bread','Goods',600,5,450)");
  }

  /**
   * Asserts that the call throws IllegalArgumentException with exactly this message. Any other
   * exception type fails assertThrows, and any other text fails assertEquals.
   */
  static void refused(String message, Runnable call) {
    assertEquals(message, assertThrows(IllegalArgumentException.class, call::run).getMessage());
  }

  /**
   * The table name is joined straight into the SQL, so callers pass fixed names. The count comes
   * back as a string, the way val returns it.
   */
  String count(String table) {
    return store.val("SELECT count(*) FROM " + table);
  }

  @Test
  public void barcodesAreAssignedReplacedClearedAndLookedUp() {
    // The stored code comes back trimmed. Lookup by "ABC123" still finds "abc123", so matching
    // ignores case. The row is id, name, kind, price, stock and cost, as strings.
    store.saveBarcode("1", " abc123 ");
    assertEquals("abc123", store.barcodeFor("1"));
    assertArrayEquals(new String[] { "1", "Sugar", "Goods", "1250", "3", "1000" }, store.findByBarcode("ABC123"));
    // The clash is found even though the case differs from product 1's "abc123".
    refused("That barcode is already assigned to another item.", () -> store.saveBarcode("3", "ABC123"));
    refused("Barcode is too long.", () -> store.saveBarcode("3", "9".repeat(65)));
    // Giving product 1 a new code replaces the old one, so "abc123" no longer finds anything.
    store.saveBarcode("1", "555");
    assertNull(store.findByBarcode("abc123"));
    // A blank code clears the assignment. An empty lookup then gives null instead of matching a
    // product that has no code.
    store.saveBarcode("1", " ");
    assertEquals("", store.barcodeFor("1"));
    assertNull(store.findByBarcode(""));
  }

  @Test
  public void searchMatchesNameOrCodeInAnyCaseOrderedByName() {
    store.saveBarcode("2", "XY-77");
    // "UG" finds Sugar by name in any case, and "xy-7" finds Airtime through part of its barcode
    // XY-77.
    assertEquals("Sugar", store.searchProducts("UG").get(0)[1]);
    assertEquals("Airtime", store.searchProducts("xy-7").get(0)[1]);
    assertEquals(3, store.searchProducts("").size());
    // "r" matches Airtime, Bread and Sugar, and sorting by name puts Bread at index 1.
    assertEquals("Bread", store.searchProducts("r").get(1)[1]);
  }

  @Test
  public void pinsAreCheckedAgainstTheirOwnRecord() {
    // Three digits are below the 4–8 range.
    refused("Choose a PIN with 4–8 digits.", () -> Store.protect("123"));
    // With no shop row yet, login fails.
    assertFalse(store.login(true, "1234"));
    // The shop row holds the name and then two protected PINs. login(true, …) checks the first and
    // login(false, …) the second, and neither PIN opens the other's record.
    store.exec("INSERT INTO shop VALUES(?,?,?)", "Duka", Store.protect("1234"), Store.protect("98765"));
    assertTrue(store.login(true, "1234"));
    assertTrue(store.login(false, "98765"));
    assertFalse(store.login(false, "1234"));
    assertFalse(store.login(true, "1235"));
  }

  @Test
  public void cartNeedsAShiftAndCapsGoodsAtStock() {
    // With no shift row, adding to the cart is refused.
    refused("Open a shift first.", () -> store.cart("1", 1));
    store.exec("INSERT INTO shift(opened) VALUES(?)", Store.now());
    // Sugar has stock 3, so 4 is refused.
    refused("Quantity exceeds stock on hand.", () -> store.cart("1", 4));
    store.cart("1", 3);
    // Airtime is a service with stock 0, yet 9 is accepted, so only goods are capped. The total is
    // 3750 + 4500 = 8250 cents.
    store.cart("2", 9);
    assertEquals(3 * 1250 + 9 * 500, store.total());
    // Adding -3 cancels Sugar's 3 and drops its draft row, leaving only product 2.
    store.cart("1", -3);
    assertEquals("2", store.val("SELECT product_id FROM draft"));
  }

  @Test
  public void sellRecordsTheSaleAndEmptiesTheCart() {
    store.set("shop_phone", "0700 111 222");
    store.set("shop_location", "Kisumu");
    store.exec("INSERT INTO shift(opened) VALUES(?)", Store.now());
    store.cart("1", 2);
    store.cart("2", 1);
    // Tendered "30" is 3000 cents, and the total is 2×1250 + 500 = 3000. Sugar's stock goes from 3
    // to 1, while Airtime stays at 0.
    String sale = store.sell("Cash", "30");
    assertEquals("3000", store.val("SELECT total FROM sale WHERE id=?", sale));
    assertEquals("1", store.val("SELECT stock FROM product WHERE id=1"));
    assertEquals("0", store.val("SELECT stock FROM product WHERE id=2"));
    assertArrayEquals(new String[] { "Sugar", "2", "1250", "1000" },
        store.rows("SELECT name,qty,price,cost FROM line WHERE sale_id=? ORDER BY product_id", sale).get(0));
    // The receipt copies the shop settings set above, with tendered in cents.
    assertArrayEquals(new String[] { "0700 111 222", "Kisumu", "3000" },
        store.rows("SELECT phone,location,tendered FROM receipt_details WHERE sale_id=?", sale).get(0));
    assertEquals("0", count("draft"));
    // After a sale the cart is empty, so selling again is refused even with a shift open.
    refused("Open a shift and add an item first.", () -> store.sell("Cash", ""));

    store.cart("3", 1);
    String card = store.sell("Card", "1");
    // A card sale stores no tendered amount, even though "1" was given.
    assertEquals("", store.val("SELECT tendered FROM receipt_details WHERE sale_id=?", card));
  }

  @Test
  public void aFailedSaleWritesNothing() {
    store.exec("INSERT INTO shift(opened) VALUES(?)", Store.now());
    store.cart("1", 2);
    // 24.99 is below the 25.00 owed for two Sugar.
    refused("Cash given is below the total.", () -> store.sell("Cash", "24.99"));
    // Cutting stock after carting makes sell fail its own stock check. Neither failure leaves sale
    // or line rows, and the draft keeps its quantity.
    store.exec("UPDATE product SET stock=1 WHERE id=1");
    refused("Insufficient stock for Sugar", () -> store.sell("Cash", ""));
    assertEquals("0", count("sale"));
    assertEquals("0", count("line"));
    assertEquals("2", store.val("SELECT qty FROM draft"));
  }

  @Test
  public void amountsParseAndFormatAsCents() {
    // "12.5" becomes 1250 cents, and three decimal places are refused. money groups thousands with
    // commas.
    assertEquals(1250, Store.amount("12.5"));
    refused("Enter a valid KSh amount.", () -> Store.amount("1.234"));
    assertEquals("1,234.56", Store.money(123456));
  }

  @Test
  public void writeAccessRunsBeforeWritesButNotTheShopRow() {
    // The counter is held in an array so the lambda can change it.
    int[] runs = { 0 };
    store.writeAccess = () -> runs[0]++;
    // Inserting the shop row does not run the hook, but set does.
    store.exec("INSERT INTO shop VALUES(?,?,?)", "Duka", "", "");
    assertEquals(0, runs[0]);
    store.set("shop_phone", "1");
    assertEquals(1, runs[0]);
    // A throwing hook stops the write, so the setting keeps "1". This shows the hook runs before
    // the write.
    store.writeAccess = () -> { throw new SecurityException("locked"); };
    assertThrows(SecurityException.class, () -> store.set("shop_phone", "2"));
    assertEquals("1", store.setting("shop_phone"));
  }
}
