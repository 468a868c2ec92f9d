/*
 * Drives the horizontal card of photo landscapes for one location. bind resolves the location,
 * builds the adapter from its server landscape items, marks the selected and new items, and sets
 * up ads when the user lacks full access. Tapping an unlocked item reports it to
 * LandscapeSelectListener; tapping a locked one opens an unlock dialog that offers an ad or the
 * full version. A countdown overlay follows ad playback, and back can cancel it. onDestroy
 * schedules a static timer that drops cached thumbnails, and the next bind cancels it. Call
 * setLocationId, setSelectedUrl and setItemSize before bind.
 */
package yo.host.ui.landscape;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.lib.AppUtils;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.Size;
import rs.lib.locale.RsLocale;
import rs.lib.util.Timer;

import yo.app.AdController;
import yo.app.AppPromo;
import yo.app.R;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.HostServices;
import yo.host.model.provider.ConnectionSettings;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.ui.view.ProgressView;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapeManager;
import yo.lib.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.stage.landscape.LocalLandscapeInfo;
import yo.lib.stage.landscape.photo.PhotoLandscape;
import yo.lib.ui.RoundedTransformation;

/**
 * Controller of the card with the photo landscapes of a location.
 */
public class PhotoLandscapeCardController {

  static {
    // Runs once when the class loads and lets AppCompat inflate vector drawables from resources.
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
  }

  /**
   * Static so it outlives a destroyed controller. onDestroy sets it, and clearCache or the next
   * bind stops and clears it.
   */
  private static Timer disposeTimer;

  private LandscapeOrganizerActivity activity;
  private LocationInfo locationInfo;

  /**
   * A 1x1 placeholder until setItemSize runs, so holders created earlier get 1-pixel items.
   */
  private Size itemSize = new Size(1, 1);

  private RecyclerView recyclerView;

  private int selectedIndex;
  /**
   * Position of the first item flagged as new, or -1 if there is none.
   */
  private int newIndex;
  private RoundedTransformation transform;
  private LayoutInflater inflater;
  private Picasso picasso;
  private int cornerRadius;
  private LandscapeSelectListener landscapeSelectListener;
  private String selectedUrl;
  private LinearLayoutManager layoutManager;
  private LandscapeAdapter adapter;
  /**
   * True from the start of an ad until the ad ends or back is pressed. tickCountdown stops
   * rescheduling itself once this is false.
   */
  private boolean countingDown = false;
  private int countdownSeconds;
  private ProgressView progressView;
  private Handler handler = new Handler();
  private AdController adController;
  @Nullable private FullVersionListener fullVersionListener;
  /**
   * bind requests thumbnails only while this is true, and reload sets it.
   */
  public boolean forceReload;
  private String locationId;
  private AlertDialog unlockDialog;
  private boolean downloadEnabled = true;

  public void bind(LandscapeOrganizerActivity activity) {
    this.activity = activity;
    picasso = Picasso.with(activity);
    progressView = (ProgressView)activity.findViewById(R.id.progress_view);
    // Without an explicit id, the currently selected location is used after resolveId maps it to a
    // concrete id.
    if (locationId == null) {
      LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
      String id = locationManager.resolveId(locationManager.getSelectedId());
      locationInfo = LocationInfoCollection.geti().get(id);
    } else {
      locationInfo = LocationInfoCollection.geti().get(locationId);
    }
    ServerLocationInfo info = locationInfo.getServerInfo();

    // A controller destroyed within the dispose period leaves a pending cache clear. Cancelling it
    // here keeps in cache the thumbnails this card is about to show.
    if (disposeTimer != null) {
      Log2.log("PhotoLandscapeCardController", "init: removing dispose timer");
      disposeTimer.stop();
      disposeTimer.onTick.removeAll();
      disposeTimer = null;
    }

    ServerLocationInfo.LandscapeItem[] items = info.getLandscapeItems();
    boolean isVisible = items != null && items.length > 0;
    // INVISIBLE rather than GONE keeps the card's space in the layout when the location has no
    // landscapes.
    activity.findViewById(R.id.photo_landscapes_card).setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    recyclerView = (RecyclerView)activity.findViewById(R.id.photo_landscapes);
    layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setNestedScrollingEnabled(true);
    adapter = new LandscapeAdapter(items);
    // The adapter has to exist before findNewItemIndex runs, because that method reads
    // adapter.items rather than the array.
    selectedIndex =  findSelectedIndex(items);
    newIndex = findNewItemIndex(items);
    adapter.setSelectedPosition(selectedIndex);
    recyclerView.setAdapter(adapter);

    inflater = LayoutInflater.from(activity);
    cornerRadius = LayoutUtils.convertDipToPixels(activity, 5);
    transform = new RoundedTransformation(cornerRadius, 0);
    HostServices hostServices = Host.getInstance().getModel().getServices();
    // Ads are set up only when no unlock path applies: no full version, no full access, no
    // unlockAll flag, and not a debug build with a subscription.
    if (!HostModel.fullVersion && (!Log2.debug || !ConnectionSettings.isSubscribed()) && !hostServices.hasFullAccess() && !AppUtils.unlockAll) {
      initAdController();
    }
  }

