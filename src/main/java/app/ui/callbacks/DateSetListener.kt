/*
 * Turns the date chosen in a DatePickerDialog into a LocalDate, stores it in the shared ref that
 * the opening click handler reads, and shows it formatted in the given label.
 */
package app.ui.callbacks

import android.app.DatePickerDialog
import android.widget.DatePicker
import android.widget.TextView
import kotlin.jvm.internal.Ref
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class DateSetListener(
    private val selectedDate: Ref.ObjectRef<LocalDate>,
    private val dateText: TextView
) : DatePickerDialog.OnDateSetListener {

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // DatePicker months are zero-based
        val date = LocalDate.of(year, month + 1, dayOfMonth)
        selectedDate.element = date
        dateText.text = date.format(DateTimeFormatter.ofPattern("EEE, MMM dd, yyyy"))
    }
}
