/*
 * Compound view that inflates the barcode layout, a read-only text field beside a scan button, and
 * hands both out through getters so callers attach the scan action and fill in the scanned result.
 */
package com.dorravio.mobile.components;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.dorravio.mobile.R;

public class BarCodeView extends LinearLayout {

    private EditText myEditText;
    private Context context;
    private ImageButton barButton;

    public BarCodeView(Context context) {
        super(context);
        this.context=context;
        init();
    }

    public BarCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        init();
    }

    public BarCodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
        init();
    }

    public BarCodeView(Context context, String label) {
        super(context);
        this.context=context;
        init();
    }

    public void init(){
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.barcode, this, true);

        myEditText = (EditText) findViewById(R.id.barcoderead);
        barButton = (ImageButton) findViewById(R.id.scan);

        // The field accepts neither clicks nor focus, so the soft keyboard never opens and text
        // only arrives through code via getMyEditText.
        myEditText.setClickable(false);
        myEditText.setFocusable(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    /**
     * Expects a color resource id, resolved through ContextCompat.getColor, and colors only the
     * text field rather than this layout.
     */
    @Override
    public void setBackgroundColor(int color) {
        myEditText.setBackgroundColor(ContextCompat.getColor(context,color));
    }

    /**
     * Greys out the control: it disables the scan button, swaps in the disabled barcode icon and
     * gives the field the deselected background.
     */
    public void disableView() {
        barButton.setEnabled(false);
        barButton.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_barcode_disabled));
        myEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.editdeselector));
    }

    public EditText getMyEditText() {
        return myEditText;
    }

    public ImageButton getBarButton() {
        return barButton;
    }
}