  /**
   * Scans the adapter's items, not the array, and returns the first position with isNew. A null
   * array gives -1 before the adapter is touched.
   */
  private int findNewItemIndex (ServerLocationInfo.LandscapeItem[] items) {

    if (items == null) {
      return -1;
    }

    int landscapeCount = adapter.items.size();
    for (int i = 0; i < landscapeCount; i++) {
      ItemInfo item = adapter.items.get(i);
      if (item.isNew) {
        return i;
      }
    }

    return -1;
  }

  public void scrollToSelected() {
    // Positions below 2, including -1 for no selection, leave the list where it is.
    if (selectedIndex < 2) {
      return;
    }


    // The last item is only scrolled into view. Others are placed half an item width from the
    // start edge; for example, a 300-pixel item gets a 150-pixel offset.
    if (selectedIndex == adapter.getItemCount() - 1) {
      recyclerView.scrollToPosition(selectedIndex);
    } else {
      LinearSmoothScroller lss = new LinearSmoothScroller(activity);
      lss.setTargetPosition(selectedIndex);
      layoutManager.scrollToPositionWithOffset(selectedIndex, Math.round(itemSize.width / 2));
    }
  }

  /**
   * Follows the same rule as scrollToSelected, applied to the first new item.
   */
  public void scrollToNew() {

    if (newIndex < 2) {
      return;
    }

    if (newIndex == adapter.getItemCount() - 1) {
      recyclerView.scrollToPosition(newIndex);
    } else {
      layoutManager.scrollToPositionWithOffset(newIndex, Math.round(itemSize.width / 2));
    }
  }

  private void initAdController() {
    AppPromo appPromo = Host.getInstance().getAppPromo();
    // A pending promo from Host goes to the ad controller once and is then cleared, so no other
    // controller reuses it.
    if (appPromo == null) {
      adController = new AdController(activity);
    } else {
      adController = new AdController(activity, appPromo);
      Host.getInstance().setAppPromo(null);
    }

    adController.setUnlockListener(new AdController.UnlockListener() {
      @Override
      public void onUnlock(String landscapeId) {
        // Looks up the unlocked landscape's display name, then reports it with unlocked set to
        // true.
        ItemInfo itemInfo = findItem(landscapeId);
        if (landscapeSelectListener != null) {
          landscapeSelectListener.onSelected(landscapeId, itemInfo.name, true);
        }
      }
    });

    adController.setAdListener(new AdController.AdListener() {
      @Override
      public void onAdStart() {
        // The unlock dialog may already be dismissed when the ad starts; it is null then.
        if (unlockDialog != null) {
          unlockDialog.dismiss();
        }
        // The overlay counts down the required watch time while the ad plays.
        startCountdown();
      }

      @Override
      public void onAdEnd() {
        hideCountdown();
      }

    });

    adController.init(true);
  }

  @Nullable
  private ItemInfo findItem(String id) {
    List<ItemInfo> items = adapter.getItems();
    for (int i = 0; i < items.size(); i++) {
      ItemInfo info = items.get(i);
      // Keys are compared without regard to case.
      if (id.equalsIgnoreCase(info.key)) {
        return info;
      }
    }
    return null;
  }

  private void hideCountdown() {
    countingDown = false;
    progressView.setVisibility(View.GONE);
  }

