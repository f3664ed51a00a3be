/*
 * Enables the given print button whenever the WebView reports that a page has finished loading, so
 * printing becomes available once content is rendered.
 */
package ke.co.nurubiashara.mwanzo;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

class PrintPageClient extends WebViewClient {
  final Button print;
  final Till till;

  PrintPageClient(Till till, Button print) {
    this.print = print;
    this.till = till;
  }

  @Override
  public void onPageFinished(WebView view, String address) {
    print.setEnabled(true);
  }
}
