/*
 * Base activity that finds shareable content URIs for audio and video files and opens a share
 * chooser with them. It also requests storage or media read permissions in the form each Android
 * version expects. When a request is refused and no rationale can be shown any more, it offers a
 * dialog that leads to the app's settings page. A subclass passes a view container through
 * setContent or showContent, and onResume then empties and hides that container unless
 * PreferenceHelper reports that an interstitial should be shown. The three request methods record
 * the permission they ask for in permissionName, which onRequestPermissionsResult later compares
 * with the first result for request code 0.
 */
package com.lanlera.videocompress;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.lanlera.videocompress.util.IntBox;
import com.lanlera.videocompress.util.Logger;
import com.lanlera.videocompress.util.StorageUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

public class MediaBaseActivity extends AppCompatActivity {
    protected Context appContext;
    /**
     * Absolute path of the primary external storage directory, read once when the activity object
     * is constructed.
     */
    protected String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Set to true by showContent; setContent stores the same container and unit id without setting
     * it.
     */
    private boolean contentReady = false;
    /**
     * True between onStop and the next onStart.
     */
    private boolean stopped = false;
    protected ViewGroup container;
    private String adUnitId;
    /**
     * The permission most recently asked for. onRequestPermissionsResult compares it with the
     * first entry of the result and passes it to onPermissionGranted or to the rationale check.
     */
    private String permissionName;


