// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves. The renderer is not
// rebuilt: this view paints a plain backdrop in the map type's colour, the user's position as a
// dot and a line of text with the map's state; its second child is the zoom control.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import java.util.Locale;

public class MapView extends FrameLayout {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView stateText;
    private final BaiduMap map;

    public MapView(Context context, BaiduMapOptions options) {
        super(context);
        stateText = addChildren(context);
        map = new BaiduMap(this, options.mapStatus);
        refresh();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        stateText = addChildren(context);
        map = new BaiduMap(this, null);
        refresh();
    }

    private TextView addChildren(Context context) {
        setWillNotDraw(false);
        TextView text = new TextView(context);
        addView(text);
        addView(new ZoomControls(context), new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
        return text;
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * These lifecycle calls do nothing here; the SDK's view pauses, resumes and frees its map
     * renderer through them.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    void refresh() {
        boolean satellite = map.getMapType() == BaiduMap.MAP_TYPE_SATELLITE;
        MapStatus status = map.getMapStatus();
        stateText.setTextColor(satellite ? Color.WHITE : Color.BLACK);
        stateText.setText(String.format(Locale.US, "%s %.6f, %.6f 缩放 %.0f%s%s", satellite ? "卫星图" : "普通地图",
                status.target.latitude, status.target.longitude, status.zoom,
                map.isTrafficEnabled() ? " 路况" : "", map.isBaiduHeatMapEnabled() ? " 热力" : ""));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map.getMapType() == BaiduMap.MAP_TYPE_SATELLITE ? 0xFF2E7D32 : 0xFFF5E6C8);
        if (map.getLocationData() != null) {
            paint.setColor(0xFF1E88E5);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, 8 * getResources().getDisplayMetrics().density, paint);
        }
    }
}
