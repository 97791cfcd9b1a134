package unnamed;

import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.valmevex.MainActivity;

/**
 * When a decimal loses focus, its value is put within left..right (hundredths; what is no number
 * takes middle), written back and shown on its slider.
 */
public class DecimalFocusListener implements View.OnFocusChangeListener {
    public final MainActivity activity;
    public final EditText decimal;
    public final int middle;
    public final int right;
    public final int left;
    public final SeekBar slider;

    public DecimalFocusListener(MainActivity activity, EditText decimal, int middle, int right,
            int left, SeekBar slider) {
        this.activity = activity;
        this.decimal = decimal;
        this.middle = middle;
        this.right = right;
        this.left = left;
        this.slider = slider;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            return;
        }
        int value;
        try {
            value = Math.round(Float.parseFloat(decimal.getText().toString()) * 100);
        } catch (NumberFormatException e) {
            value = middle;
        }
        value = Math.max(left, Math.min(right, value));
        decimal.setText(MainActivity.formatDecimal(value / 100f));
        slider.setProgress(value - left);
    }
}
