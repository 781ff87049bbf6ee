// Stand-in for PhotoPicker's builder: starts PhotoPickerActivity for result with request code 233.
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;

public class PhotoPicker {
    private int photoCount = 9;

    public static PhotoPicker builder() {
        return new PhotoPicker();
    }

    public PhotoPicker setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
        return this;
    }

    public PhotoPicker setPreviewEnabled(boolean previewEnabled) {
        return this;
    }

    /**
     * Ignored in this stub, while the library passes the flag on so its picker shows a camera
     * tile.
     */
    public PhotoPicker setShowCamera(boolean showCamera) {
        return this;
    }

    public PhotoPicker setCrop(boolean crop) {
        return this;
    }

    public PhotoPicker setCropXY(int x, int y) {
        return this;
    }

    public PhotoPicker setCropColors(int titleColor, int statusColor) {
        return this;
    }

    public void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, PhotoPickerActivity.class)
                .putExtra(PhotoPickerActivity.EXTRA_MAX_COUNT, photoCount), 233);
    }
}
