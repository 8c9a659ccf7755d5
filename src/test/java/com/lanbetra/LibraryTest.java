/*
 * Checks the app's library pieces by building each object directly against a plain Activity rather
 * than a full screen. The pieces are the custom text, edit, image, scroll and slider widgets,
 * config and preference storage, the email validator, byte formatting, beacon record parsing, the
 * content provider and the ActiveAndroid models. Because the class extends HostTest, the stub
 * server runs for every test; the image test downloads from it, then stops and restarts it to show
 * caching. The database tests expect each Robolectric test to start from an empty store, so counts
 * such as one category assume nothing is left over from another test.
 */
package com.lanbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import com.lanbetra.gr.R;
import com.activeandroid.ActiveAndroid;
import com.lanbetra.gr.magento.database.CategoryModel;
import com.lanbetra.gr.magento.database.ProductModel;
import com.lanbetra.gr.magento.database.ProductsToCategory;
import com.lanbetra.gr.products.models.ProductsModels;
import com.lanbetra.server.ApiServer;
import com.lanbetra.synerise.Application;
import com.lanbetra.synerise.DataFunction.models.BeaconModel;
import com.lanbetra.synerise.DataFunction.models.ObjectLocationModel;
import com.lanbetra.synerise.beacons.Beacon;
import com.lanbetra.synerise.beacons.Converters;
import com.lanbetra.synerise.beacons.IBeaconRecordParser;
import com.lanbetra.synerise.beacons.ScanRecordParser;
import com.lanbetra.synerise.database.DataBaseContentProvider;
import com.lanbetra.synerise.forms.Validators;
import com.lanbetra.synerise.user.data.UserPreferences;
import com.lanbetra.synerise.widgets.CustomScrollView;
import com.lanbetra.synerise.widgets.SyneriseEditText;
import com.lanbetra.synerise.widgets.SyneriseTextView;
import com.lanbetra.synerise.widgets.UrlImageView;
import com.lanbetra.synerise.widgets.slider.Number;
import com.lanbetra.synerise.widgets.slider.SliderListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LibraryTest extends HostTest {

    /**
     * JUnit creates one instance per test method, so each test gets a new bare Activity, which
     * gives the widgets a themed context without any app layout.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static AttributeSet attributes(int attribute, String value) {
        // Every set also carries the same mixed-case text, so only the one given attribute differs
        // between the widgets built from it.
        return Robolectric.buildAttributeSet().addAttribute(attribute, value).addAttribute(android.R.attr.text, "Ala Ma Kota").build();
    }

    @Test
    public void textViewAppliesCapsAttribute() {
        // The textCaps values map as follows: 0 gives upper case, 1 leaves the text as written,
        // and 2 gives lower case.
        assertEquals("ALA MA KOTA", new SyneriseTextView(activity, attributes(R.attr.textCaps, "0")).getText().toString());
        assertEquals("Ala Ma Kota", new SyneriseTextView(activity, attributes(R.attr.textCaps, "1")).getText().toString());
        assertEquals("ala ma kota", new SyneriseTextView(activity, attributes(R.attr.textCaps, "2")).getText().toString());
    }

    @Test
    public void editTextSwitchesFontsAndForwardsDeletes() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.font, "fonts/Gotham-Book.otf")
                .addAttribute(R.attr.hintFont, "fonts/ProximaNova_Light.otf").build();
        // font is meant for the entered text and hintFont for the empty field, so the typeface
        // read before any text is set is the hint one.
        SyneriseEditText edit = new SyneriseEditText(activity, attrs);
        android.graphics.Typeface hint = edit.getTypeface();
        edit.setText("haslo123");
        assertNotSame(hint, edit.getTypeface());
        // Entered text, here a password, must not appear in any log message.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("haslo123")));
        // A lone space brings back the hint typeface, so text made only of whitespace is treated
        // as empty.
        edit.setText(" ");
        assertSame(hint, edit.getTypeface());

        List<Integer> keys = new ArrayList<Integer>();
        edit.setOnKeyListener((view, keyCode, event) -> keys.add(keyCode));
        // A soft keyboard deleting one character before the cursor must reach the key listener as
        // a single DEL key code, the same path a hardware key takes.
        edit.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);
        assertEquals(List.of(KeyEvent.KEYCODE_DEL), keys);
    }

    @Test
    public void urlImageDownloadsCachesAndReports() throws Exception {
        String url = "http://127.0.0.1:" + ApiServer.PORT + "/api/upload/promotion/promo1.png";
        List<UrlImageView> loaded = new ArrayList<UrlImageView>();
        UrlImageView image = new UrlImageView(activity);
        // The view is laid out at 300 by 100 before the URL is set, so the image has a size to
        // scale into.
        image.layout(0, 0, 300, 100);
        // The listener receives the view once per finished load, so the list size counts completed
        // loads across all three views below.
        image.setListener(loaded::add);
        image.setUrl(url);
        waitFor(() -> loaded.size() == 1);
        // The original width is that of the downloaded bitmap, before any scaling for the view.
        assertEquals(120, image.getOriginalWidth());
        assertTrue(image.isBitmapIsLoaded());
        assertEquals(ImageView.ScaleType.CENTER_CROP, image.getScaleType());

        // With the server down, this second view can only load from the copy cached by the first
        // download.
        ApiServer.stop();
        UrlImageView cached = new UrlImageView(activity);
        cached.setListener(loaded::add);
        cached.setUrl(url);
        waitFor(() -> loaded.size() == 2);
        assertEquals(90, cached.getOriginalHeight());

        ApiServer.start(ApiServer.PORT);
        PausedExecutorService executor = new PausedExecutorService();
        // A paused executor holds AsyncTask work until runAll, so both setUrl calls happen before
        // either download starts.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        UrlImageView recycled = new UrlImageView(activity);
        recycled.setListener(loaded::add);
        recycled.setUrl(url);
        // The second URL replaces the first on the same view. Both queued loads report, taking the
        // count from 2 to 4, yet the view must end up holding the width-60 resize from the later
        // URL.
        recycled.setUrl("http://127.0.0.1:" + ApiServer.PORT + "/resize?src=" + url + "&w=60");
        executor.runAll();
        waitFor(() -> loaded.size() == 4);
        assertEquals(60, recycled.getOriginalWidth());
    }

    @Test
    public void scrollViewReportsScrollsAndFlings() {
        CustomScrollView scroll = scrollView(activity, 1000);
        List<Integer> scrolled = new ArrayList<Integer>();
        scroll.setScrollViewListener((view, x, y, oldx, oldy) -> scrolled.add(y));
        // The listener receives the new vertical offset, and one scrollTo gives exactly one call.
        scroll.scrollTo(0, 40);
        assertEquals(List.of(40), scrolled);
        assertFalse(scroll.isFling());
        // fling raises the flag at once; only setFling(false) is shown clearing it.
        scroll.fling(2000);
        assertTrue(scroll.isFling());
        scroll.setFling(false);
        assertFalse(scroll.isFling());
    }

    @Test
    public void sliderDrawsValuesAndReportsSlidesAndTaps() {
        Number slider = new Number(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.textCaps, "green")
                .addAttribute(R.attr.hintFont, "fonts/Gotham-Book.otf").addAttribute(R.attr.textColorOther, "red")
                .addAttribute(R.attr.textFontSize, "30").build());
        // Each added value is drawn as one text, in the order added, so the second draw event is
        // 38.5.
        slider.addValue(37.0);
        slider.addValue(38.5);
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888));
        slider.draw(canvas);
        assertEquals(2, Shadows.shadowOf(canvas).getTextHistoryCount());
        assertEquals("38.5", Shadows.shadowOf(canvas).getDrawnTextEvent(1).text);
        // textColorOther set to red colours the drawn values, and the non-null typeface shows that
        // a font was applied to their paint.
        assertEquals(Color.RED, Shadows.shadowOf(canvas).getDrawnTextEvent(1).paint.getColor());
        assertNotNull(Shadows.shadowOf(canvas).getDrawnTextEvent(1).paint.getTypeface());

        List<String> events = new ArrayList<String>();
        slider.setSliderListener(new SliderListener() {
            public void onSlide(View v, int direction) {
                events.add(direction == Number.LEFT_DIRECTION ? "left" : "right");
            }

            public void onOneTap(View v) {
                events.add("tap");
            }
        });
        // The finger goes down at x 100. The small move to 95 reports nothing.
        slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 95, 10, 0));
        // The move to 60 reports a left slide and redraws the view.
        slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 60, 10, 0));
        assertTrue(Shadows.shadowOf(slider).wasInvalidated());
        // Moving back to 90 reports a right slide. Lifting then reports a tap, so the listener
        // sees left, right, tap in that order.
        slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 90, 10, 0));
        slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 90, 10, 0));
        assertEquals(List.of("left", "right", "tap"), events);
    }

    @Test
    public void configPreferencesAndValidators() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        assertEquals("1", app.getConfigValue("db_version", ""));
        assertEquals("", app.getConfigValue("activity_after_splash", ""));
        // A missing key returns the default the caller passes.
        assertEquals("brak", app.getConfigValue("no_such_key", "brak"));

        UserPreferences prefs = new UserPreferences(app);
        prefs.addUserPreferences(UserPreferences.USER_LOGIN_TOKEN, "abc");
        prefs.addUserPreferences(UserPreferences.USER_BLUETOOTH_PREFERENCES, 2);
        prefs.addUserPreferences("scale", 1.5f);
        assertEquals(1.5f, prefs.getUserFloat("scale", 0), 0);
        // clearAllUserData blanks the login token rather than removing it, because the read
        // returns empty instead of the none default. It keeps the Bluetooth setting, which still
        // reads 2.
        prefs.clearAllUserData();
        assertEquals("", prefs.getUserString(UserPreferences.USER_LOGIN_TOKEN, "none"));
        assertEquals(2, prefs.getUserInt(UserPreferences.USER_BLUETOOTH_PREFERENCES, 1));

        assertTrue(Validators.validEmail("anna.nowak@example.com"));
        assertFalse(Validators.validEmail("anna.nowak@"));
        // null is rejected as invalid rather than causing a throw.
        assertFalse(Validators.validEmail(null));
    }

    @Test
    public void convertersFormatBytes() {
        // Each byte of an array becomes two upper-case hex digits plus a space, and a null array
        // gives an empty string. A single byte gets no trailing space.
        assertEquals("0A FF ", Converters.getHexValue(new byte[]{0x0A, (byte) 0xFF}));
        assertEquals("", Converters.getHexValue((byte[]) null));
        assertEquals("C5", Converters.getHexValue((byte) 0xC5));
        assertEquals("1 200 ", Converters.getDecimalValue(new byte[]{1, (byte) 200}));
        // Bytes are read unsigned, so -1 prints as 255 and 200 stays 200.
        assertEquals("255", Converters.getDecimalValue((byte) -1));
        assertEquals("Ala", Converters.getAsciiValue("Ala".getBytes()));
    }

    @Test
    public void beaconParsersReadIBeaconRecordsOnly() {
        // BeaconTest.record builds an iBeacon record with the given minor. 258 does not fit in one
        // byte, so reading it back checks that both minor bytes are combined.
        Beacon beacon = IBeaconRecordParser.scanRecord(BeaconTest.record(258));
        assertTrue(beacon.isIBeacon());
        assertEquals("F7826DA6-4FA2-4E98-8024-BC5B71E0893E", beacon.getUUID());
        assertEquals(100, beacon.getMajor());
        assertEquals(258, beacon.getMinor());

        // A record without the iBeacon form still parses, but it is not reported as an iBeacon.
        byte[] eddystone = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAA, (byte) 0xFE, 0x00, 0x00};
        assertFalse(IBeaconRecordParser.scanRecord(eddystone).isIBeacon());
        // Advertisements are keyed by type in two-digit hex, and each value is its data bytes as
        // spaced hex.
        HashMap<String, String> advertisements = ScanRecordParser.getAdvertisements(eddystone);
        assertEquals("06 ", advertisements.get("01"));
        assertEquals("AA FE ", advertisements.get("03"));
        // The FF entry holds the record's manufacturer data, where the UUID's first bytes follow a
        // four-byte prefix.
        assertTrue(ScanRecordParser.getAdvertisements(BeaconTest.record(1)).get("FF").startsWith("4C 00 02 15 F7 82 "));
    }

    @Test
    public void contentProviderQueriesInsertsUpdatesAndDeletes() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri table = Uri.parse("content://com.lanbetra.gr.provider/localization");
        ContentValues values = new ContentValues();
        values.put("id", 101);
        values.put("name", "Salon Warszawa Centrum");
        values.put("lat", 52.2319);
        // Insert returns the authority followed by the new row id, not the table path; the first
        // row of the empty table gets id 1.
        assertEquals("content://com.lanbetra.gr.provider/1", resolver.insert(table, values).toString());
        values.put("name", "Salon Centrum");
        // Update applies the selection with its argument and reports one changed row.
        assertEquals(1, resolver.update(table, values, "id = ?", new String[]{"101"}));
        // The projection order fixes the cursor columns: name is column 0 and lat is column 1.
        Cursor cursor = resolver.query(table, new String[]{"name", "lat"}, "id = 101", null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Salon Centrum", cursor.getString(0));
        assertEquals(52.2319, cursor.getDouble(1), 0);
        cursor.close();
        assertEquals(1, resolver.delete(table, "id = 101", null));
        // getTableName joins all path segments with nothing between them, so a/b becomes ab.
        assertEquals("ab", DataBaseContentProvider.getTableName(Uri.parse("content://x/a/b")));
    }

    @Test
    public void modelsAreReadBackAndUpdatedInPlace() {
        CategoryModel category = new CategoryModel();
        category.categoryID = 5;
        category.parentID = 4;
        category.name = "Czółenka";
        category.save();
        CategoryModel read = CategoryModel.getCategoryById(5);
        read.name = "Czółenka klasyczne";
        // Saving the object that was read back updates its row instead of adding one, so there is
        // still only one category.
        read.save();
        assertEquals(1, CategoryModel.getAllCategory().size());
        assertEquals("Czółenka klasyczne", CategoryModel.getCategoryByParentID(4).get(0).name);
        assertNull(CategoryModel.getCategoryById(6));

        ProductsModels favourite = new ProductsModels();
        favourite.sku = "CZ1001";
        favourite.isFav = 1;
        favourite.save();
        // A product with the default isFav is also stored, so getFavs must filter and return only
        // CZ1001.
        new ProductsModels().save();
        assertEquals(1, ProductsModels.getFavs().size());
        assertEquals("CZ1001", ProductsModels.getFavs().get(0).sku);

        ProductModel shoe = new ProductModel();
        shoe.productID = 501;
        shoe.save();
        ProductModel other = new ProductModel();
        other.productID = 601;
        other.save();
        ContentValues link = new ContentValues();
        link.put("category_id", 5);
        link.put("product_id", 501);
        // Only product 501 is linked to category 5, so getProductsInCategory must go through this
        // link table rather than return every product.
        ActiveAndroid.getDatabase(ProductsToCategory.class).insert("products_to_category", null, link);
        ArrayList<ProductModel> inCategory = shoe.getProductsInCategory(5);
        assertEquals(1, inCategory.size());
        assertEquals(501, inCategory.get(0).productID);

        BeaconModel beacon = new BeaconModel();
        beacon.uuid = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";
        beacon.major = 100;
        beacon.minor = 1;
        beacon.save();
        assertEquals(100, BeaconModel.getBeacon(beacon.uuid, 100, 1).major);
        // The lookup must match uuid, major and minor together, so minor 2 finds nothing.
        assertNull(BeaconModel.getBeacon(beacon.uuid, 100, 2));
        // A uuid containing quote characters is taken as a plain value and matches no row.
        assertNull(BeaconModel.getBeacon("x' OR '1'='1", 100, 1));
    }

    @Test
    public void locationsGiveDistanceTextAndOrder() {
        ObjectLocationModel location = new ObjectLocationModel();
        // Distance is in kilometres. 2.7 shows as 2 KM, dropping the fraction, 0.25 shows as 250
        // M, and exactly 1 still shows as 1000 M.
        location.setDistance(2.7);
        assertEquals("2 KM", location.getDistanceString());
        location.setDistance(0.25);
        assertEquals("250 M", location.getDistanceString());
        location.setDistance(1);
        assertEquals("1000 M", location.getDistanceString());

        double[][] shops = {{52.2319, 21.0067}, {50.0617, 19.9373}, {52.1800, 21.0030}};
        for (int i = 0; i < shops.length; i++) {
            ObjectLocationModel shop = new ObjectLocationModel();
            shop.id = 101 + i;
            shop.lat = shops[i][0];
            shop.lng = shops[i][1];
            shop.save();
        }
        // The query point lies next to shop 102. Shop 103, slightly south of 101, is the nearer of
        // the two distant ones, which gives the order 102, 103, 101.
        ArrayList<ObjectLocationModel> ordered = ObjectLocationModel.getLocationsOrderByDistance(50.06, 19.94);
        assertEquals(102, ordered.get(0).id);
        assertEquals(103, ordered.get(1).id);
        assertEquals(101, ordered.get(2).id);
        // The nearest shop is some hundreds of metres away, so its text is in metres; the regex
        // hides the exact number.
        assertEquals("0 M", ordered.get(0).getDistanceString().replaceAll("\\d+ M", "0 M"));
    }
}
