/*
 * Starts image selection for landscapes from an activity, through one of two routes. One is the
 * in-app LandscapeGallery, which receives the current selection and a file provider authority; the
 * other is a system chooser over the device image picker. Both start the activity for a result
 * with requestCode, so the calling activity receives the outcome.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import rs.lib.locale.RsLocale;
import yo.lib.skyeraser.core.PhotoLandscapeHelper;
import yo.lib.system.gallery.LandscapeGallery;

public class LandscapePicker {
    /**
     * The result code used for every launch. Set it before launching so the activity can tell
     * these results apart from others.
     */
    public int requestCode = 0;
    private Activity activity;
    private PickListener listener;
    private String selectedLandscape;

    public interface PickListener {

    }

    public LandscapePicker(Activity context) {
        this.activity = context;
    }

    public boolean isSupported() {
        return new PhotoLandscapeHelper(activity).hasLocalLandscapes();
    }

    @SuppressWarnings("unused")
    public void launchLandscapeGallery() {
        Intent intent = new Intent(activity, LandscapeGallery.class);
        intent.putExtra("extra_selected_landscape", selectedLandscape);
        intent.putExtra("extra_file_provider_authority",
                "yo.app.fileprovider");
        activity.startActivityForResult(intent, requestCode);
    }

    @SuppressWarnings("unused")
    public void pickPhoto() {
        Intent fontIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        List<Intent> intentList = new ArrayList<>();

        Intent chooserIntent = Intent.createChooser(fontIntent, RsLocale.translate("Photo source"));
        // The extra intent list is empty, so the chooser offers only the apps that handle the pick
        // intent.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));

        activity.startActivityForResult(chooserIntent, requestCode);
    }

    public void setListener(PickListener listener) {
        this.listener = listener;
    }

    public void clear() {

    }

    public void setSelectedLandscape(String path) {
        selectedLandscape = path;
    }
}
