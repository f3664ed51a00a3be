/*
 * Maps a spinner position to a range of 1, 7 or 30 days and asks the Till to rebuild its summary
 * ending today.
 */
package ke.co.nurubiashara.mwanzo;

import android.view.View;
import android.widget.AdapterView;

import java.time.LocalDate;

class DaysSelectedListener implements AdapterView.OnItemSelectedListener {
  final int days;
  final Till till;

  DaysSelectedListener(Till till, int days) {
    this.days = days;
    this.till = till;
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    int[] options = { 1, 7, 30 };
    int next = options[position];
    // Comparing with the range fixed at construction skips a rebuild when the same range is chosen
    // again.
    if (days != next) till.summary(next, LocalDate.now());
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) { }
}
