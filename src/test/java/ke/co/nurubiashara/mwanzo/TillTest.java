/*
 * Jobs 1 to 4: Till started as the launcher starts it, the demo, the summary range and Print.
 */
package ke.co.nurubiashara.mwanzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Each test starts Till the way the launcher does and reads views by their index through
 * Start.view.
 */
@RunWith(RobolectricTestRunner.class)
public class TillTest {
  @Test
  public void startOpensANewShopAndShowsToday() throws Exception {
    // A new shop opens shop.nuru at schema version 4, with the barcode table and cost columns. It
    // shows Today with Print disabled until the page reports finished.
    Till till = Start.start(false);
    Store store = till.store;
    assertEquals("shop.nuru", store.file.getName());
    assertEquals(4, store.db.getVersion());
    assertEquals("1314214485", store.val("PRAGMA application_id"));
    assertEquals("barcode", store.val("SELECT name FROM sqlite_master WHERE name='barcode'"));
    assertTrue(store.hasColumn("product", "cost") && store.hasColumn("line", "cost"));
    assertEquals("Today", ((Spinner) Start.view(till, 0)).getSelectedItem());
    assertFalse(((Button) Start.view(till, 1)).isEnabled());
    assertTrue(Start.page(till).contains("Sales: 0"));

    // A later open keeps the data, skips the script and runs the upgrades again.
    store.set("kept", "yes");
    // Dropping barcode makes the upgrade step visible, since the reopened Store has to create the
    // table again.
    store.db.execSQL("DROP TABLE barcode");
    Store again = new Store(till, false);
    assertEquals("yes", again.setting("kept"));
    assertEquals("barcode", again.val("SELECT name FROM sqlite_master WHERE name='barcode'"));
  }

  @Test
  public void demoOpensBarakaOnce() {
    // The demo opens baraka.nuru and shows Baraka as the heading. A second demo start still sees
    // "kept", so the demo data is not rebuilt.
    Till till = Start.start(true);
    assertEquals("baraka.nuru", till.store.file.getName());
    assertTrue(Start.page(till).contains("<h1>Baraka</h1>"));
    till.store.set("kept", "yes");
    assertEquals("yes", Start.start(true).store.setting("kept"));
  }

  @Test
  public void rangeTotalsTheDaysEndingToday() {
    Till till = Start.start(false);
    Store store = till.store;
    // Two Tea sales are made: one today for 1000 cents with 400 profit, and one for 2000 with 800
    // profit. The second is then moved ten days back.
    store.exec("INSERT INTO shift(opened) VALUES(?)", Store.now());
    store.exec("INSERT INTO product(id,name,kind,price,stock,cost) VALUES(1,'Tea','Service',1000,0,600)");
    store.cart("1", 1);
    store.sell("M-Pesa", "");
    store.cart("1", 2);
    String old = store.sell("M-Pesa", "");
    store.exec("UPDATE sale SET sold=? WHERE id=?", LocalDate.now().minusDays(10) + "T09:00+03:00", old);

    Spinner range = Start.view(till, 0);
    // Idling the looper delivers the selection, which rebuilds the screen, so the views are
    // fetched again. Seven days reach back six days and include only today's sale.
    range.setSelection(1);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("7 days", ((Spinner) Start.view(till, 0)).getSelectedItem());
    assertTrue(Start.page(till).contains(LocalDate.now().minusDays(6) + " to " + LocalDate.now()));
    assertTrue(Start.page(till).contains("Sales: 1</p><p>Takings: KSh 10.00</p><p>Profit: KSh 4.00"));

    range = Start.view(till, 0);
    // Thirty days include day -10, which gives 2 sales, 30.00 and 12.00.
    range.setSelection(2);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(Start.page(till).contains("Sales: 2</p><p>Takings: KSh 30.00</p><p>Profit: KSh 12.00"));

    View page = Start.view(till, 2);
    range = Start.view(till, 0);
    // Reporting the range already shown leaves the same page in place, so no rebuild happened.
    range.getOnItemSelectedListener().onItemSelected(range, null, 2, 2);
    assertSame(page, Start.view(till, 2));
  }

  @Test
  public void pageFinishedEnablesPrint() {
    Till till = Start.start(false);
    // This stands in for the WebView finishing its load, which enables Print.
    Start.finish(till);
    Button print = Start.view(till, 1);
    assertTrue(print.isEnabled());
    print.performClick();
    // The host has no print service, so PrintManager.print, once reached, logs this and prints nothing.
    assertEquals("Feature android.software.print not available",
        ShadowLog.getLogsForTag("PrintManager").get(0).msg);
  }
}
