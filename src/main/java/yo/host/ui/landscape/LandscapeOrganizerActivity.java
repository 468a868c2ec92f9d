/*
 * Shows a landscape picker: a grid of built-in landscapes with an optional default entry for the
 * resolved location, a strip of photo-landscape cards, and buttons for the landscape gallery, the
 * device photo gallery and the camera. Picking a grid item or a card finishes at once with the
 * chosen id, while gallery, camera and edit actions start other activities whose results come back
 * through onActivityResult, keyed by request code. Photos from the camera or the device gallery go
 * through SkyEraserActivity before a landscape is returned. Storage-reading actions pass through
 * PermissionRequest, which parks itself in pendingPermission until the permission callback
 * arrives, and each finish this code triggers goes through finishWithResult, which packs the
 * selection and the modified, unlocked and discovery flags into the result intent.
 */
package yo.host.ui.landscape;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import rs.lib.AndroidHost;
import rs.lib.AppUtils;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.util.ObjectUtils;

import yo.app.R;
import yo.host.Host;
import yo.host.model.provider.EditionHelper;
import yo.host.model.provider.PhotoLandscapeParams;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.PhotoLandscapeHelper;
import yo.lib.skyeraser.util.StreamFileWriter;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

public class LandscapeOrganizerActivity extends AppCompatActivity implements View.OnClickListener {
    private GridView gridView;
    private LandscapeGridAdapter landscapeAdapter;
    private ArrayList<LandscapeItem> items;
    /**
     * Uri the camera writes to; kept in instance state so the camera result can still find the
     * photo after the activity is recreated.
     */
    private Uri lastPictureUri;
    private boolean editEnabled;
    private boolean deviceGalleryEnabled = false;
    /**
     * Set when the landscape gallery reports the current landscape updated or SkyEraser saves a
     * change; returned as extra_landscape_modified.
     */
    private boolean landscapeModified;
    private LandscapePicker landscapePicker;
    /**
     * Bundle key under which lastResultIntent survives recreation.
     */
    private String lastResultKey = "extra_last_result";
    /**
     * Last OK result from the landscape or photo picker; cleared when the landscape picker returns
     * and when the photo picker is cancelled.
     */
    private Intent lastResultIntent;
    private View layoutView;
    /**
     * Location id from the launching intent; together with the default flag it builds the Default
     * entry, and it is also passed to the card controller.
     */
    private String resolvedLocationId;
    private View deviceGalleryView;
    /**
     * The permission request waiting for the system callback; onRequestPermissionsResult forwards
     * only when its request code matches, and it is cleared once the result arrives.
     */
    private PermissionRequest pendingPermission;
    /**
     * Non-null while the discovery hint is showing; this blocks a second hint and makes Back
     * dismiss the hint instead of leaving.
     */
    private PopupWindow hintPopup;
    private yo.lib.skyeraser.ui.highlight.ViewHighlight galleryHighlight;
    private yo.lib.skyeraser.ui.highlight.ViewHighlight cameraHighlight;
    /**
     * One-shot flag from the intent: the photo picker opens after the first layout following
     * resume, and the flag is then cleared.
     */
    private boolean openGalleryOnResume;
    private LocationInfo location;
    /**
     * Copied from the card controller's fullVersionRequired flag when a card is picked and
     * returned as extra_landscape_unlocked.
     */
    private boolean landscapeUnlocked;
    /**
     * In discovery mode each step logs an analytics event and the hint popup is shown; the flag is
     * cleared once a camera or gallery photo has been handed on, and it is kept in instance state.
     */
    private boolean galleryCameraDiscovery;
    private boolean cameraEnabled = true;
    private PhotoLandscapeCardController thumbnailController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All options come from the launching intent; the defaults show the gallery and camera
        // buttons unless turned off, while edit, new-card scrolling, discovery and the default
        // entry stay off unless requested.
        ArrayList<String> extraLandscapes = getIntent().getStringArrayListExtra("ids");
        String currentLandscapeId = getIntent().getStringExtra("selectedLandscapeId");
        resolvedLocationId = getIntent().getStringExtra("resolvedLocationId");