  private void startCountdown() {
    countingDown = true;
    // Whole seconds of the required watch time; for example, 30000 ms gives 30.
    countdownSeconds = (int)TimeUnit.MILLISECONDS.toSeconds(AdController.WATCH_DURATION_MS);
    progressView.setText(countdownSeconds + " ...");
    progressView.setVisibility(View.VISIBLE);
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        tickCountdown();
      }
    }, 1000);
  }

  private void tickCountdown() {
    // Once the countdown is hidden, the chain of posted ticks ends at its next run.
    if (!countingDown) return;
    countdownSeconds--;
    // Displays N-1 down to 0. The tick that would reach -1 returns without posting another, so the
    // overlay shows 0 until onAdEnd or back hides it.
    if (countdownSeconds < 0) return;
    progressView.setText(countdownSeconds + " ...");
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        tickCountdown();
      }
    }, 1000);

  }


  /**
   * Returns true when back was used to cancel a running ad countdown, and false so the caller
   * handles back itself.
   */
  public boolean handleBack() {


    if (countingDown) {
      hideCountdown();
      adController.cancel();
      return true;
    }

    return false;
  }

  private int findSelectedIndex(ServerLocationInfo.LandscapeItem[] items) {
    if (items == null) {
      return -1;
    }

    for (int i = 0; i < items.length; i++) {
      String landscapeId = "http://landscape.example" + String.format("/l/%s", items[i].shortId);
      if (landscapeId.equals(selectedUrl)) {
        return i;
      }
    }

    return -1;
  }

  public void setItemSize(int width, int height) {
    itemSize = new Size(width, height);
  }

  public void onDestroy() {
    Log2.log("PhotoLandscapeCardController", "onDestroy: setting up dispose timer");
    // With no adapter, bind never ran and there are no thumbnails to clear.
    if (adapter == null) {
      return;
    }

    List<ItemInfo> items = adapter.getItems();
    // The static timer, built with a ten-minute value, invalidates these thumbnails when it ticks,
    // unless a new bind stops it first. The listeners are released afterwards so their callbacks
    // no longer reach this screen.
    disposeTimer = new Timer(TimeUnit.MINUTES.toMillis(10), 1);
    CacheClearListener listener = new CacheClearListener(picasso, items);
    disposeTimer.onTick.add(listener);
    disposeTimer.start();
    landscapeSelectListener = null;
    fullVersionListener = null;
    if (adController != null) {
      adController.dispose();
      adController = null;
    }
  }

  private static void clearCache(Picasso picasso, List<ItemInfo> items) {
    Log2.log("PhotoLandscapeCardController", "clearCache: items %d", items.size());
    // A null timer means a later bind already cancelled this clear.
    if (disposeTimer == null) return;
    disposeTimer.stop();
    disposeTimer.onTick.removeAll();
    disposeTimer = null;
    for (int i = 0; i < items.size(); i++) {
      ItemInfo item = items.get(i);
      // Drops each thumbnail from Picasso's memory cache, so the next display fetches it again.
      picasso.invalidate(item.thumbUrl);
    }

    Log2.log("PhotoLandscapeCardController", "clearCache: finished");
  }

  public void setLandscapeSelectListener(LandscapeSelectListener listener) {
    this.landscapeSelectListener = listener;
  }

  public void setSelectedUrl(String selectedUrl) {
    this.selectedUrl = selectedUrl;
  }

  public void onPause() {
    if (adController != null) {
      adController.onPause();
    }
  }

  public void onResume() {
    if (adController != null) {
      adController.onResume();
    }
  }

  public void reload() {
    Log2.log("PhotoLandscapeCardController", "reloadItems");
    forceReload = true;
    // Rebinds every shown holder, so bind requests thumbnails now that forceReload is set.
    adapter.notifyDataSetChanged();
  }

  private void startManifestLoad(String landscapeId) {
    // Skips a landscape whose manifest load is already pending, since binds repeat as the list
    // scrolls.
    if (LandscapeManager.geti().findPendingManifestLoadTask(landscapeId) != null) return;
    new LandscapeManifestLoadTask(landscapeId).start();
  }

  private void showUnlockDialog(final ItemInfo item) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(RsLocale.translate("Unlock landscape"));
    // Inflated without a parent because the dialog supplies its own container.
    View dialogLayout = LayoutInflater.from(activity).inflate(R.layout.unlock_landscape_dialog, null);
    Button watchButton = (Button) dialogLayout.findViewById(R.id.watch_interstitial);
    watchButton.setText(RsLocale.translate("Watch now"));
    watchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // onAdStart dismisses the dialog; this handler does not.
        adController.showAd(item.key);
      }
    });
    TextView watchTextView = (TextView)dialogLayout.findViewById(R.id.watch_interstitial_text);
    // The number of days comes from the same data loader key the adapter uses for unlock expiry.
    String coverText = RsLocale.format("Watch a short video to unlock the landscape for {0} days",
            new String[]{"" + Host.getInstance().getDataLoader().getLong("landscape_unlock_timeout_days")});
    watchTextView.setText(coverText);

    Button upgradeButton = (Button) dialogLayout.findViewById(R.id.install_full_version);
    upgradeButton.setText(RsLocale.translate("Get Full Version"));
    upgradeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        unlockDialog.dismiss();
        if (fullVersionListener != null) {
          fullVersionListener.onFullVersion();
        }
      }
    });
    TextView upgradeTextView = (TextView)dialogLayout.findViewById(R.id.install_full_version_text);
    upgradeTextView.setText(RsLocale.translate("All the landscapes available in Full Version of YoWindow"));
    builder.setView(dialogLayout);
    AlertDialog dialog = builder.create();
    // Clearing the field on dismiss re-enables item taps, which are ignored while a dialog is
    // open.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        unlockDialog = null;
      }
    });
    dialog.show();
    // Stored after show. The tap handler and onAdStart read it to tell whether a dialog is open.
    unlockDialog = dialog;
  }

  public void setFullVersionListener(@Nullable FullVersionListener fullVersionListener) {
    this.fullVersionListener = fullVersionListener;
  }

  public void setLocationId(@NonNull String locationId) {
    // Rejects null at run time, since the annotation alone does not stop it.
    if (locationId == null) throw new RuntimeException ("locationId null");
    this.locationId = locationId;
  }

  public interface LandscapeSelectListener {
    void onSelected(String landscapeId, String landscapeName, boolean unlocked);
  }

  public interface FullVersionListener {
    void onFullVersion();
  }

  /**
   * Display data derived for each landscape in the adapter constructor.
   */
  private static class ItemInfo {
    public String name;
    public String url;
    public String thumbUrl;
    public boolean unlocked;
    /**
     * The same composed URL as url, used for lookups, manifest loads and ad unlocks.
     */
    public String key;
    public boolean isNew;
    public boolean hasManifest;
  }

  private class LandscapeAdapter extends RecyclerView.Adapter {
    private int selectedPosition = -1;
    public final ArrayList<ItemInfo> items = new ArrayList<>();

    /**
     * A null array leaves the list empty.
     */
    public LandscapeAdapter(ServerLocationInfo.LandscapeItem[] landscape) {
      if (landscape == null) {
        return;
      }
      Log2.log("PhotoLandscapeCardController", "init adapter: landscape %d", landscape.length);
      LandscapeInfoCollection landscapeInfoCollection = LandscapeInfoCollection.geti();
      HostServices hostServices = Host.getInstance().getModel().getServices();
      boolean isSubscribed = ConnectionSettings.isSubscribed();

      for (int i = 0; i < landscape.length; i++) {

        ServerLocationInfo.LandscapeItem item = landscape[i];
        ItemInfo itemInfo = new ItemInfo();
        itemInfo.name = item.name;
        itemInfo.url = "http://landscape.example" + String.format("/l/%s", item.shortId);
        itemInfo.thumbUrl = PhotoLandscape.composeThumbnailUrl(item.shortId);
        itemInfo.key = "http://landscape.example" + String.format("/l/%s", item.shortId);
        LandscapeInfo landscapeInfo = landscapeInfoCollection.get(itemInfo.key);
        // The first landscape is always free, and full version, a subscription or unlockAll frees
        // all of them.
        if (i == 0 || HostModel.fullVersion || isSubscribed || AppUtils.unlockAll) {
          itemInfo.unlocked = true;
        } else if (landscapeInfo != null && landscapeInfo.getLocalInfo() != null) {
          LocalLandscapeInfo localInfo =  landscapeInfo.getLocalInfo();
          long timeout = Host.getInstance().getDataLoader().getLong("landscape_unlock_timeout_days");
          Date now = new Date();
          Date unlockTimestamp = localInfo.getUnlockTimestamp();
          // An item stays locked when no unlock was recorded or when the stored time plus the
          // timeout has passed. For example, a 3-day timeout adds 3*24*60*60*1000 = 259,200,000
          // ms, computed as a long because timeout is a long.
          itemInfo.unlocked = !(unlockTimestamp == null || unlockTimestamp.getTime() + timeout * 24 * 60 * 60 * 1000 < now.getTime());
          // isNew is read from local info only for items not already unlocked above; all others
          // stay false.
          itemInfo.isNew = localInfo.isNew();
        }
        // Full access overrides every lock state computed above.
        if (hostServices.hasFullAccess()) {
          itemInfo.unlocked = true;
        }

        if (landscapeInfo != null && landscapeInfo.getManifest() != null) {
          itemInfo.hasManifest = true;
        }

        items.add(itemInfo);
      }
    }

    public void setSelectedPosition(int position ) {
      selectedPosition = position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Each item view takes the current itemSize, rounded to whole pixels, when it is created.
      View item = inflater.inflate(R.layout.landscape_organizer_photo_landscape_item, parent, false);
      ViewGroup.LayoutParams layoutParams = item.getLayoutParams();
      layoutParams.width = Math.round(itemSize.width);
      layoutParams.height = Math.round(itemSize.height);
      item.setLayoutParams(layoutParams);
      return new LandscapeViewHolder(item);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      LandscapeViewHolder landscapeViewHolder = (LandscapeViewHolder)holder;
      landscapeViewHolder.bind(items.get(position));
      // Selection is applied at bind time, so a later setSelectedPosition shows only after a
      // rebind.
      landscapeViewHolder.setSelected(position == selectedPosition);
    }

    public List<ItemInfo> getItems() {
      return items;
    }

    @Override
    public int getItemCount() {
      return items.size();
    }
  }

  private class LandscapeViewHolder extends RecyclerView.ViewHolder {
    private final View newBadge;
    private final ImageView thumb;
    private final View selector;
    private final ImageView lockIcon;
    private final Drawable lockDrawable;
    private boolean selected;

    public LandscapeViewHolder(View view) {
      super(view);
      thumb = (ImageView)view.findViewById(R.id.picture);
      selector = view.findViewById(R.id.selector);
      lockIcon = (ImageView)view.findViewById(R.id.iv_locked);
      newBadge = view.findViewById(R.id.iv_new);
      // mutate gives this holder its own drawable state, so the semi-transparent white tint does
      // not change the shared resource drawable.
      lockDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_key_24dp)).mutate();
      DrawableCompat.setTint(lockDrawable, 0xC1FFFFFF);
    }

    public void bind(final ItemInfo item) {
      // Listeners are replaced on every bind because holders are reused for other items.
      itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
          Log2.log("PhotoLandscapeCardController", "onFocusChange: hasFocus=%b, %s", hasFocus, item.key);
          view.setSelected(hasFocus);
        }
      });

      if (forceReload) {
        picasso.with(itemView.getContext())
                .load(item.thumbUrl)
                .placeholder(R.drawable.landscape_thumb_placeholder)
                .centerCrop()
                .transform(transform)
                .resize(Math.round(itemSize.width), Math.round(itemSize.height))
                .into(thumb);
      }

      // A landscape without a known manifest starts its manifest load when it is shown, unless
      // downloads are disabled.
      if (!item.hasManifest && downloadEnabled) {
        startManifestLoad(item.key);
      }

      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Taps are ignored while an unlock dialog is open.
          if (unlockDialog != null) {
            return;
          }
          if (!item.unlocked) {
            showUnlockDialog(item);
          } else if (landscapeSelectListener != null) {
            // An ordinary selection reports unlocked as false; only the ad unlock path reports
            // true.
            landscapeSelectListener.onSelected(item.url, item.name, false);
          }
        }
      });

      boolean isNew = item.isNew;
      boolean unlocked = item.unlocked;
      // A locked item shows the key icon unless it is new, in which case the new badge shows
      // instead. Unlocked items show neither.
      lockIcon.setVisibility(unlocked || isNew ? View.GONE : View.VISIBLE);
      if (!unlocked) {
        lockIcon.setImageDrawable(lockDrawable);
      }
      newBadge.setVisibility(isNew && !unlocked ? View.VISIBLE : View.GONE);
    }

    public void setSelected(boolean selected) {
      this.selected = selected;
      selector.setActivated(this.selected);
    }
  }

  /**
   * A static class, so while the timer waits it holds only the Picasso instance and the item list,
   * not the controller.
   */
  public static class CacheClearListener implements EventListener {

    private final Picasso picasso;
    private final List<ItemInfo> items;

    public CacheClearListener(Picasso picasso, List<ItemInfo> items) {
      this.picasso = picasso;
      this.items = items;
    }

    @Override
    public void onEvent(Event event) {
      clearCache(picasso, items);
    }
  }
}
