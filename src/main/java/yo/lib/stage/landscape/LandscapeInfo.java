package yo.lib.stage.landscape;

import android.net.Uri;
import android.os.Environment;
import androidx.annotation.Nullable;

import java.io.File;

import rs.lib.Log2;
import rs.lib.action.DeferredAction;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventMessage;
import rs.lib.json.Options;
import rs.lib.util.ObjectUtils;
import rs.lib.util.PathUtil;
import yo.lib.YoStageContext;

public class LandscapeInfo {
        public static final String MASK_FILE_NAME = "mask.png";
        public static final String PHOTO_FILE_NAME = "photo.jpg";
        public static final String PARALLAX_MAP_FILE_NAME = "parallax_map.jpg";
        public static final String DEPTH_MAP_FILE_NAME = "depth_map.jpg";

        public static final String PICTURE_ID_PREFIX = "picture.";

        public static final String MANIFEST_FILE_EXTENTION = "ywlj";
        public static final String FILE_EXTENTION = "yla";

        public static final String MANIFEST_FILE_NAME = "landscape" + "." + MANIFEST_FILE_EXTENTION;

        public static final String THUMBNAIL_FILE_SUFFIX = ".thumb_new";
        public static final String NATIVE_ID_PREFIX = "com.yowindow.";
        public static final String LANDSCAPE_ID_SUFFIX_FORMAT = "/l/%s";

        // Was "http://landscape.skyview.example", unlike the host of LocationInfo's landscape ids.
        public static final String LANDSCAPE_BASE_URL = "http://landscape.example";
        public static final String LANDSCAPE_THUMB_URI_SUFFIX = "/thumb.jpg";
        public static final String TYPE_PICTURE = "picture";
        public static final String TYPE_PLUGIN = "plugin";

        public static final String MIME_TYPE = "application/yowindow";

        /**
         * Id of the landscape.
         * Is a landscape server url (base url + /l/<imageId>) or content://path/to/drop
         */
        @Nullable
        private String myId;

        //Optional info
        private LandscapeManifest myManifest;

        /**
         * Runs when the deferred action fires and locks the same monitor as requestDelta. The
         * delta is cleared before dispatch, so a later requestDelta, even one made by a listener
         * on this thread, creates a fresh delta and doesn't alter the one being delivered.
         */
        private Runnable validate = new Runnable() {
                @Override
                public void run() {
                        synchronized (LandscapeInfo.this) {
                                // No pending delta means nothing was requested since the last
                                // dispatch, so no event is sent.
                                if (myDelta == null) return;

                                LandscapeInfoDelta delta = myDelta;

                                myDelta = null;

                                EventMessage e = new EventMessage("change", delta);
                                onChange.dispatch(e);
                        }
                }
        };


        public synchronized void setLandscapeClass(Class<Landscape> landscapeClass) {
                myClass = landscapeClass;
        }

        /**
         * Path can not contain file:// schema
         */
        private String myLocalPath = null;

        private String myUrl = null;
        private LocalLandscapeInfo myLocalInfo;
        private Class<Landscape> myClass;

        public EventDispatcher onChange = new EventDispatcher();
        private LandscapeInfoDelta myDelta = null;
        private Options myOptions = new Options();
        /**
         * Instance fields initialize in declaration order, and validate is declared above, so the
         * runnable is already non-null when this action wraps it.
         */
        private DeferredAction myValidateAction = new DeferredAction(validate, "Landscape.validate()");


        /**
         * Leaves myId null, which put in the collection rejects.
         */
        @Deprecated
        public LandscapeInfo() {
        }

        public LandscapeInfo(String landscapeId) {
                this();
                myId = landscapeId;
        }


        public LandscapeInfo(Uri uri) {
                this(uri.toString());
                Uri landscapeId = uri;
                String s = landscapeId.toString();
                if (s.startsWith("file://"))
                setLocalPath(s.replace("file://", ""));

                setUrl(landscapeId.toString());
        }


        /**
         * Dispatches at once on the calling thread with a new empty delta, bypassing both the
         * pending delta and the deferred action.
         */
        public void dispatchChange() {
                EventMessage e = new EventMessage("change", new LandscapeInfoDelta());
                onChange.dispatch(e);
        }

        /**
         * Method for workers from different threads.
         * The change event is dispatched later by the validate action.
         */
        public synchronized LandscapeInfoDelta requestDelta() {
                // Reusing the pending delta lets several callers add to one object before it is
                // dispatched.
                if (myDelta == null) {
                        myDelta = new LandscapeInfoDelta();
                }

                // The caller fills in the returned delta after this returns; validate delivers it
                // later.
                myValidateAction.invalidate();
                return myDelta;
        }

        /**
         * Hands the deferred validate action its apply call, while holding the same lock that
         * requestDelta uses.
         */
        public synchronized void apply() {
                myValidateAction.apply();
        }

        public synchronized Options getOptions() {
                return myOptions;
        }

        public LandscapeManifest getManifest() {
                return myManifest;
        }

        public void setManifest(LandscapeManifest manifest) {
                myManifest = manifest;
        }

        /**
         * @param path - path to the landscape file
         */
        public synchronized void setLocalPath(String path) {
                // Only debug builds reject a path with a scheme; other builds store it as given.
                if (Log2.debug && path != null && path.startsWith("file://")) throw new RuntimeException("path must NOT contain schema");
                myLocalPath = path;
        }


        public synchronized String getLocalPath() {
                return myLocalPath;
        }

        public String getUrl() {
                return myUrl;
        }

        public void setUrl(String url) {
                myUrl = url;
        }


        /**
         * True only when the local path ends with the yla extension and its parent directory is
         * exactly external storage plus externalLandscapesDir. For example,
         * "<storage>/<externalLandscapesDir>/a.yla" is editable, and a url-only landscape with no
         * path is not.
         */
        public boolean isEditable() {
                String localPath = myLocalPath;
                if (localPath == null) {
                        return false;
                }


                if (!localPath.endsWith(FILE_EXTENTION)) {
                        //not a yla file
                        return false;
                }

                // Strips a leading scheme so that the parent directory is taken from a plain
                // filesystem path.
                String normalizedPath = LandscapeInfo.normalizeUrl(localPath);

                String ylaDir = Environment.getExternalStorageDirectory() + File.separator + YoStageContext.externalLandscapesDir;

                // The comparison is textual, so the same directory written another way, such as
                // with a trailing separator, counts as not editable.
                boolean editable = ObjectUtils.equal(PathUtil.getParent(normalizedPath), ylaDir);
                return editable;
        }

        @Override
        public synchronized String toString() {
                // A missing manifest prints as an empty field, not "null".
                String manifestText = myManifest == null ? "" : myManifest.toString();
                return String.format("%s, %s, path=%s", myId, manifestText, myLocalPath);
        }


        /**
         * Try to avoid using this method in code of the higher lever than this landscape package.
         * Deal with LandscapeInfo level as much as you can.
         */
        public synchronized String getId() {
                return myId;
        }

        public static String normalizeUrl(String url) {
                if (url == null) return null;
                return url.indexOf("file://") == 0 ? url.substring("file://".length()) : url;
        }

        @Nullable
        public LocalLandscapeInfo getLocalInfo() {
                return myLocalInfo;
        }

        public void setLocalInfo(LocalLandscapeInfo localInfo) {
                myLocalInfo = localInfo;
        }

        public synchronized Class<Landscape> getLandscapeClass() {
                return myClass;
        }
}
