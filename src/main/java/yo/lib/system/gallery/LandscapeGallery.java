/*
 * Loads the gallery items through a LoaderManager loader and shows them in a grid. The first
 * result builds the adapter; later results only refresh it. A plain tap finishes with the item. A
 * multi-choice action mode drives delete, or edit in the sky eraser for a result. When an edit
 * comes back updated, that item's cached thumbnail is dropped and the loader restarts, so the grid
 * shows the edited file. myIsCurrentLandscapeUpdated collects edits of the landscape in use across
 * the visit and travels in the finishing result.
 */
package yo.lib.system.gallery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import rs.lib.locale.RsLocale;

import yo.lib.R;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.PhotoLandscapeHelper;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * The user's landscape files (.yla), newest first, with thumbnails. A tap returns the landscape's
 * id (its file:// url) as the result data; a long tap selects landscapes to delete or to edit in
 * the sky eraser. Extra "extra_selected_landscape" names the landscape in use, which is marked;
 * the result's "extra_current_landscape_updated" tells that it was edited here.
 */
public class LandscapeGallery extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<LandscapeGalleryItem>> {
    /**
     * Checked in onActivityResult to recognise the sky eraser's reply.
     */
    private static final int REQUEST_EDIT = 1;
    /**
     * Ids of the action mode menu items; they only need to differ from each other.
     */
    private static final int MENU_EDIT = 1;
    private static final int MENU_DELETE = 2;
    /**
     * Narrowest column, in dp; a phone in portrait gets two.
     */
    private static final int MIN_COLUMN_DP = 160;

    private GridView myGridView;
    private LandscapeGalleryAdapter myAdapter;
    private PhotoLandscapeHelper myHelper;
    /**
     * Null when the launching intent names no landscape; then nothing is marked and no edit counts
     * as current.
     */
    private String mySelectedLandscapeId;
    /**
     * Only ever set to true; whichever landscape is finally tapped carries it.
     */
    private boolean myIsCurrentLandscapeUpdated = false;
    /**
     * Used as both thumbnail width and height, so cells are square.
     */
    private int myColumnWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landscape_gallery_layout);
        setTitle(RsLocale.translate("Landscapes"));
        myHelper = new PhotoLandscapeHelper(this);
        mySelectedLandscapeId = getIntent().getStringExtra("extra_selected_landscape");

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The width in dp is divided by 160 with integer division, with a minimum of 2. For
        // example, 1080 px at density 3 is 360 dp, giving 2 columns of 540 px. At 2560 px and
        // density 2 it is 1280 dp, giving 8 columns of 320 px.
        int columns = Math.max(2, Math.round(metrics.widthPixels / metrics.density) / MIN_COLUMN_DP);
        myColumnWidth = metrics.widthPixels / columns;

        myGridView = (GridView) findViewById(R.id.gallery_grid);
        myGridView.setNumColumns(columns);
        // Shown whenever the grid has no items.
        myGridView.setEmptyView(findViewById(R.id.gallery_empty));
        myGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // While the selection mode is active, the platform toggles the tapped item instead
                // of calling this.
                finishWithLandscape(myAdapter.getItem(position).getLandscapeInfo());
            }
        });
        // A long tap starts the action mode handled by mySelectionListener.
        myGridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        myGridView.setMultiChoiceModeListener(mySelectionListener);

        // initLoader reuses an existing loader and its data, so onLoadFinished can arrive without
        // a fresh load.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    protected void onDestroy() {
        // The adapter is still null if the activity ends before the first load finishes.
        if (myAdapter != null) {
            myAdapter.dispose();
        }
        super.onDestroy();
    }

    @NonNull
    @Override
    public Loader<List<LandscapeGalleryItem>> onCreateLoader(int id, Bundle args) {
        return new LandscapeGalleryItemLoader(this);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<LandscapeGalleryItem>> loader, List<LandscapeGalleryItem> data) {
        LandscapeGalleryItem[] items = data.toArray(new LandscapeGalleryItem[data.size()]);
        // Later results, after restartLoader, keep the adapter and its Picasso and only swap in
        // the items.
        if (myAdapter == null) {
            myAdapter = new LandscapeGalleryAdapter(this, items, myColumnWidth, myColumnWidth);
            myAdapter.setPicasso(Picasso.with(this));
            // The index is looked up again on every load, since positions shift as files come and
            // go.
            myAdapter.setCurrentLandscapeIndex(findIndex(items, mySelectedLandscapeId));
            myGridView.setAdapter(myAdapter);
        } else {
            myAdapter.setCurrentLandscapeIndex(findIndex(items, mySelectedLandscapeId));
            myAdapter.setItems(items);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<LandscapeGalleryItem>> loader) {
    }

    /**
     * -1 when no item has the id.
     */
    private static int findIndex(LandscapeGalleryItem[] items, String landscapeId) {
        if (landscapeId == null) return -1;
        for (int i = 0; i < items.length; i++) {
            if (landscapeId.equals(items[i].getLandscapeInfo().getId())) return i;
        }
        return -1;
    }

    private void finishWithLandscape(LandscapeInfo info) {
        Intent data = new Intent();
        data.setData(Uri.parse(info.getId()));
        // This flag is true if the landscape in use was edited during this visit, even when
        // another landscape is picked.
        data.putExtra("extra_current_landscape_updated", myIsCurrentLandscapeUpdated);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Files, thumbnails and catalogue entries of the landscapes go.
     */
    private void deleteLandscapes(List<LandscapeGalleryItem> items) {
        Picasso picasso = Picasso.with(this);
        for (LandscapeGalleryItem item : items) {
            LandscapeInfo info = item.getLandscapeInfo();
            File thumb = myHelper.getThumbnailFile(info);
            // The Picasso cache entry is dropped before the file goes, so the same path is not
            // served from memory later.
            picasso.invalidate(thumb);
            thumb.delete();
            new File(info.getLocalPath()).delete();
            myAdapter.resetItem(info);
            // Only entries present in the catalogue are removed. Samples cannot be selected, so
            // only the user's landscapes reach this point.
            if (LandscapeInfoCollection.geti().get(info.getId()) != null) {
                LandscapeInfoCollection.geti().remove(info.getId());
            }
        }
        // The adapter drops all deleted items at once, after the loop.
        myAdapter.delete(items);
        myAdapter.clearSelection();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled edits, replies without data and other request codes are ignored.
        if (requestCode != REQUEST_EDIT || resultCode != Activity.RESULT_OK || data == null) return;
        if (!data.getBooleanExtra("param_landscape_updated", false)) return;
        // The sky eraser hands back the landscape id as the result's data url; it is compared as a
        // string with the item ids.
        String landscapeId = data.getData().toString();
        if (landscapeId.equals(mySelectedLandscapeId)) {
            myIsCurrentLandscapeUpdated = true;
        }
        // The old thumbnail goes, so the item's thumbnail is built again from the edited file.
        for (int i = 0; i < myAdapter.getCount(); i++) {
            LandscapeInfo info = myAdapter.getItem(i).getLandscapeInfo();
            if (!landscapeId.equals(info.getId())) continue;
            File thumb = myHelper.getThumbnailFile(info);
            Picasso.with(this).invalidate(thumb);
            thumb.delete();
            myAdapter.resetItem(info);
        }
        // The restarted load reaches onLoadFinished through the branch where the adapter already
        // exists.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    private final AbsListView.MultiChoiceModeListener mySelectionListener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Samples are not the user's, so they are not selected.
            if (checked && myAdapter.getItem(position).isSample()) {
                // Unchecking calls back here with checked false, which clears the adapter's mark.
                // If the sample was the only pick, the platform ends the action mode.
                myGridView.setItemChecked(position, false);
                return;
            }
            myAdapter.setSelectedPosition(position, checked);
            myAdapter.notifyDataSetChanged();
            // The title shows the selection count, for example "3".
            mode.setTitle(String.valueOf(myAdapter.getSelectedCount()));
            // This re-runs onPrepareActionMode, so Edit shows only while exactly one item is
            // picked.
            mode.invalidate();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, RsLocale.translate("Edit"));
            menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, RsLocale.translate("Delete"));
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // One landscape at a time is edited.
            menu.findItem(MENU_EDIT).setVisible(myAdapter.getSelectedCount() == 1);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            List<LandscapeGalleryItem> selected = myAdapter.getSelectedItems();
            if (item.getItemId() == MENU_DELETE) {
                deleteLandscapes(selected);
            } else if (item.getItemId() == MENU_EDIT && selected.size() == 1) {
                String landscapeId = selected.get(0).getLandscapeInfo().getId();
                startActivityForResult(SkyEraserActivity.createEditIntent(LandscapeGallery.this, landscapeId), REQUEST_EDIT);
            } else {
                // Returning false leaves unknown items to the platform.
                return false;
            }
            // Ending the mode calls onDestroyActionMode, so the selection is gone before the
            // editor's result returns.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // This also runs when the mode is left with back or done, where no action ran.
            myAdapter.clearSelection();
        }
    };
}
