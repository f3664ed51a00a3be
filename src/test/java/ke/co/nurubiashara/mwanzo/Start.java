/*
 * The start command's host: builds Till under Robolectric as the launcher would (with the demo
 * extra when -Ddemo=true), reports the page finished as the WebView would, and prints the screen.
 * Not named like a test, so only `mvn -q test -Dtest=Start` runs it.
 */
package ke.co.nurubiashara.mwanzo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
  static Till start(boolean demo) {
    return Robolectric.buildActivity(Till.class, new Intent().putExtra("demo", demo)).setup().get();
  }

  // The screen's views in the order Till adds them: the range spinner, Print and the page.
  static <T> T view(Till till, int index) {
    ViewGroup content = till.findViewById(android.R.id.content);
    return (T) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
  }

  static void finish(Till till) {
    WebView page = view(till, 2);
    shadowOf(page).getWebViewClient().onPageFinished(page, null);
  }

  static String page(Till till) {
    return shadowOf((WebView) view(till, 2)).getLastLoadDataWithBaseURL().data;
  }

  @Test
  public void run() {
    Till till = start(Boolean.getBoolean("demo"));
    finish(till);
    Spinner range = view(till, 0);
    Button print = view(till, 1);
    System.out.println("Range: " + range.getSelectedItem());
    System.out.println("Print: " + (print.isEnabled() ? "enabled" : "disabled"));
    System.out.println(page(till));
  }
}