        boolean addDefault = getIntent().getBooleanExtra("extra_show_default_landscape", false);
        deviceGalleryEnabled = getIntent().getBooleanExtra("openEnabled", true);
        editEnabled = getIntent().getBooleanExtra("extra_edit_enabled", false);
        boolean showNew = getIntent().getBooleanExtra("extra_show_new", false);
        galleryCameraDiscovery = getIntent().getBooleanExtra("extra_gallery_and_camera_buttons_discovery", false);
        if (galleryCameraDiscovery) {
            AndroidHost.getInstance().firebaseAnalytics.logEvent("lo_discovery_create", new Bundle());
        }
        cameraEnabled = getIntent().getBooleanExtra("extra_open_camera_enabled", true);

        setContentView(R.layout.landscape_organizer_layout);
        // USER_PORTRAIT, which allows reverse portrait subject to the user's rotation setting,
        // exists only from API 18, so older phones lock to plain portrait; tablets keep any
        // orientation.
        if (AppUtils.isPhone) {
            if (Build.VERSION.SDK_INT < 18) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            }
        }

        findViewById(R.id.buttons_section).setVisibility(AppUtils.hideButtons ? View.GONE : View.VISIBLE);
        layoutView = findViewById(R.id.landscape_organizer_layout);

        openGalleryOnResume = getIntent().getBooleanExtra("extra_open_gallery", false);

        if (AppUtils.isPhone) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        setTitle(RsLocale.translate("Landscapes"));
        landscapePicker = new LandscapePicker(this);
        Button editView = (Button)findViewById(R.id.edit);
        editView.setVisibility(this.editEnabled ? View.VISIBLE : View.GONE);
        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor();
            }
        });
        editView.setText(RsLocale.translate("Edit Landscape"));

        ArrayList<LandscapeItem> items = new ArrayList();
        deviceGalleryView = findViewById(R.id.device_gallery);
        deviceGalleryView.setOnClickListener(this);
        deviceGalleryView.setVisibility(deviceGalleryEnabled ? View.VISIBLE : View.GONE);
        View cameraView = findViewById(R.id.camera);
        cameraView.setOnClickListener(this);
        cameraView.setVisibility(cameraEnabled ? View.VISIBLE : View.GONE);
        findViewById(R.id.landscape_gallery).setOnClickListener(this);

        // The default entry needs both a resolved location and the flag. Its id is the location's
        // own landscape, or the com.yowindow.village landscape when the location has none; the
        // title appends the translated manifest name in parentheses when a manifest is available,
        // else it is just the translated Default.
        if (resolvedLocationId != null && addDefault) {
            location = LocationInfoCollection.geti().get(resolvedLocationId);
            String defaultLandscapeId = location.getLandscapeId();
            if (defaultLandscapeId == null) {
                defaultLandscapeId = LandscapeInfoCollection.geti().get("com.yowindow.village").getId();
            }
            ObjectUtils.assertNotNull(defaultLandscapeId, "landscapeId can NOT be null");
            LandscapeInfo info = LandscapeInfoCollection.geti().get(defaultLandscapeId);
            String name;
            if (info == null || info.getManifest() == null) {
                name = RsLocale.translate("Default");
            }
            else {
                name = RsLocale.translate("Default") + " (" + RsLocale.translate(info.getManifest().getName()) + ")";
            }
            // Marked as the default item, so a tap returns a null id and findItemIndex matches it
            // for a null current id.
            items.add(new LandscapeItem(name, defaultLandscapeId, true));
        }

        // Only ids that are file URIs are handed to the picker as its current selection.
        if (currentLandscapeId != null && currentLandscapeId.startsWith("file://")) {
            landscapePicker.setSelectedLandscape(currentLandscapeId);
        }

        // Each extra id is looked up in the collection and titled with its translated manifest
        // name, with a translated Demo suffix when the license manager marks it as a demo
        // landscape.
        if (extraLandscapes != null) {
            for (String landscapeId : extraLandscapes) {
                LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
                String itemName = RsLocale.translate(info.getManifest().getName());
                if (Host.getInstance().getModel().getLicenseManager().isDemoLandscape(landscapeId)) {
                    itemName += " (" + RsLocale.translate("Demo") + ")";
                }
                items.add(new LandscapeItem(itemName, info.getId()));
            }
        }

        this.items = items;
        this.gridView = (GridView) this.findViewById(R.id.grid);
        // With no items the grid shows the emptyResults view instead.
        this.gridView.setEmptyView(this.findViewById(R.id.emptyResults));
        this.landscapeAdapter = new LandscapeGridAdapter(this, this.items);

        // When the grid adapter finishes loading thumbnails, the card controller reloads too,
        // provided it still exists; onDestroy sets it to null.
        landscapeAdapter.thumbnailsLoaded.addListener(new EventListener() {
            @Override
            public void onEvent(Event event) {
                boolean loaded = LandscapeOrganizerActivity.this.thumbnailController != null;
                if (loaded) {
                    LandscapeOrganizerActivity.this.thumbnailController.reload();
                }
            }
        });
        // Posted so it runs after the first layout, when the grid has a real width; each item is
        // half that width, e.g. a 720 px grid gives 360 px items. The adapter is attached only
        // here, so items are never laid out with a zero width.
        this.gridView.post(new Runnable() {
            public void run() {
                int hitBoxSize = LandscapeOrganizerActivity.this.gridView.getWidth() / 2;
                LandscapeOrganizerActivity.this.landscapeAdapter.setItemWidth(hitBoxSize);
                LandscapeOrganizerActivity.this.gridView.setAdapter(LandscapeOrganizerActivity.this.landscapeAdapter);

                LandscapeOrganizerActivity.this.gridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        LandscapeItem item = (LandscapeItem) LandscapeOrganizerActivity.this.landscapeAdapter.getItem(position);
                        String landscapeId = item.landscapeId;
                        // The default item returns a null id rather than the id it currently
                        // resolves to.
                        if (item.defaultItem) {
                            landscapeId = null;
                        }
                        // Pressed and activated state are cleared before the activity finishes
                        // with RESULT_OK.
                        view.setActivated(false);
                        view.setPressed(false);
                        finishWithSelection(landscapeId, null);
                    }
                });
                LandscapeOrganizerActivity.this.gridView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                // -1 when the current id is not in the list.
                int selectedPosition = LandscapeOrganizerActivity.this.findItemIndex(currentLandscapeId);
                LandscapeOrganizerActivity.this.landscapeAdapter.setSelectedPosition(selectedPosition);
            }
        });

        // The card strip shares the current selection, and both of its callbacks end the activity:
        // a card pick finishes with RESULT_OK, the full-version request with result code 11,
        // distinct from OK and CANCELED.
        thumbnailController = new PhotoLandscapeCardController();
        thumbnailController.setLandscapeSelectListener(new PhotoLandscapeCardController.LandscapeSelectListener() {

            @Override
            public void onSelected(String landscapeId, String landscapeName, boolean fullVersionRequired) {
                landscapeUnlocked = fullVersionRequired;
                finishWithSelection(landscapeId, landscapeName);
            }
        });
        thumbnailController.setFullVersionListener(new PhotoLandscapeCardController.FullVersionListener() {

            @Override
            public void onFullVersion() {
                finishWithResult(null, null, 11);
            }
        });
        // The same 126 dp value is used for width and height, so cards are square.
        int size = LayoutUtils.convertDipToPixels(this, 126);
        thumbnailController.setItemSize(size, size);
        thumbnailController.setSelectedUrl(currentLandscapeId);
        if (!TextUtils.isEmpty(resolvedLocationId)) {
            thumbnailController.setLocationId(resolvedLocationId);
        }
        thumbnailController.bind(this);
        // Scrolls to the newest card when the caller asked for it, otherwise to the selected one.
        if (showNew) {
            thumbnailController.scrollToNew();
        }
        else {
            thumbnailController.scrollToSelected();
        }
    }

    /**
     * Linear scan returning the first match: the default item matches a null id, and every item
     * matches its own id case-insensitively, e.g. "COM.A" finds "com.a". A null id with no default
     * item never matches, since equalsIgnoreCase(null) is false, so the result is -1.
     */
    private int findItemIndex(String landscapeId) {
        for (int i = 0; i < items.size(); i++) {
            LandscapeItem item = items.get(i);
            if (item.defaultItem && landscapeId == null) {
                return i;
            }
            if (item.landscapeId.equalsIgnoreCase(landscapeId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Below API 11 it returns null, which leaves view creation to the layout inflater; from API 11
     * on it defers to the superclass.
     */
    @Override
    @SuppressLint("NewApi")
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (Build.VERSION.SDK_INT >= 11) {
            return super.onCreateView(parent, name, context, attrs);
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        // The listener is detached before the picker is cleared, so it keeps no callback into this
        // destroyed activity; the card controller is released the same way. Both fields end up
        // null, which the thumbnail listener and the onPause and onResume checks rely on.
        if (landscapePicker != null) {
            landscapePicker.setListener(null);
            landscapePicker.clear();
            landscapePicker = null;
        }
        if (thumbnailController != null) {
            thumbnailController.onDestroy();
            thumbnailController = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // The up arrow, enabled only on phones, behaves exactly like Back.
        if(id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        // Back is consumed in order: first it closes an open hint popup, then the card controller
        // may handle it, and only then the activity finishes with RESULT_CANCELED and the usual
        // flags.
        if (hintPopup != null) {
            hintPopup.dismiss();
            hintPopup = null;
            return;
        }
        if (thumbnailController != null && thumbnailController.handleBack()) {
            return;
        }
        finishWithResult(null, null, Activity.RESULT_CANCELED);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        // Both gallery buttons go through a permission check first; the camera starts directly.
        switch (v.getId()) {
            case R.id.landscape_gallery:
                requestLandscapeBrowse();
                break;
            case R.id.device_gallery:
                requestPhotoBrowse();
                break;
            case R.id.camera:
                takePhoto();
                break;
        }
    }

    private void browseForPhoto() {
        // Request code 3 is set on the picker before launch; onActivityResult routes code 3 to
        // handlePhotoPickResult.
        landscapePicker.requestCode = 3;
        landscapePicker.pickPhoto();
    }

    private void takePhoto() {
        if (galleryCameraDiscovery) {
            AndroidHost.getInstance().firebaseAnalytics.logEvent("lo_discovery_open_camera", new Bundle());
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            if (Build.VERSION.SDK_INT >= 24) {
                File photoFile = createCameraFile();
                if (photoFile == null) {
                    Toast.makeText(this, RsLocale.translate("Error"), Toast.LENGTH_SHORT).show();
                    return;
                }
                lastPictureUri = FileProvider.getUriForFile(this, "yo.app.fileprovider", photoFile);
            }
            else {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File file = new File(dir, buildCameraFileName() + ".jpg");
                this.lastPictureUri = Uri.fromFile(file);
            }
            // With no URI an error toast is shown and nothing is launched. The URI is stored
            // before the launch because the camera writes to it and returns only a status under
            // request code 2.
            if (this.lastPictureUri == null) {
                Toast.makeText(this, RsLocale.translate("Error"), Toast.LENGTH_SHORT).show();
                return;
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, this.lastPictureUri);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Timestamp to the second in the default locale and time zone, after the camera_landscape_
     * prefix; two shots within one second get the same name.
     */
    private String buildCameraFileName() {
        return "camera_landscape_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }

    private File createCameraFile() {
        return StreamFileWriter.createFile(this, buildCameraFileName(), ".jpg");
    }

    private void openEditor() {
        // The landscape to edit comes from extra_current_landscape; with none, the button does
        // nothing. The result returns under code 15 and is handled like a new-photo SkyEraser
        // result.
        String editedLandscapeId = getIntent().getExtras().getString("extra_current_landscape", null);
        if (TextUtils.isEmpty(editedLandscapeId)) {
            return;
        }
        startActivityForResult(SkyEraserActivity.createEditIntent(this, editedLandscapeId), 15);
    }

    private void finishWithSelection(String landscapeId, String landscapeName) {
        finishWithResult(landscapeId, landscapeName, Activity.RESULT_OK);
    }

    /**
     * Every finish passes through here, so the caller always receives the same set of extras; a
     * null id or name is sent as a null extra. The result code is RESULT_OK for a selection,
     * RESULT_CANCELED for Back, or 11 for the full-version request.
     */
    private void finishWithResult(String landscapeId, String landscapeName, int result)
    {
        Intent data = new Intent();
        data.setClass(this, LandscapeOrganizerActivity.class);
        data.putExtra("selectedLandscapeId", landscapeId);
        data.putExtra("extra_landscape_name", landscapeName);
        data.putExtra("extra_landscape_modified", landscapeModified);
        data.putExtra("extra_landscape_unlocked", landscapeUnlocked);
        data.putExtra("extra_gallery_and_camera_buttons_discovery", galleryCameraDiscovery);
        setResult(result, data);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty permissions array, which the system can deliver when the request is
        // interrupted, is ignored.
        if (permissions == null || permissions.length == 0) {
            return;
        }
        Log2.log("LandscapeOrganizerActivity", "onRequestPermissionsResult(), permissions[0]=" + permissions[0] + ", grantResults[0]=" + grantResults[0]);
        // Results for another request code, or with no pending request, are dropped.
        if (pendingPermission != null && pendingPermission.requestCode == requestCode)
        {
            pendingPermission.onPermissionResult(permissions, grantResults);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera URI and the last picker result are saved because another app is in front
        // while they are pending, and the process may be recreated before its result returns.
        if (lastResultIntent != null) {
            outState.putParcelable(lastResultKey, lastResultIntent);
        }
        if (lastPictureUri != null) {
            outState.putParcelable("extra_last_picture_uri", lastPictureUri);
        }
        outState.putBoolean("extra_gallery_and_camera_buttons_discovery", galleryCameraDiscovery);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey(lastResultKey)) {
            lastResultIntent = savedInstanceState.getParcelable(lastResultKey);
        }
        if (savedInstanceState.containsKey("extra_last_picture_uri")) {
            lastPictureUri = savedInstanceState.getParcelable("extra_last_picture_uri");
        }
        // Runs after onCreate, so the saved discovery flag overrides the intent value; a flag
        // cleared after a photo stays cleared after recreation.
        galleryCameraDiscovery = savedInstanceState.getBoolean("extra_gallery_and_camera_buttons_discovery", false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log2.log("LandscapeOrganizerActivity", "onActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode);
        // Request codes map to handlers: 1 landscape gallery, 2 camera, 3 device photo picker, and
        // 8 (new photo) or 15 (edit) for SkyEraser; other codes are ignored.
        switch (requestCode) {
            case 1:
                handlePickResult(resultCode, data);
                break;
            case 2:
                handleCameraResult(resultCode, data);
                break;
            case 3:
                handlePhotoPickResult(resultCode, data);
                break;
            case 8:
            case 15:
                handleSkyEraserResult(requestCode, resultCode, data);
                break;
        }
    }

    private void handlePickResult(int resultCode, Intent data) {
        // Cleared first so a cancelled pick leaves no stale result. An image result goes to
        // SkyEraser as a new photo and the activity stays open; otherwise the returned data URI
        // string is the landscape id, marked modified when the gallery reports the current
        // landscape updated.
        lastResultIntent = null;
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        lastResultIntent = data;
        boolean isImage = data.getBooleanExtra("extra_is_image", false);
        if (isImage) {
            openPhotoInSkyEraser(lastResultIntent.getData(), false, false);
            return;
        }
        else if (data.getBooleanExtra("extra_current_landscape_updated", false)) {
            landscapeModified = true;
        }
        String landscapeId = data.getData().toString();
        finishWithSelection(landscapeId, null);
    }

    private void handleCameraResult(int resultCode, Intent data) {
        if (galleryCameraDiscovery) {
            AndroidHost.getInstance().firebaseAnalytics.logEvent("lo_discovery_camera_result", new Bundle());
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // With no stored URI the result is dropped. The photo is sent with removeSource and
        // cameraPhoto both true, then the URI and discovery flag are cleared, so a later result
        // cannot reuse the file and the hint stops.
        if (lastPictureUri == null) {
            return;
        }
        openPhotoInSkyEraser(lastPictureUri, true, true);
        lastPictureUri = null;
        galleryCameraDiscovery = false;
    }

    /**
     * Sends the photo URI with the open-new-photo action and a default PhotoLandscapeParams
     * bundle, under request code 8 so the result reaches handleSkyEraserResult.
     */
    private void openPhotoInSkyEraser(Uri photoUri, boolean removeSource, boolean cameraPhoto) {
        if (galleryCameraDiscovery) {
            AndroidHost.getInstance().firebaseAnalytics.logEvent("lo_discovery_open_photo_in_se", new Bundle());
        }
        Bundle params = new PhotoLandscapeParams().toBundle();
        Intent intent = new Intent(this, SkyEraserActivity.class);
        intent.setAction("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
        intent.setData(photoUri);
        if (params != null) {
            intent.putExtra("extra_params", params);
        }
        intent.putExtra("param_remove_source", removeSource);
        intent.putExtra("discovery", removeSource);
        intent.putExtra("extra_is_camera_photo", cameraPhoto);
        startActivityForResult(intent, 8);
    }

    private void handleSkyEraserResult(int requestCode, int resultCode, Intent data) {
        // Only a successful run that reports param_landscape_updated counts; otherwise the
        // organizer stays open.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (!data.getBooleanExtra("param_landscape_updated", false)) {
            return;
        }
        // Records that a photo landscape was made, then applies any returned params before looking
        // up the landscape by the returned URI string.
        EditionHelper.notifyPhotoLandscapeMade();
        Host.getInstance().firebaseAnalytics.setUserProperty("photo_landscape_made", "true");
        applyEditParams(data);
        String landscapeId = data.getData().toString();
        LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
        // An id missing from the collection throws in debug builds and is logged and skipped
        // otherwise; for edit results (code 15) the message also names the edited landscape.
        if (info == null) {
            StringBuilder b = new StringBuilder();
            b.append("landscapeId=");
            b.append(landscapeId);
            if (requestCode == 15) {
                b.append("\n");
                b.append("editedLandscape=");
                b.append(getIntent().getExtras().getString("extra_current_landscape", null));
            }
            String message = b.toString();
            if (Log2.debug) {
                throw new RuntimeException("landscapeInfo null: " + message);
            }
            else {
                Log2.error("landscapeInfo null", message);
                return;
            }
        }
        // Drop the cached thumbnail so that the updated one is loaded
        File thumbnailFile = new PhotoLandscapeHelper(this).getThumbnailFile(info);
        Picasso.with(this).invalidate(thumbnailFile);
        thumbnailFile.delete();

        // The landscape is returned as modified and selected, finishing with RESULT_OK.
        landscapeModified = true;
        finishWithSelection(landscapeId, null);
    }

    private void applyEditParams(Intent source) {
        // Returns without change when the intent has no extras or no extra_params bundle;
        // otherwise the bundle is applied through a fresh PhotoLandscapeParams.
        if (source.getExtras() == null) {
            return;
        }
        if (!source.hasExtra("extra_params")) {
            return;
        }
        Bundle params = source.getBundleExtra("extra_params");
        PhotoLandscapeParams changes = new PhotoLandscapeParams();
        changes.apply(params);
    }

    private void handlePhotoPickResult(int resultCode, Intent data) {
        if (galleryCameraDiscovery) {
            AndroidHost.getInstance().firebaseAnalytics.logEvent("lo_discovery_photo_selected", new Bundle());
        }
        // A cancelled pick clears lastResultIntent; an OK result with null data is ignored and
        // leaves discovery on. A photo goes to SkyEraser with removeSource false, unlike camera
        // shots, and discovery then ends.
        if (resultCode != Activity.RESULT_OK) {
            lastResultIntent = null;
            return;
        }
        if (data == null) {
            return;
        }
        lastResultIntent = data;
        openPhotoInSkyEraser(lastResultIntent.getData(), false, false);
        galleryCameraDiscovery = false;
    }

    @SuppressLint("NewApi")
    private void requestPhotoBrowse() {
        // Permission code 2 here and code 1 for landscape browsing keep the two callbacks apart in
        // onRequestPermissionsResult; on grant the picker opens with activity request code 3.
        if (galleryCameraDiscovery) {
            AndroidHost.getInstance().firebaseAnalytics.logEvent("lo_discovery_browse_for_photo", new Bundle());
        }
        new PermissionRequest(this, 2, new Runnable() {
            public void run() {
                browseForPhoto();
            }
        }, "android.permission.READ_EXTERNAL_STORAGE", RsLocale.translate("A permission required to open files")).request();
    }

    @SuppressLint("NewApi")
    public void requestLandscapeBrowse() {
        if (galleryCameraDiscovery) {
            AndroidHost.getInstance().firebaseAnalytics.logEvent("lo_discovery_browse_for_land", new Bundle());
        }
        new PermissionRequest(this, 1, new Runnable() {
            public void run() {
                browseForLandscape();
            }
        }, "android.permission.READ_EXTERNAL_STORAGE", RsLocale.translate("A permission required to open files")).request();
    }

    private void browseForLandscape() {
        // Request code 1 routes the gallery result to handlePickResult.
        landscapePicker.requestCode = 1;
        landscapePicker.launchLandscapeGallery();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the app-indexing view action begun in onStart, so each start is paired with one
        // end.
        FirebaseUserActions.getInstance().end(getAppIndexAction());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The hint is tried on each layout change of the highlight section and once after the next
        // layout pass, because the popup is sized and anchored from measured buttons;
        // showHintIfNeeded ignores repeats.
        findViewById(R.id.highlight_section).addOnLayoutChangeListener(new View.OnLayoutChangeListener(){
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                showHintIfNeeded();
            }
        });
        gridView.post(new Runnable() {
            @Override
            public void run() {
                showHintIfNeeded();

                // The gallery is opened once after layout, and the flag is cleared first.
                if (openGalleryOnResume) {
                    openGalleryOnResume = false;
                    requestPhotoBrowse();
                }
            }
        });
        if (thumbnailController != null) {
            thumbnailController.onResume();
        }
    }

    @Override
    protected void onPause() {
        // The card controller is paused before the superclass, mirroring onResume, where it
        // resumes after it.
        if (thumbnailController != null) {
            thumbnailController.onPause();
        }
        super.onPause();
    }

    private void showHintIfNeeded() {
        // The hint shows only in discovery mode and only when none is already open.
        if (!galleryCameraDiscovery) {
            return;
        }
        if (hintPopup != null) {
            return;
        }
        showDiscoveryHint();
    }

    private void showDiscoveryHint() {
        // Highlights are created only when absent, so repeated calls don't stack animations; the
        // camera highlight passes an extra true flag.
        if (galleryHighlight == null) {
            galleryHighlight = new yo.lib.skyeraser.ui.highlight.ViewHighlight(findViewById(R.id.device_gallery));
            galleryHighlight.start();
        }
        if (cameraHighlight == null) {
            cameraHighlight = new yo.lib.skyeraser.ui.highlight.ViewHighlight(findViewById(R.id.camera), true);
            cameraHighlight.start();
        }
        // grid_hide_view covers the grid while the hint is up.
        findViewById(R.id.grid_hide_view).setVisibility(View.VISIBLE);

        String message = RsLocale.translate("Open a photo or take a picture");
        View container = LayoutInflater.from(this).inflate(R.layout.popup_hint, null);
        ((TextView)container.findViewById(R.id.message)).setText(message);
        PopupWindow window = new PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setAnimationStyle(R.style.PopupHintAnimation);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            window.setElevation(10);
        }
        window.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_background));
        window.setOutsideTouchable(true);
        // The width is twice the gallery button's, e.g. a 150 px button gives a 300 px popup;
        // outside touches dismiss it.
        window.setWidth(findViewById(R.id.device_gallery).getWidth() * 2);
        // Dismissal, by Back or an outside touch, stops both highlights, hides the overlay and
        // clears hintPopup, so the hint can appear again on the next layout while discovery is
        // still on.
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (galleryHighlight != null) {
                    galleryHighlight.stop();
                    galleryHighlight = null;
                }
                if (cameraHighlight != null) {
                    cameraHighlight.stop();
                    cameraHighlight = null;
                }
                hintPopup = null;
                findViewById(R.id.grid_hide_view).setVisibility(View.GONE);
            }
        });
        int margin = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        // Anchored below the buttons section, offset by the base content margin on both axes.
        window.showAsDropDown(findViewById(R.id.buttons_section), margin, margin);
        hintPopup = window;
    }

    public Action getAppIndexAction() {
        return Actions.newView("LandscapeOrganizer", "http://[ENTER-YOUR-URL-HERE]");
    }

    @Override
    public void onStart() {
        super.onStart();

        FirebaseUserActions.getInstance().start(getAppIndexAction());
    }

    private void updateGalleryButtonVisibility()
    {
        // Called after a permission grant; shows the landscape gallery button only when the picker
        // reports support.
        findViewById(R.id.landscape_gallery).setVisibility(landscapePicker.isSupported() ? View.VISIBLE : View.GONE);
    }

    /**
     * Grid entry pairing a display title with a landscape id; defaultItem can only be set through
     * the three-argument constructor, and toString gives the title.
     */
    public static class LandscapeItem {
        private boolean defaultItem;
        public String title;
        public String landscapeId;

        public LandscapeItem(String title, String landscapeId) {
            this.title = title;
            this.landscapeId = landscapeId;
        }

        public LandscapeItem(String title, String landscapeId, boolean defaultItem) {
            this(title, landscapeId);
            this.defaultItem = defaultItem;
        }

        @Override
        public String toString() {
            return title;
        }

        /**
         * True for ids with the com.yowindow prefix, such as the com.yowindow.village fallback
         * used for the default entry; false for a null id.
         */
        public boolean isYoWindowLandscape() {
            return landscapeId != null && landscapeId.startsWith("com.yowindow");
        }
    }

    /**
     * Wraps one runtime permission: request runs onGranted at once when the permission is already
     * held, otherwise it asks the system and waits in pendingPermission for the callback.
     */
    private class PermissionRequest {
        private final Activity activity;
        public int requestCode;
        public Runnable onGranted;
        private final String permission;
        private final String rationale;

        public PermissionRequest(Activity activity, int requestCode, Runnable onGranted, String permission, String rationale)
        {
            this.activity = activity;
            this.requestCode = requestCode;
            this.onGranted = onGranted;
            this.permission = permission;
            this.rationale = rationale;
        }

        @SuppressLint("NewApi")
        public void request()
        {
            // Below Android M permissions are granted at install time, so the action runs
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            {
                pendingPermission = this;
                requestPermissions(new String[] { permission }, requestCode);
            }
            else
            {
                onGranted.run();
            }
        }

        private void onPermissionResult(String[] permissions, int[] grantResults) {
            pendingPermission = null;
            // Only the first result is read, since exactly one permission is requested. On grant
            // the landscape gallery button is refreshed and then the action runs; on denial the
            // rationale dialog opens.
            boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (!granted)
            {
                showRationale();
            }
            else
            {
                updateGalleryButtonVisibility();
                onGranted.run();
            }
        }

        /**
         * The dialog offers Retry, which calls request again and so asks the system once more, and
         * Cancel, which only closes it.
         */
        private void showRationale() {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String title = RsLocale.translate(RsLocale.translate("Landscapes"));
            builder.setMessage(RsLocale.translate(rationale))
                    .setCancelable(true)
                    .setTitle(title)
                    .setNegativeButton(RsLocale.translate("Cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setPositiveButton(RsLocale.translate("Retry"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            request();
                        }
                    });
            builder.create().show();
        }
    }
}
