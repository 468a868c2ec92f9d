/*
 * Backs a grid of landscape cards. Each cell shows a rounded thumbnail and a name, plus a
 * highlight for the current landscape and a tint for multi-selected ones. Thumbnails are made
 * lazily: the first bind of a landscape starts a LandscapeThumbLoadTask keyed by its local path.
 * When the task reports its file, that path is recorded as loaded and notifyDataSetChanged rebinds
 * the cell, which then loads the file through Picasso. Selection flags are keyed by position, not
 * by item. setPicasso must be called before a loaded thumbnail is bound, and dispose stops task
 * callbacks from updating the adapter.
 */
package yo.lib.system.gallery;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import yo.lib.R;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.core.PhotoLandscapeHelper;
import yo.lib.radar.utils.Logger;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.ui.RoundedTransformation;

class LandscapeGalleryAdapter extends BaseAdapter {

    private static final String LOG_TAG = "LandscapeGalleryAdapter";
    /**
     * Replaced wholesale by setItems and shrunk by delete; positions in the other state refer to
     * indexes in this list.
     */
    private List<LandscapeGalleryItem> myItems;
    /**
     * Multi-selection flags by position; a position never stored reads as false.
     */
    private SparseBooleanArray mySelectedItems = new SparseBooleanArray();
    private final int myRadius;
    private final int myMargin;
    private final Transformation myTransformation;
    private Picasso myPicasso;
    /**
     * At most one task per landscape local path. An entry is kept after its task finishes, so a
     * path is processed once until resetItem removes it.
     */
    private Map<String, LandscapeThumbLoadTask> myTaskMap = new ConcurrentHashMap<>();
    /**
     * Every thumbnail path requested by lazyImageLoad, each added once; handed out by getThumbs.
     */
    private final ArrayList<String> myThumbList;
    /**
     * Thumbnail paths whose task has reported a ready file; membership switches a bind from
     * starting a task to loading through Picasso.
     */
    private List<String> myLoadedThumbs = new ArrayList<>();
    private final int myColumnWidth;
    private final int myColumnHeight;
    /**
     * Size handed to thumbnail tasks; each lazyImageLoad call overwrites it with its own
     * arguments.
     */
    private int myImageWidth;
    private int myImageHeight;
    private boolean myIsDisposed;
    private final PhotoLandscapeHelper myPhotoLandscapeHelper;
    private LayoutInflater myInflater;
    /**
     * Position drawn with its selector selected; starts at 0.
     */
    private int myCurrentLandscapeIndex;

    public LandscapeGalleryAdapter(Context context, LandscapeGalleryItem[] items, int columnWidth, int imageWidth) {
        myPhotoLandscapeHelper = new PhotoLandscapeHelper(context);
        myInflater = LayoutInflater.from(context);

        myItems = new ArrayList<>(Arrays.asList(items));
        myRadius = LayoutUtils.convertDipToPixels(context, 5);
        myMargin = context.getResources().getDimensionPixelSize(R.dimen.gallery_item_selection_stroke_width);
        myTransformation = new RoundedTransformation(myRadius, 0);
        myColumnWidth = columnWidth;
        // Height keeps a 1.41 width-to-height ratio, e.g. a column width of 282 gives (int)(282 /
        // 1.41) = 200.
        myColumnHeight = (int) (myColumnWidth / 1.41f);
        myImageWidth = imageWidth;
        myImageHeight = (int) (myImageWidth / 1.41f);
        myThumbList = new ArrayList<String>(myItems.size());
        // The directory has to exist before any task writes a thumbnail file into it.
        makeThumbDirs();
    }

    private void makeThumbDirs() {
        File thumbnailDirectory = new File(myPhotoLandscapeHelper.getThumbnailDirectory());
        if (!thumbnailDirectory.exists()){
            thumbnailDirectory.mkdirs();
        }
    }

