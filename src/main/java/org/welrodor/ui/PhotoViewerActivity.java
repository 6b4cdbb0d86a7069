/*
 * Shows one image full screen from the url extra through ImageLoader. A placeholder stays in place
 * until the image arrives, or for good when the extra is missing or empty. A tap on the image
 * closes the screen.
 */
package org.welrodor.ui;

import android.os.Bundle;
import android.widget.ImageView;

import org.welrodor.R;
import org.welrodor.img.ImageLoader;
import org.welrodor.settings.ThemedActivity;
import org.welrodor.settings.Themes;

/** Просмотр фото по "url" на весь экран; касание закрывает. */
public class PhotoViewerActivity extends ThemedActivity {

    @Override protected void onCreate(Bundle b) {
        Themes.apply(this);
        super.onCreate(b);
        setContentView(R.layout.activity_photo_viewer);
        ImageView iv = findViewById(R.id.ivPhoto);
        ImageLoader.load(getIntent().getStringExtra("url"), iv, R.drawable.ic_image_placeholder);
        iv.setOnClickListener(v -> finish());
    }
}
