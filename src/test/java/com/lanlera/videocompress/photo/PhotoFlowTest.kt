/*
 * Drives the photo screens end to end under Robolectric with native graphics. Each test writes
 * noisy JPEGs into a MediaProvider-backed media store, starts an activity with the intent extras
 * the screens pass to each other, and checks the next intent, the files on disk and the store's
 * rows. setUp wires the provider, the read permissions and inline async tasks before any helper
 * runs, and drainLoaders waits on BaseAsyncTask's executors after each test. The helpers photo,
 * path, idle and awaitItems are shared by the tests: photo indexes a file and returns its content
 * uri, path reads that row's DATA column back, and awaitItems polls a list until its loader has
 * posted the expected count.
 */
package com.lanlera.videocompress.photo

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.android.providers.media.MediaProvider
import com.lanlera.videocompress.R
import com.lanlera.videocompress.ui.photo.PhotoCompResultActivity
import com.lanlera.videocompress.ui.photo.PhotoPlayActivity
import com.lanlera.videocompress.ui.photo.PhotoShareReceiverActivity
import com.lanlera.videocompress.ui.photo.PickDirViewModel
import com.lanlera.videocompress.ui.photo.PickPhotoDirActivity
import com.lanlera.videocompress.util.FormatUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import com.lanlera.videocompress.util.BaseAsyncTask
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.Random

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoFlowTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Under external storage, so photos scanned here get rows whose folder path is camera.path,
     * which the folder test uses as its map key.
     */
    private val camera = File(Environment.getExternalStorageDirectory(), "DCIM/Camera")

    @Before
    fun setUp() {
        // Registers MediaProvider under the "media" authority so the app's contentResolver queries
        // on MediaStore uris reach it; it must run before any photo() call, since scan writes into
        // it.
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        // Every paused AsyncTask runs its work on the calling thread, so a click that starts a
        // task has finished it by the next idle().
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    /** Lets the thumbnail loaders finish before the sandbox goes: a decode left running can take the test VM down. */
    @After
    fun drainLoaders() {
        // Reads the executors by reflection from BaseAsyncTask's PARALLEL and SERIAL fields;
        // getDeclaredField throws if either is absent, failing the teardown.
        for (name in listOf("PARALLEL", "SERIAL")) {
            val executor = BaseAsyncTask::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)
            // A thread pool is polled until no task is active and its queue is empty, for at most
            // 500 × 20 ms = 10 s, after which teardown goes on anyway; any other executor gets an
            // empty task, and get blocks until it runs or throws after 30 s.
            if (executor is ThreadPoolExecutor) {
                for (i in 0 until 500) {
                    if (executor.activeCount == 0 && executor.queue.isEmpty()) break
                    Thread.sleep(20)
                }
            } else {
                (executor as ExecutorService).submit {}.get(30, TimeUnit.SECONDS)
            }
        }
    }

    /** A noisy JPEG (so it compresses like a photo), indexed in the media store. */
    private fun photo(dir: File, name: String, width: Int, height: Int, seed: Long = 1): Uri {
        // Creates nested folders such as Pictures/Other; when the folder already exists it returns
        // false and nothing changes.
        dir.mkdirs()
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint()
        // Seeded, so one seed always draws the same picture; tests give different seeds
        // (it.toLong(), 2) so two photos in one folder differ in bytes.
        val random = Random(seed)
        // 300 circles of random colour, position and radius (5 to 64 px); the noise keeps the
        // quality-95 JPEG large, over the 10240-byte cut the folder test applies and larger than
        // the compressed outputs.
        for (i in 0 until 300) {
            paint.color = Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256))
            canvas.drawCircle(random.nextFloat() * width, random.nextFloat() * height, 5f + random.nextInt(60), paint)
        }
        val file = File(dir, name)
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // Returns the content uri of the row scan creates; path() and the share tests compare
        // against it.
        return MediaProvider.scan(app, file)
    }

    /**
     * The moveToFirst result is ignored, so a uri with no row fails in getString, and a null
     * cursor fails at the !!.
     */
    private fun path(uri: Uri): String =
        app.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }

    /**
     * Runs only what is already posted to the main looper; work on other threads has to be polled,
     * as awaitItems does.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits for a list screen's loader thread and the refresh it posts. */
    private fun awaitItems(recycler: RecyclerView, count: Int) {
        // Up to 200 rounds of idle plus 20 ms (about 4 s); after a timeout the assertEquals below
        // reports the last count seen.
        for (i in 0 until 200) {
            idle()
            if (recycler.adapter!!.itemCount == count) break
            Thread.sleep(20)
        }
        assertEquals(count, recycler.adapter!!.itemCount)
        // Measures and lays the list out 1080 × 4000 px so its rows get view holders;
        // findViewHolderForAdapterPosition returns null for rows that were never laid out.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1080, 4000)
    }

    @Test
    fun compressesPhotosToSmallerJpegsAndReportsTheSizes() {
        // Three 1600 × 1200 photos with seeds 1 to 3, so each has its own bytes and size.
        val uris = (1..3).map { photo(camera, "IMG_$it.jpg", 1600, 1200, it.toLong()) }
        // The uris and their file paths go in two parallel lists in the same order; the loop below
        // pairs output i with input i.
        val intent = Intent(app, PhotoCompressSetActivity::class.java)
            .putStringArrayListExtra("PhotoUris", ArrayList(uris.map { it.toString() }))
            .putStringArrayListExtra("Photos", ArrayList(uris.map { path(it) }))
        val activity = Robolectric.buildActivity(PhotoCompressSetActivity::class.java, intent).setup().get()
        // Seek bar at 50 and a custom size of 640 × 480; the outputs are then checked to fit
        // inside that box.
        activity.findViewById<SeekBar>(R.id.seekBar)!!.progress = 50
        activity.findViewById<RadioButton>(R.id.radioCustom)!!.isChecked = true
        activity.findViewById<EditText>(R.id.etWidth)!!.setText("640")
        activity.findViewById<EditText>(R.id.etHeight)!!.setText("480")
        activity.findViewById<Button>(R.id.btnCompress)!!.performClick()
        // With async tasks inline, one idle runs the compression and records the start of the
        // result screen.
        idle()

        val result = shadowOf(activity).nextStartedActivity
        assertEquals(PhotoCompResultActivity::class.java.name, result.component!!.className)
        val outputs = result.getStringArrayListExtra("compressed_pics")!!
        assertEquals(3, outputs.size)
        var after = 0L
        // For each output: saved in Pictures/IdeaPhotoCompressor, decoded by bounds only as
        // image/jpeg no wider than 640 nor taller than 480, and smaller than input i; e.g. a 1600
        // × 1200 source fitted to 640 × 480 keeps its 4:3 shape at exactly 640 × 480.
        for ((i, out) in outputs.withIndex()) {
            val file = File(path(Uri.parse(out)))
            assertEquals(File(Environment.getExternalStorageDirectory(), "Pictures/IdeaPhotoCompressor"), file.parentFile)
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, o)
            assertEquals("image/jpeg", o.outMimeType)
            assertTrue(o.outWidth <= 640 && o.outHeight <= 480)
            assertTrue(file.length() < File(path(uris[i])).length())
            after += file.length()
        }
        // after_size must be the byte sum of the outputs and before_size the byte sum of the
        // inputs, both read from disk.
        assertEquals(after, result.getLongExtra("after_size", 0))
        assertEquals(uris.sumOf { File(path(it)).length() }, result.getLongExtra("before_size", 0))

        // The result screen is built from the very intent the settings screen started.
        val shown = Robolectric.buildActivity(PhotoCompResultActivity::class.java, result).setup().get()
        idle()
        assertEquals(FormatUtils.formatSize(after), shown.findViewById<TextView>(R.id.tvAfterSize)!!.text.toString())
        assertEquals(app.getString(R.string.compress_photos_count, 3), shown.findViewById<TextView>(R.id.tvResult)!!.text.toString())
        // no folder chosen: the media store's folder
        assertEquals(app.getString(R.string.saved_path) + ": /Pictures/IdeaPhotoCompressor",
            shown.findViewById<TextView>(R.id.tvSavedPath)!!.text.toString())
    }

    /** A photo picked through the documents UI and since deleted: its details and its share still open. */
    @Test
    fun viewerShowsDetailsAndSharesAPhotoWithNoFileBehindIt() {
        // A documents-provider uri that no row in the store answers, so there is no file and no
        // size behind it.
        val gone = "content://com.android.providers.media.documents/document/image%3A99"
        val intent = Intent(app, PhotoPlayActivity::class.java).putStringArrayListExtra("vaultItem", arrayListOf(gone))
        val viewer = Robolectric.buildActivity(PhotoPlayActivity::class.java, intent).setup().get()
        idle()

        // The info dialog shows a size of 0, formatted by FormatUtils, when no file backs the
        // item.
        viewer.findViewById<View>(R.id.main_info)!!.performClick()
        val details = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(FormatUtils.formatSize(0), details.findViewById<TextView>(R.id.tvSize)!!.text.toString())

        viewer.findViewById<View>(R.id.main_share)!!.performClick()
        idle()
        // The started activity is a chooser; its EXTRA_INTENT holds the share intent, whose stream
        // must be the same uri unchanged.
        val share = shadowOf(viewer).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Uri.parse(gone), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun sharedPhotosReachTheSettingsWithPathsAndAGrant() {
        // Seeds 1 (the default) and 2, so the two shared files differ.
        val a = photo(camera, "a.jpg", 400, 300)
        val b = photo(camera, "b.jpg", 400, 300, 2)
        val share = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(a, b))
        // setup runs onCreate, which forwards the share at once, so the settings intent is already
        // recorded.
        val receiver = Robolectric.buildActivity(PhotoShareReceiverActivity::class.java, share).setup().get()
        val next = shadowOf(receiver).nextStartedActivity
        assertEquals(PhotoCompressSetActivity::class.java.name, next.component!!.className)
        assertEquals(listOf(a.toString(), b.toString()), next.getStringArrayListExtra("PhotoUris"))
        assertEquals(listOf(path(a), path(b)), next.getStringArrayListExtra("Photos"))
        // The forwarded intent must carry the read grant flag and a clip data entry per shared uri
        // (2 here).
        assertTrue(next.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(2, next.clipData!!.itemCount)
        val settings = Robolectric.buildActivity(PhotoCompressSetActivity::class.java, next).setup().get()
        // The settings title gets the photo count in brackets, here "(2)".
        assertEquals(app.getString(R.string.compress_photo) + "(2)", settings.title.toString())
    }

    @Test
    fun folderListCountsEachFolderImagesAndOpensTheSelection() {
        (1..3).forEach { photo(camera, "c$it.jpg", 400, 300, it.toLong()) }
        photo(File(Environment.getExternalStorageDirectory(), "Pictures/Other"), "o.jpg", 400, 300)
        // A 100-byte file of zeros, scanned into the store: expected counts of 3 for the camera
        // show it is left out.
        val tiny = File(camera, "tiny.jpg")
        tiny.writeBytes(ByteArray(100))
        MediaProvider.scan(app, tiny)

        val activity = Robolectric.buildActivity(PickPhotoDirActivity::class.java).setup().get()
        // ViewModelProvider on the activity returns the view model instance the activity itself
        // holds.
        val vm = ViewModelProvider(activity)[PickDirViewModel::class.java]
        // Polls until the loader publishes folders; if none ever come, getValue below throws.
        for (i in 0 until 200) {
            idle()
            if (vm.directories.value.isNotEmpty()) break
            Thread.sleep(20)
        }
        val byPath = vm.directories.value.associateBy { it.path }
        assertEquals(3, byPath.getValue(camera.path).count)
        assertEquals(1, byPath.getValue(File(Environment.getExternalStorageDirectory(), "Pictures/Other").path).count)
        // The camera's size must equal the sum of its files over 10240 bytes, which leaves
        // tiny.jpg out.
        assertEquals(camera.listFiles()!!.filter { it.length() > 10240 }.sumOf { it.length() }, byPath.getValue(camera.path).size)
    }

    @Test
    fun sortBySizeOrdersThePhotosBySize() {
        // The same seed at three sizes; the test expects the file sizes to rank large, mid, small.
        photo(camera, "small.jpg", 400, 300)
        photo(camera, "large.jpg", 1200, 900)
        photo(camera, "mid.jpg", 800, 600)
        val intent = Intent(app, SelectPhotoActivity::class.java).putExtra("FolderPath", camera.path)
        val activity = Robolectric.buildActivity(SelectPhotoActivity::class.java, intent).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerView)!!
        awaitItems(recycler, 3)

        // Opens the sort dialog and picks list position 2, which the test expects to order by
        // size, largest first.
        shadowOf(activity).clickMenuItem(R.id.menu_sort)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, 2, 2L)
        idle()
        // Lays out again after the resort so the holders below show the new order.
        recycler.layout(0, 0, 1080, 4000)
        val names = (0 until 3).map {
            (recycler.findViewHolderForAdapterPosition(it) as SelectPhotoFragment.PicsAdapter.ViewHolder).item.name
        }
        assertEquals(listOf("large.jpg", "mid.jpg", "small.jpg"), names)
    }

    @Test
    fun deleteInTheGridRemovesTheFileAndItsEntry() {
        // Both photos are listed through the compressed_pics extra as uri strings.
        val keep = photo(camera, "keep.jpg", 400, 300)
        val gone = photo(camera, "gone.jpg", 400, 300, 2)
        val goneFile = File(path(gone))
        val intent = Intent(app, CompressedPhotoActivity::class.java)
            .putStringArrayListExtra("compressed_pics", arrayListOf(keep.toString(), gone.toString()))
        val activity = Robolectric.buildActivity(CompressedPhotoActivity::class.java, intent).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerView)!!
        awaitItems(recycler, 2)
        // The test does not fix the load order, so it finds the row whose item path is the file to
        // delete.
        val position = (0 until 2).first {
            (recycler.findViewHolderForAdapterPosition(it) as CompressedPhotoFragment.PicsAdapter.ViewHolder).item.path == goneFile.path
        }

        // A long click selects the row; showDeleteDialog is then called on the fragment, and the
        // positive button confirms.
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performLongClick()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment) as CompressedPhotoFragment
        fragment.showDeleteDialog()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits until the list has dropped to one row, that is until the delete and its refresh
        // are done.
        awaitItems(recycler, 1)

        assertFalse(goneFile.exists())
        assertTrue(File(path(keep)).exists())
        // Exactly one image row must remain, and it must be the kept file: the delete removed both
        // the file and its store row.
        app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DATA),
            null, null, null)!!.use { c ->
            assertEquals(1, c.count)
            c.moveToFirst()
            assertEquals(path(keep), c.getString(0))
        }
    }
}