    /**
     * Counts flagged positions only inside the current item range, so flags left at indexes beyond
     * the list are ignored.
     */
    public int getSelectedCount() {
        int count = 0;
        for (int i=0; i < myItems.size(); i++) {
            if (mySelectedItems.get(i)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getCount() {
        return myItems.size();
    }

    @Override
    public LandscapeGalleryItem getItem(int position) {
        return myItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ImageView image;
        // Only a freshly inflated cell is sized; the image is inset by myMargin on every side,
        // e.g. 282x200 with margin 4 gives a 274x192 image. Recycled cells keep these sizes.
        if (convertView == null) {
            convertView = myInflater.inflate(R.layout.gallery_item, parent, false);
            convertView.setLayoutParams(new AbsListView.LayoutParams(myColumnWidth, myColumnHeight));
            image = (ImageView) convertView.findViewById(R.id.picture);
            ViewGroup.LayoutParams params = image.getLayoutParams();
            params.width = myColumnWidth - myMargin * 2;
            params.height = myColumnHeight - myMargin * 2;
            image.setLayoutParams(params);
        } else {
            image = (ImageView) convertView.findViewById(R.id.picture);
        }

        TextView text = (TextView) convertView.findViewById(R.id.gallery_picture_text);

        LandscapeInfo landscapeInfo = getItem(position).getLandscapeInfo();

        // Only the current landscape's selector is marked selected; recycled cells are reset here
        // too.
        convertView.findViewById(R.id.selector).setSelected(position == myCurrentLandscapeIndex);

        View tintView = convertView.findViewById(R.id.tint);
        // INVISIBLE rather than GONE keeps the tint's layout space, so the cell does not reflow
        // when selection changes.
        if (mySelectedItems.get(position, false)) {
            tintView.setVisibility(View.VISIBLE);
        } else {
            tintView.setVisibility(View.INVISIBLE);
        }

        lazyImageLoad(image, landscapeInfo, myImageWidth, myImageHeight);

        text.setText(landscapeInfo.getManifest().getName());

        return convertView;
    }

    /**
     * Shows the placeholder, then either loads an already generated thumbnail with Picasso or
     * starts a single background task for it. Picasso resizes to the image view's layout size,
     * while width and height go only to the task and become the adapter's image size for later
     * binds.
     */
    public void lazyImageLoad(ImageView image, LandscapeInfo landscapeInfo, int width, int height) {
        myImageWidth = width;
        myImageHeight = height;

        String filePath = landscapeInfo.getLocalPath();

        File thumb = myPhotoLandscapeHelper.getThumbnailFile(landscapeInfo);
        Logger.debug(LOG_TAG, "lazyImageLoad: " + thumb.getAbsolutePath());
        String imageUri = "file://" + thumb.getAbsolutePath();

        ViewGroup.LayoutParams params = image.getLayoutParams();

        // Reset first so a recycled view never keeps the previous landscape's picture while this
        // one is pending.
        image.setImageResource(R.drawable.landscape_thumb_placeholder);

        if (myThumbList.indexOf(thumb.getAbsolutePath()) == -1) {
            myThumbList.add(thumb.getAbsolutePath());
        }

        // Loaded thumbnails are read from the file URI, resized to the view's layout size and
        // rounded by myTransformation.
        if (myLoadedThumbs.indexOf(thumb.getAbsolutePath()) != -1) {
            Logger.debug(LOG_TAG, "lazyImageLoad: loading from cache: %s", imageUri);
            myPicasso.load(imageUri)
                    .placeholder(R.drawable.landscape_thumb_placeholder)
                    .error(R.drawable.landscape_thumb_placeholder)
                    .resize(params.width, params.height)
                    .transform(myTransformation)
                    .into(image);
        } else {
            Logger.debug(LOG_TAG, "lazyImageLoad: NOT loaded yet");
            // A bind while a task is still running only logs, because that task's completion
            // triggers notifyDataSetChanged and rebinds the cell.
            if (myTaskMap.get(filePath) == null) {
                Logger.debug(LOG_TAG, "lazyImageLoad: initiating task ...");
                LandscapeThumbLoadTask task = new LandscapeThumbLoadTask();
                task.setLandscapeInfo(landscapeInfo);
                task.setThumbResultListener(new LandscapeThumbLoadTask.OnThumbResultListener() {
                    @Override
                    public void onThumbFileReady(File thumb) {
                        Logger.debug(LOG_TAG, "onThumbFileReady: %s", thumb);

                        // After dispose the result is dropped: nothing is recorded and no redraw
                        // happens.
                        if (myIsDisposed) {
                            return;
                        }

                        // Recording the path before notifying makes the rebind take the Picasso
                        // branch.
                        myLoadedThumbs.add(thumb.getAbsolutePath());
                        if (thumb != null) {
                            notifyDataSetChanged();
                        }
                    }
                });
                task.setThumbDir(myPhotoLandscapeHelper.getThumbnailDirectory());
                myTaskMap.put(filePath, task);
                // Arguments travel as strings (path, width, height); doInBackground parses the
                // sizes back to ints.
                task.execute(filePath, String.valueOf(width), String.valueOf(height));
            } else {
                Logger.debug(LOG_TAG, "lazyImageLoad: load task already exists. Skipping");
            }
        }
    }

    /**
     * Returns selected items in position order; flags beyond the list are skipped.
     */
    public List<LandscapeGalleryItem> getSelectedItems() {
        List<LandscapeGalleryItem> result = new ArrayList<>();
        for (int i=0; i < myItems.size(); i++) {
            if (mySelectedItems.get(i, false)) {
                result.add(myItems.get(i));
            }
        }
        return result;
    }

    /**
     * Does not redraw; the caller must trigger a refresh for the highlight to move.
     */
    public void setCurrentLandscapeIndex(int currentLandscapeIndex) {
        myCurrentLandscapeIndex = currentLandscapeIndex;
    }

    public void clearSelection() {
        mySelectedItems.clear();
        notifyDataSetChanged();
    }

    public boolean isSelected(int position) {
        return mySelectedItems.get(position, false);
    }

    /**
     * Does not redraw. Storing false keeps an entry that simply reads as unselected.
     */
    public void setSelectedPosition(int position, boolean value) {
        mySelectedItems.put(position, value);
    }

    /**
     * Selection flags stay keyed by position and are not cleared by this swap.
     */
    public void setItems(LandscapeGalleryItem[] items) {
        myItems = new ArrayList<>(Arrays.asList(items));
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public List<String> getThumbs() {
        return myThumbList;
    }

    public void setPicasso(Picasso picasso) {
        myPicasso = picasso;
    }

    /**
     * Only blocks task callbacks; tasks already running keep going.
     */
    public void dispose() {
        myIsDisposed = true;
    }

    /**
     * Forgets both the loaded state and the task entry, so the next bind of this landscape starts
     * a new task. It does not redraw.
     */
    public void resetItem(LandscapeInfo landscapeInfo) {
        File thumbFile = myPhotoLandscapeHelper.getThumbnailFile(landscapeInfo);
        String filePath = landscapeInfo.getLocalPath();

        String imageUri = thumbFile.getAbsolutePath();
        myLoadedThumbs.remove(imageUri);
        myTaskMap.remove(filePath);
    }

    /**
     * Items are matched with equals. Selection flags are not shifted and nothing is redrawn.
     */
    public void delete(List<LandscapeGalleryItem> items) {
        myItems.removeAll(items);
    }
}
