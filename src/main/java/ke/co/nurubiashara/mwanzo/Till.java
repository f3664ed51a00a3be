/*
 * The app's start: opens the shop (or the demo when the boolean extra "demo" is set) and shows a
 * summary of the sales over a range of days ending on a given date, with a range spinner and a
 * Print button that the page's client enables once the page has loaded.
 */
package ke.co.nurubiashara.mwanzo;

import android.app.Activity;
import android.os.Bundle;
import android.print.PrintManager;
import android.text.Html;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.webkit.WebView;

import java.time.LocalDate;

public class Till extends Activity {
  Store store;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    try {
      store = new Store(this, getIntent().getBooleanExtra("demo", false));
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
    summary(1, LocalDate.now());
  }

  /**
   * Rebuilds the screen for the days days ending on end. The spinner is set to the range shown
   * before its listener is registered, so the listener sees the same range and skips a rebuild.
   */
  void summary(int days, LocalDate end) {
    String name = store.name();
    Spinner range = new Spinner(this);
    range.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
        new String[] { "Today", "7 days", "30 days" }));
    range.setSelection(days == 1 ? 0 : days == 7 ? 1 : 2);
    range.setOnItemSelectedListener(new DaysSelectedListener(this, days));
    Button print = new Button(this);
    print.setText("Print");
    print.setEnabled(false);
    WebView page = new WebView(this);
    page.setWebViewClient(new PrintPageClient(this, print));
    print.setOnClickListener(view -> ((PrintManager) getSystemService(PRINT_SERVICE))
        .print(name, page.createPrintDocumentAdapter(name), null));
    // Sales are counted by the date part of sold. Profit is each line's price less its cost, times
    // its quantity.
    LocalDate start = end.minusDays(days - 1);
    String[] totals = store.rows(
        "SELECT count(*),coalesce(sum(total),0),"
            + "coalesce(sum((SELECT sum((price-cost)*qty) FROM line WHERE sale_id=sale.id)),0) "
            + "FROM sale WHERE substr(sold,1,10) BETWEEN ? AND ?",
        start.toString(), end.toString()).get(0);
    page.loadDataWithBaseURL(null, "<html><body><h1>" + Html.escapeHtml(name) + "</h1><p>"
        + start + " to " + end + "</p><p>Sales: " + totals[0] + "</p><p>Takings: KSh "
        + Store.money(Long.parseLong(totals[1])) + "</p><p>Profit: KSh "
        + Store.money(Long.parseLong(totals[2])) + "</p></body></html>", "text/html", "UTF-8", null);
    LinearLayout screen = new LinearLayout(this);
    screen.setOrientation(LinearLayout.VERTICAL);
    screen.addView(range);
    screen.addView(print);
    screen.addView(page);
    setContentView(screen);
  }
}
