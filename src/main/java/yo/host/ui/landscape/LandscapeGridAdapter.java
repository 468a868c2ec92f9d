/*
 * Supplies grid cells for a list of landscape items. Each cell is sized from the width given to
 * setItemWidth, marks the selected position, shows the item title and loads a rounded thumbnail
 * through Picasso. Built-in landscapes take their thumbnail from app assets, remote ones from the
 * item URL, and others from a local thumbnail file. Every load, whether it succeeds or fails,
 * reports its URI through ThumbnailCallback to onThumbLoaded. onThumbLoaded counts distinct URIs
 * and dispatches thumbnailsLoaded when the count reaches expectedLoadCount. setItemWidth needs to
 * run before any cell is built, because it sets the cell size and the rounding transform.
 */
package yo.host.ui.landscape;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rs.lib.Log2;
import rs.lib.event.EventDispatcher;

import yo.app.R;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.core.PhotoLandscapeHelper;
import yo.lib.ui.RoundedTransformation;

/**
 * Grid adapter for landscape thumbnails that fires thumbnailsLoaded after the first
 * expectedLoadCount distinct thumbnails finish loading.
 */
public class LandscapeGridAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private List<LandscapeOrganizerActivity.LandscapeItem> items;
    /** width/height */
    private final float aspectRatio;
    /**
     * Both are zero until setItemWidth runs, and itemHeight is always derived from itemWidth.
     */
    private int itemHeight;
    private int itemWidth;
    private int selectedPosition;
    private final PhotoLandscapeHelper thumbPathProvider;
    private final int invalidPosition;
    private RoundedTransformation roundedTransform;
    private final int radius;
    private final int strokeWidth;

    /** Dispatched once the expected number of thumbnails has finished loading. */
    public EventDispatcher thumbnailsLoaded = new EventDispatcher();
    /**
     * Holds the distinct thumbnail URIs that have finished loading and counts them toward
     * expectedLoadCount, so a URI that loads again is not counted twice.
     */
    private Set<String> loadedUrls = new HashSet<>();
    private int expectedLoadCount = 2;

    public LandscapeGridAdapter(Context context, List<LandscapeOrganizerActivity.LandscapeItem> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
        aspectRatio = 1.41f;
        thumbPathProvider = new PhotoLandscapeHelper(context);
        invalidPosition = -1;
        radius = LayoutUtils.convertDipToPixels(context, 5);
        strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.gallery_item_selection_stroke_width);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LandscapeOrganizerActivity.LandscapeItem landscapeItem = (LandscapeOrganizerActivity.LandscapeItem) getItem(position);
        // The picture is inset by the selection stroke on each side. For example, an itemWidth of
        // 300 and a strokeWidth of 2 give a picture 296 pixels wide.
        int wantWidth = itemWidth - (strokeWidth * 2);
        int wantHeight = itemHeight - (strokeWidth * 2);
        ImageView pictureView;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.landscape_organizer_grid_item, parent, false);
            // Sizes are set only on freshly inflated cells. Recycled cells keep the size they got
            // here, so a later setItemWidth reaches only newly inflated ones.
            AbsListView.LayoutParams layoutParam = new AbsListView.LayoutParams(itemWidth, itemHeight);
            convertView.setLayoutParams(layoutParam);

            pictureView = (ImageView) convertView.findViewById(R.id.picture);
            ViewGroup.LayoutParams pictureViewLayoutParam = pictureView.getLayoutParams();
            pictureViewLayoutParam.width = wantWidth;
            pictureViewLayoutParam.height = wantHeight;
            pictureView.setLayoutParams(pictureViewLayoutParam);
        } else {
            pictureView = (ImageView) convertView.findViewById(R.id.picture);
        }

        View selectionView = convertView.findViewById(R.id.selector);
        // Each bind activates or clears the selector, so a recycled cell does not keep another
        // position's selection.
        selectionView.setActivated(position == selectedPosition);
        String path = landscapeItem.landscapeId;
        if (landscapeItem.isYoWindowLandscape()) {
            // Built-in ids use the text after the last dot as the asset name. For example, an id
            // ending in ".city" maps to landscape_thumb_city.jpg in the assets thumb folder.
            int lastQuoteIndex = path.lastIndexOf(".");
            String suffix = path.substring(lastQuoteIndex + 1, path.length());
            String uriString = "file:///android_asset/landscape/thumb/landscape_thumb_" + suffix + ".jpg";
            loadThumbnail(parent.getContext(), uriString, pictureView);
        } else {
            String HOMEDIR = thumbPathProvider.getDirectoryPath(3);
            String filename = Uri.parse(path).getLastPathSegment();
            // Local landscapes read a file named after the last path segment plus ".thumb_new" in
            // the helper's directory. This URI is used only when the path does not start with
            // http.
            String defaultUri = "file://" + new File(HOMEDIR + File.separator + filename + ".thumb_new").getAbsolutePath();
            String uriString;
            if (path.startsWith("http") || path.startsWith("https")) {
                // Remote landscapes fetch thumb.jpg from under the landscape URL.
                uriString = path + "/thumb.jpg";
            } else {
                uriString = defaultUri;
            }
            loadThumbnail(parent.getContext(), uriString, pictureView);

        }
        TextView textView = (TextView) convertView.findViewById(R.id.text);
        textView.setText(landscapeItem.title);
        return convertView;
    }

    private void loadThumbnail(Context context, String uriString, ImageView pictureView) {
        ThumbnailCallback callback = new ThumbnailCallback(uriString);
        // Keeps a reference to the callback for each URI, and a later load of the same URI
        // replaces the entry.
        thumbCallbacks.put(uriString, callback);
        Picasso picasso = Picasso.with(context);
        // Debug builds turn on Picasso's source indicators on the shared instance.
        if (Log2.debug){
            picasso.setIndicatorsEnabled(true);
        }
        picasso.load(uriString)
                .placeholder(R.drawable.landscape_thumb_placeholder)
                .fit()
                .transform(roundedTransform)
                .into(pictureView, callback);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
        // Height keeps the 1.41 width-to-height ratio and is truncated. For example, a width of
        // 300 gives 300 / 1.41 ≈ 212.8, which is stored as 212.
        this.itemHeight = (int) (this.itemWidth / aspectRatio);
        this.roundedTransform = new RoundedTransformation(radius, 0);
    }

    private Map<String, ThumbnailCallback> thumbCallbacks = new HashMap<>();

    private class ThumbnailCallback implements Callback {
        private final String url;

        public ThumbnailCallback(String url) {
            this.url = url;
        }

        @Override
        public void onSuccess() {
            onThumbLoaded(url);
        }

        /**
         * Failures also count as finished, so a missing thumbnail still counts toward the total.
         */
        @Override
        public void onError() {
            onThumbLoaded(url);
        }
    }

    private void onThumbLoaded(String url) {

        if (loadedUrls.contains(url)) {
            return;
        }
        loadedUrls.add(url);
        // Dispatches only at the moment the set grows to exactly expectedLoadCount. With the value
        // 2, the first URI gives size 1 and the second dispatches; later URIs give sizes 3 and up,
        // so nothing is dispatched again.
        boolean loaded = expectedLoadCount == loadedUrls.size();
        if (!loaded) return;
        thumbnailsLoaded.dispatch(null);

    }
}
