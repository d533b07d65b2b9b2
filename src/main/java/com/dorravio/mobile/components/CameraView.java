/*
 * Compound view that inflates the camera layout, an image view plus a camera button, and hands
 * both out through getters. A file path is kept alongside for the caller; it is not loaded into
 * the image here.
 */
package com.dorravio.mobile.components;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorravio.mobile.R;

public class CameraView extends LinearLayout {

    private ImageView img;
    private Context context;
    private ImageButton camButton;
    private String path;

    public CameraView(Context context) {
        super(context);
        this.context=context;
        init();
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        init();
    }

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
        init();
    }

    public CameraView(Context context, String label) {
        super(context);
        this.context=context;
        init();
    }
    public void init() {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.camera, this, true);

        img = (ImageView) findViewById(R.id.imageView);
        camButton = (ImageButton) findViewById(R.id.cambtn);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    /**
     * Takes a color resource id, resolved with ContextCompat.getColor, and paints the camera
     * button's background rather than this layout.
     */
    @Override
    public void setBackgroundColor(int color) {
        camButton.setBackgroundColor(ContextCompat.getColor(context,color));
    }

    /**
     * Disables the camera button and shows the disabled camera icon; the image view keeps whatever
     * it was showing.
     */
    public void disableView() {
        camButton.setEnabled(false);
        camButton.setImageResource(R.mipmap.ic_camera_disable);
    }

    public ImageView getImg() {
        return img;
    }

    public ImageButton getCamButton() {
        return camButton;
    }


    public String getPath() {
        return path;
    }

    /**
     * Only stores the path. Setting it does not change what img displays.
     */
    public void setPath(String path) {
        this.path = path;
    }
}
