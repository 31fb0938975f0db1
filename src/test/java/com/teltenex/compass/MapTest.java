/*
 * Exercises the map tab of MainActivity and the standalone MapActivity: start position and zoom,
 * heading from the orientation sensor, map type and overlays, screenshot sharing and the camera
 * page. Tests start pages through AppRun helpers, feed simulated fixes with fix() and read the
 * results back from the BaiduMap the page drives. Location permission is granted before each test,
 * while channel() rewrites package meta-data so the rules for showing the map tab can be tested.
 */
package com.teltenex.compass;

import static com.teltenex.compass.AppRun.geocodes;
import static com.teltenex.compass.AppRun.nextStarted;
import static com.teltenex.compass.AppRun.noNetwork;
import static com.teltenex.compass.AppRun.prefs;
import static com.teltenex.compass.AppRun.startMain;
import static com.teltenex.compass.AppRun.tick;
import static com.teltenex.compass.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.teltenex.compass.activity.CameraMapActivity;
import com.teltenex.compass.activity.MapActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MapTest extends AppTest {

    /**
     * Both come from the current test's Robolectric application, so fixes simulated in fix() reach
     * the LocationManager the app uses.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = app.getSystemService(LocationManager.class);

    @Before
    public void grantLocation() {
        // Granted before every test so pages can locate without a prompt; camera permission is
        // granted only where a test needs it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Puts the given value under BaiduMobAd_CHANNEL in the installed package's meta-data, so later
     * reads of that key see this channel.
     */
    private static void channel(String channel) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.teltenex.compass").applicationInfo.metaData.putString("BaiduMobAd_CHANNEL", channel);
    }

    /**
     * Expects the MapView as the first child of the map container and returns the map it drives.
     */
    private static BaiduMap map(View root) {
        return ((MapView) ((ViewGroup) root.findViewById(R.id.map_container)).getChildAt(0)).getMap();
    }

    private void fix(double latitude, double longitude) {
        // A network-provider fix with 20 m accuracy and the current elapsed realtime; tick(100)
        // then lets posted work run before the caller checks the map.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
        tick(100);
    }

    /**
     * Ticking with zero delay runs work posted by the tab click before the test goes on.
     */
    private static MainActivity openMapTab() {
        MainActivity main = startMain();
        main.findViewById(R.id.map_tab).performClick();
        tick(0);
        return main;
    }

    @Test
    public void mapTabOpensAtStoredPositionFollowsFixAndHeadingAndSavesOnStop() throws InterruptedException {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // The shadow sensor manager starts without an orientation sensor, so one is created and
        // added for the fragment to listen to.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        // Coordinates are stored as strings in the THE_NAME preferences; the map must open at this
        // point before any fix arrives.
        app.getSharedPreferences("THE_NAME", Context.MODE_PRIVATE).edit()
                .putString("latitude", "31.2304").putString("longitude", "121.4737").commit();
        prefs().setShowAgreement(false);
        ActivityController<MainActivity> controller = AppRun.launchMain(null);
        MainActivity main = controller.get();
        BaiduMap map = map(main.mapFragment.getView());
        assertEquals(31.2304, map.getMapStatus().target.latitude, 1e-9);
        // Zoom 15 is expected for the stored start point; a live fix below moves the zoom to 18.
        assertEquals(15f, map.getMapStatus().zoom, 0);

        main.findViewById(R.id.map_tab).performClick();
        tick(0);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
        // Applied to the fragment's location client before the fix, after which the test expects
        // the address toast.
        geocodes(main.mapFragment.locationClient);
        fix(39.9042, 116.4074);
        assertEquals(39.9042, map.getMapStatus().target.latitude, 1e-9);
        assertEquals(18f, map.getMapStatus().zoom, 0);
        assertEquals("北京市东城区东长安街", ShadowToast.getTextOfLatestToast());

        // The event is sent only once the fragment is registered for this sensor, otherwise it
        // would reach no listener.
        waitFor(() -> shadowOf(sensors).hasListener(main.mapFragment, orientation));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[]{45.7f, 0, 0}).build(), orientation);
        // An azimuth of 45.7 must give direction 45, so the fraction is dropped, while the
        // longitude stays that of the last fix.
        assertEquals(45f, map.getLocationData().direction, 0);
        assertEquals(116.4074, map.getLocationData().longitude, 1e-9);

        // Stopping must unregister the listener and store the fix latitude 39.9042 in place of the
        // stored 31.2304; starting again registers it anew.
        controller.pause().stop();
        assertFalse(shadowOf(sensors).hasListener(main.mapFragment, orientation));
        assertEquals("39.9042", app.getSharedPreferences("THE_NAME", Context.MODE_PRIVATE).getString("latitude", ""));
        controller.start().resume();
        assertTrue(shadowOf(sensors).hasListener(main.mapFragment, orientation));
    }

    @Test
    public void newUsersOfTwoChannelsGetTheMapAfterTwoDays() {
        channel("huawei");
        MainActivity first = startMain();
        // With this channel and a fresh first open the tab is hidden and no map fragment exists;
        // the settings tab is then page 2 of the pager.
        assertEquals(View.GONE, first.findViewById(R.id.map_tab).getVisibility());
        assertNull(first.mapFragment);
        first.findViewById(R.id.setting_tab).performClick();
        assertEquals(2, ((ViewPager) first.findViewById(R.id.container)).getCurrentItem());

        // Two days since first open still hide the tab and three days show it, so the cutoff lies
        // between the two.
        prefs().setFirstOpenAppTime(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        assertEquals(View.GONE, startMain().findViewById(R.id.map_tab).getVisibility());
        prefs().setFirstOpenAppTime(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        MainActivity later = startMain();
        assertEquals(View.VISIBLE, later.findViewById(R.id.map_tab).getVisibility());
        assertTrue(later.mapFragment != null);

        // With the other channel and the old-user flag cleared, the tab shows while the first open
        // time is still three days back.
        channel("xiaomi");
        prefs().setMapOldUser(false);
        assertEquals(View.VISIBLE, startMain().findViewById(R.id.map_tab).getVisibility());
    }

    @Test
    public void locateTypeHeatMapAndTrafficSwitchTheMap() {
        MainActivity main = openMapTab();
        BaiduMap map = map(main.mapFragment.getView());
        geocodes(main.mapFragment.locationClient);
        fix(30.5928, 114.3055);
        // The map is moved to 0,0 first so the locate click has to bring it back to the fix.
        map.setMapStatus(com.baidu.mapapi.map.MapStatusUpdateFactory.newLatLng(new com.baidu.mapapi.model.LatLng(0, 0)));
        main.findViewById(R.id.iv_locate).performClick();
        assertEquals(30.5928, map.getMapStatus().target.latitude, 1e-9);

        main.findViewById(R.id.iv_change_mode).performClick();
        // The application shadow records the latest popup window shown, which is the one the mode
        // button opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.rb_satellite).performClick();
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());
        popup.getContentView().findViewById(R.id.rb_normal).performClick();
        assertEquals(BaiduMap.MAP_TYPE_NORMAL, map.getMapType());
        popup.getContentView().findViewById(R.id.cb_heat_map).performClick();
        assertTrue(map.isBaiduHeatMapEnabled());

        main.findViewById(R.id.cb_traffic).performClick();
        assertTrue(map.isTrafficEnabled());
        assertEquals("实时路况已开启", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.cb_traffic).performClick();
        assertFalse(map.isTrafficEnabled());
        assertEquals("实时路况已关闭", ShadowToast.getTextOfLatestToast());
    }

    private static Intent sharedImage(Activity activity) throws InterruptedException {
        // One-element array so the lambda, which may only capture effectively final locals, can
        // hand back the intent it found.
        Intent[] chooser = new Intent[1];
        waitFor(() -> (chooser[0] = nextStarted(activity)) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // Passes only for a chooser; the real send intent it wraps under EXTRA_INTENT is returned.
        return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareNeedsNetworkAndAddressThenOffersTheScreenshot() throws Exception {
        MainActivity main = openMapTab();
        // Sharing before any fix must end in the location toast; later, a fix with no network must
        // end in the network toast.
        main.findViewById(R.id.iv_share).performClick();
        assertEquals("定位失败，暂时无法使用", ShadowToast.getTextOfLatestToast());
        geocodes(main.mapFragment.locationClient);
        fix(39.9042, 116.4074);
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        // The connected network info is kept before noNetwork() so it can be put back for the
        // successful share below.
        NetworkInfo connected = network.getActiveNetworkInfo();
        noNetwork();
        main.findViewById(R.id.iv_share).performClick();
        assertEquals("没有网络连接，请检查网络", ShadowToast.getTextOfLatestToast());
        shadowOf(network).setActiveNetworkInfo(connected);

        main.findViewById(R.id.iv_share).performClick();
        Intent send = sharedImage(main);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.teltenex.compass.fileProvider", image.getAuthority());
        // Reading at least one byte through the content resolver shows the shared URI opens a real
        // file.
        assertTrue(app.getContentResolver().openInputStream(image).read() >= 0);
        // The dialog shown while sharing must be closed once the chooser has started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A screenshot that is ready after the page has left is dropped.
        Handler shots = ReflectionHelpers.getField(main.mapFragment, "handler");
        main.findViewById(R.id.iv_share).performClick();
        AppRun.leaveBeforeTheReply(shots, 2);
        assertNull(nextStarted(main));
    }

    @Test
    public void cameraOpensWithCoordinatesOrShowsItsErrorWhenDenied() {
        MainActivity main = openMapTab();
        geocodes(main.mapFragment.locationClient);
        fix(39.9042, 116.4074);
        main.findViewById(R.id.iv_camera).performClick();
        // Without camera permission the click requests it with code 1234; a denial passed back
        // under that code must show an alert dialog.
        assertEquals(1234, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(1234, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.iv_camera).performClick();
        Intent camera = nextStarted(main);
        assertEquals(CameraMapActivity.class.getName(), camera.getComponent().getClassName());
        // Built from the intent the map tab started, so the coordinates on the page come from that
        // intent.
        CameraMapActivity page = Robolectric.buildActivity(CameraMapActivity.class, camera).setup().get();
        // Degrees are truncated, not rounded: 39.9042 gives 39°, 0.9042×60 = 54.252 gives 54',
        // 0.252×60 = 15.12 gives 15"; 116.4074 gives 116°24'26" the same way.
        assertEquals("北纬 39°54'15\"", ((TextView) page.findViewById(R.id.tv_latitude)).getText().toString());
        assertEquals("东经 116°24'26\"", ((TextView) page.findViewById(R.id.tv_longitude)).getText().toString());
    }

    @Test
    public void mapActivityOffersTheSameOnItsOwnScreen() throws Exception {
        // Built with no extras; before any fix the map sits at its default target of latitude
        // 39.915071.
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        MapView mapView = activity.findViewById(R.id.bmapView);
        assertEquals(1, mapView.getChildCount());
        BaiduMap map = mapView.getMap();
        assertEquals(39.915071, map.getMapStatus().target.latitude, 1e-9);

        activity.findViewById(R.id.share_btn).performClick();
        // Sharing before the first fix only gets the wait toast, and no chooser is started.
        assertEquals("正在定位，请稍候", ShadowToast.getTextOfLatestToast());
        geocodes(activity.locationClient);
        fix(22.5431, 114.0579);
        assertEquals(22.5431, map.getMapStatus().target.latitude, 1e-9);
        activity.findViewById(R.id.share_btn).performClick();
        Uri image = sharedImage(activity).getParcelableExtra(Intent.EXTRA_STREAM);
        // This page shares through a different file provider authority than the map tab.
        assertEquals("com.teltenex.compass.provider", image.getAuthority());

        activity.findViewById(R.id.type_ll).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.satellite_map).performClick();
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());
        activity.findViewById(R.id.cb).performClick();
        assertTrue(map.isTrafficEnabled());

        activity.findViewById(R.id.preview_btn).performClick();
        Intent camera = nextStarted(activity);
        assertEquals(CameraMapActivity.class.getName(), camera.getComponent().getClassName());
        // The camera intent carries the fix latitude as a double extra named latitude.
        assertEquals(22.5431, camera.getDoubleExtra("latitude", 0), 1e-9);

        // A server error carries no position: locating still finds the last fix.
        BDLocation error = new BDLocation();
        // The field is set by reflection and the error handed straight to the page's listener,
        // bypassing the location client.
        ReflectionHelpers.setField(error, "locType", BDLocation.TypeServerError);
        activity.locationListener.onReceiveLocation(error);
        activity.findViewById(R.id.fb).performClick();
        assertEquals(22.5431, map.getMapStatus().target.latitude, 1e-9);
    }
}