    /**
     * Looks up the audio MediaStore row whose DATA column equals the path and builds a content URI
     * from its _ID. For example, an id of 42 gives the external audio content URI with "/42"
     * appended. Returns null when there is no cursor, no row, or the first row's path differs.
     */
    private Uri findAudioUri(String path) {
        Uri baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String where = MediaStore.Audio.Media.DATA + "=?";

        Cursor cur = managedQuery(baseUri, null, where, new String[]{path},
                MediaStore.Audio.Media.DEFAULT_SORT_ORDER);

        Uri uri = null;

        if (cur != null) {
            if (cur.moveToFirst()) {
                String rowPath = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DATA));
                // Only an exact path match on the first row produces a URI.
                if (path.equals(rowPath)) {
                    int id = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media._ID));
                    uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
                }
            }
        }

        return uri;
    }

    /**
     * Same lookup as findAudioUri, run against the video table.
     */
    private Uri findVideoUri(String path) {
        Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String where = MediaStore.Video.Media.DATA + "=?";

        Cursor cur = managedQuery(baseUri, null, where, new String[]{path},
                MediaStore.Video.Media.DEFAULT_SORT_ORDER);

        Uri uri = null;

        if (cur != null) {
            if (cur.moveToFirst()) {
                String rowPath = cur.getString(cur.getColumnIndex(MediaStore.Video.Media.DATA));
                if (path.equals(rowPath)) {
                    int id = cur.getInt(cur.getColumnIndex(MediaStore.Video.Media._ID));
                    uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id);
                }
            }
        }

        return uri;
    }
    protected void clearContainer(ViewGroup container) {
        // While an interstitial is due, the container is left as it is, including its views and
        // visibility.
        if (PreferenceHelper.getInstance(appContext).shouldShowInterstitial()) return;

        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }

    }

    /**
     * Unlike setContent, this also marks the content as ready.
     */
    public void showContent(String adUnitId, ViewGroup container) {
        this.container = container;
        this.adUnitId = adUnitId;
        contentReady = true;
    }

    public void postRefreshEvent() {
        // Posts an IntBox holding 3 on the default EventBus, for any subscriber registered for
        // IntBox events.
        EventBus.getDefault().post(new IntBox(3));
    }

    public void setContent(String adUnitId, ViewGroup container) {
        this.container = container;
        this.adUnitId = adUnitId;
    }

    public void checkPermissions() {
        onPermissionsChecked();
    }

    private void onPermissionsChecked() {

    }

    protected void onReady() {

    }

    /**
     * URI resolution order: the given uri if StorageUtils accepts it as a media URI, then a
     * MediaStore lookup by path, then a FileProvider URI with authority package name plus
     * ".fileprovider". If getUriForFile throws, uri keeps the value passed in; with none, an
     * error toast shows instead.
     */
    protected void shareMedia(String path, Uri uri, boolean isAudio) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);

        // A URI that StorageUtils already accepts as a media URI is sent unchanged. A null or any
        // other URI triggers the lookups below.
        if (uri == null || !StorageUtils.isMediaUri(uri)) {
            Uri found;
            if (isAudio)
                found = findAudioUri(path);
            else
                found = findVideoUri(path);

            if (found == null) {
                try {
                    // getUriForFile throws IllegalArgumentException when no declared provider has
                    // this authority or the file is outside its configured paths.
                    uri = FileProvider.getUriForFile(appContext,
                            appContext.getPackageName() + ".fileprovider", new File(path));
                } catch (Exception ignore) {
                    // Neither indexed nor under the provider's roots: there is nothing to send.
                    if (uri == null) {
                        Toast.makeText(appContext, R.string.error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            } else
                uri = found;

        }

        Logger.debug("ShareVideo", "uri=" + uri);

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        if (isAudio)
            intent.setType("audio/*");
        else
            intent.setType("video/*");

        // Lets the receiving app read the content URI without holding its own storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The system chooser lists the apps that accept the MIME type set above, under the share
        // title.
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    /**
     * Opens the system App info screen for this package. If no activity handles the intent, the
     * exception is printed and nothing else happens.
     */
    public void openAppSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Calling getDecorView before super.onCreate forces the window's decor view to be created
        // at this point.
        getWindow().getDecorView();
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        Logger.debug(this.getLocalClassName(), "onCreate");

        // Within this class, onReady runs only here and only when an interstitial is due.
        if (PreferenceHelper.getInstance(appContext).shouldShowInterstitial()) {
            onReady();
        }

        if (PreferenceHelper.flagG) {
            Context context = appContext;
        }


    }

    public void onContentReady(String title, ViewGroup container, boolean isGrid) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar's Up button arrives as android.R.id.home, and it closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected void onPermissionDenied() {

    }

    protected void onPermissionGranted(String permission) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

         // Only request code 0 is handled; each of the three request methods in this class uses
         // that code.
         if (requestCode == 0) {
            // The system returns an empty permissions array when the request is interrupted, and
            // nothing is called in that case.
            if (permissions != null && permissions.length > 0) {
                // Only the first entry is checked. For the two-permission requests, permissionName
                // is always the first permission listed, so the comparison lines up. If the
                // permission was refused but a rationale can still be shown, neither branch runs.
                if (permissionName.equals(permissions[0])
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted
                    onPermissionGranted(permissionName);
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
                    // Permission has been denied before with 'never ask again'
                    // Show a dialog to go to settings menu for granting permission
                    showPermissionRationale();
                }
            }

        }
    }

    /**
     * The dialog's OK button opens the app's settings page, where the permission can be granted by
     * hand; Cancel only dismisses the dialog.
     */
    private void showPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MediaBaseActivity.this);
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.permission_request);
        builder.setPositiveButton(android.R.string.ok, new 
                DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppSettings();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Returns true when the permission is already held. Otherwise it starts an asynchronous
     * request with code 0 and returns false, and the answer arrives later in
     * onRequestPermissionsResult.
     */
    public boolean requestPermission(String permission) {
        boolean retVal = true;
        permissionName = permission;

        if (ContextCompat.checkSelfPermission(appContext, permissionName) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permissionName}, 0);
            retVal = false;
        }

        return retVal;
    }

    public boolean hasImagePermission() {
        return (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_MEDIA_IMAGES)
                == PackageManager.PERMISSION_GRANTED);
    }
    /**
     * Chooses the permission by API level: READ_MEDIA_VIDEO from 33 (TIRAMISU),
     * READ_EXTERNAL_STORAGE from 30 (R) to 32, and WRITE_EXTERNAL_STORAGE below 30. For example, a
     * device on API 31 is checked for READ_EXTERNAL_STORAGE.
     */
    public boolean hasVideoPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        return (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_MEDIA_VIDEO)
                == PackageManager.PERMISSION_GRANTED);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED);
        }
        else return (ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Asks for image and video access together, but only the image permission decides whether to
     * ask. When READ_MEDIA_IMAGES is already held it returns true without checking
     * READ_MEDIA_VIDEO.
     */
    public boolean requestMediaPermissions() {
        boolean retVal = true;

        permissionName = Manifest.permission.READ_MEDIA_IMAGES;

        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_MEDIA_IMAGES)
                != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES,Manifest.permission.READ_MEDIA_VIDEO},
                    0);

            retVal = false;
        }

        return retVal;
    }
    /**
     * Uses the same API-level choice as hasVideoPermission. From API 33 the request also includes
     * READ_MEDIA_IMAGES, with READ_MEDIA_VIDEO listed first so it matches permissionName in
     * onRequestPermissionsResult.
     */
    public boolean requestStoragePermission() {
        boolean retVal = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionName = Manifest.permission.READ_MEDIA_VIDEO;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissionName = Manifest.permission.READ_EXTERNAL_STORAGE;
        } else
            permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(appContext, permissionName)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requestPermissions(new String[]{Manifest.permission.READ_MEDIA_VIDEO,Manifest.permission.READ_MEDIA_IMAGES},
            0);
            else
                requestPermissions(new String[]{permissionName},0);

                retVal = false;
        }

        return retVal;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a container set by setContent or showContent is emptied and
        // hidden each time the screen returns, unless an interstitial is due.
        clearContainer(container);
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        Logger.debug(this.getLocalClassName(), "onStop");
    }


}
