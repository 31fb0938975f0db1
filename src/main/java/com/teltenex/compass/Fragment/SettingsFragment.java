/*
 * Builds the settings page: it wires its rows and buttons to analytics events, web pages,
 * activities and an update check, and shows a looping calibration guide overlay. onCreateView must
 * run first, because onActivityCreated reads every view from the inflated rootView and creates the
 * sensor manager that onResume and onPause use. The update check runs on a worker thread and hands
 * its outcome back through messageHandler as one of three codes. The orientation and magnetic
 * sensors both feed onSensorChanged, where a tilt of the device hides the calibration overlay.
 */
package com.teltenex.compass.Fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.teltenex.compass.HelpActivity;
import com.teltenex.compass.R;
import com.teltenex.compass.WebViewActivity;
import com.teltenex.compass.activity.FeedBackActivity;
import com.teltenex.compass.b.AppUrls;
import com.teltenex.compass.c.PreferencesStore;
import com.teltenex.compass.altitude.DeviceIdUtils;
import com.teltenex.compass.altitude.AppInfo;
import com.teltenex.compass.altitude.DeviceUtils;
import com.teltenex.compass.altitude.NetworkUtils;
import com.teltenex.compass.services.DownLoadManagerService;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Acts as the click listener for the plain rows and as the listener for both sensors; the buttons
 * use their own anonymous listeners.
 */
public class SettingsFragment extends Fragment implements SensorEventListener,View.OnClickListener{
	private View rootView;
	private Button compassToggle, calibrateButton, closeButton, rateButton;
	/**
	 * Holds the stored compass-run flag that the toggle reads and flips.
	 */
	PreferencesStore compassConfig;
	private TextView versionText;
	private Sensor orientationSensor, magneticSensor;
	private SensorManager sensorManager;
	private RelativeLayout calibrationLayout, updateLayout;
	private ImageView guideImage;
	/**
	 * Shared by the close button, the calibrate button and onSensorChanged, which all start or
	 * stop the same animation.
	 */
	private AnimationDrawable frameAnimation;
	private Vibrator vibrator;
	RelativeLayout helpLayout;
	private PackageInfo packageInfo;
	//版本更新地址
	private String downloadUrl;
	/**
	 * Frame order here is the order the guide plays in.
	 */
	int[] frameIds = { R.drawable.calibration0,
					   R.drawable.calibration1,
					   R.drawable.calibration2,
					   R.drawable.calibration3,
					   R.drawable.calibration4,
					   R.drawable.calibration5,
					   R.drawable.calibration6 };
	public SettingsFragment() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both sensors are looked up once here and registered and unregistered in onResume and
		// onPause.
		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		versionText = (TextView) rootView.findViewById(R.id.startup_version);
		//意见反馈
		View feedbackLayout = rootView.findViewById(R.id.relativeLayout_feedback);
		//隐私条款
		View privacyLayout = rootView.findViewById(R.id.relativeLayout_Privacy);
		//载入协议
		View functionIntroductionLayout = rootView.findViewById(R.id.relativeLayout_functionIntroduction);
		//合作伙伴
		View partnersLayout = rootView.findViewById(R.id.relativeLayout_Partners);
		// 个人信息收集
		View informationLayout = rootView.findViewById(R.id.relativeLayout_PersonalInformation);

		feedbackLayout.setOnClickListener(this);
		privacyLayout.setOnClickListener(this);
		functionIntroductionLayout.setOnClickListener(this);
		partnersLayout.setOnClickListener(this);
		informationLayout.setOnClickListener(this);

		// If the package lookup fails, the stack trace is printed and packageInfo keeps its
		// earlier value.
		PackageManager packageManager = getActivity().getPackageManager();
		try {
			packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// 启动后台更新服务
		if (serviceIntent == null){
			// The background service is started at most once per fragment instance, because
			// serviceIntent is set here and never cleared.
			serviceIntent = new Intent(getContext(), DownLoadManagerService.class);
			getContext().startService(serviceIntent);
		}
		updateLayout  = (RelativeLayout) rootView.findViewById(R.id.relativeLayout_checkUpdate);
		updateLayout.setOnClickListener(this);
		helpLayout = (RelativeLayout)rootView.findViewById(R.id.relativeLayout_Help);
		helpLayout.setOnClickListener(this);
		String version = packageInfo.versionName;
		versionText.setText("V" + version);
		//其他引导
		compassToggle = (Button) rootView.findViewById(R.id.setting_compass_toggle);
		compassConfig = new PreferencesStore(this.getContext());
		compassToggle = (Button) rootView.findViewById(R.id.setting_compass_toggle);
		// The toggle's background reflects the stored flag at the time the page is built.
		if (compassConfig.isCompassRun()) {
			compassToggle.setBackgroundResource(R.drawable.liuchao_setting_compass_open);
		} else {
			compassToggle.setBackgroundResource(R.drawable.liuchao_setting_compass_close);
		}
		// Each tap flips the stored flag, redraws the button from the new value and sends a
		// broadcast with the "doudou_compass_run" action and no extras.
		compassToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//百度统计--指针转动中
				StatService.onEvent(getContext(), "指针转动", "指针转动");
				compassConfig.setCompassRun(!compassConfig.isCompassRun());
				if (compassConfig.isCompassRun()) {
					compassToggle.setBackgroundResource(R.drawable.liuchao_setting_compass_open);
				} else {
					compassToggle.setBackgroundResource(R.drawable.liuchao_setting_compass_close);
				}
				Intent intent = new Intent("doudou_compass_run");
				getActivity().sendBroadcast(intent);
			}
		});

		calibrationLayout = (RelativeLayout) rootView.findViewById(R.id.fr_calibration);
		// An empty listener makes the overlay clickable, so taps on it are consumed instead of
		// reaching the views beneath.
		calibrationLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		guideImage = (ImageView) rootView.findViewById(R.id.seven_frames);
		closeButton = (Button) rootView.findViewById(R.id.btn_close);
		calibrateButton = (Button) rootView.findViewById(R.id.btn_calibrate);
		/**
		 * 播放图片动画
		 */
		frameAnimation = new AnimationDrawable();
		// Adds all seven frames at 200 ms each, on the main thread that starts and stops the
		// animation, so one loop of the guide lasts 1.4 seconds; the bound must match
		// frameIds.length.
		for (int i = 0; i < 7; i++)
		{
			frameAnimation.addFrame(getResources().getDrawable(frameIds[i]), 200);
			frameAnimation.setOneShot(false);
			guideImage.setImageDrawable(frameAnimation);
		}
		// Closing stops the animation before hiding the overlay, so it does not keep cycling
		// frames while hidden.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frameAnimation.stop();
				calibrationLayout.setVisibility(View.GONE);
			}
		});

		// The isRunning check keeps a second tap from restarting an animation that is already
		// playing.
		calibrateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//百度统计--校准指南针
				StatService.onEvent(getContext(), "校准指南针", "校准指南针");
				calibrationLayout.setVisibility(View.VISIBLE);
				if (!frameAnimation.isRunning())
				{
					frameAnimation.start();
				}
			}
		});
		rateButton =(Button) rootView.findViewById(R.id.setting_rate_toggle);
		// After opening the market page, the tap records openCount as 3 and clickComment as true
		// in the private "comment_event" preferences.
		rateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//百度统计--给个好评
				StatService.onEvent(getContext(), "给个好评", "给个好评");
				DeviceUtils.openChannelMarket(getContext());
				SharedPreferences share = getContext().getSharedPreferences("comment_event",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = share.edit();
				editor.putInt("openCount",3);
				editor.putBoolean("clickComment", true);
				editor.apply();
			}
		});

		// Runs last, so every other view is already wired when the hidden version panel is set up.
		setupVersionInfo();
	}

	@Override
	public void onClick(View v) {
		// Handles only the rows registered with this; any other id falls through with no action.
		switch (v.getId()) {
			case R.id.relativeLayout_checkUpdate:
				//百度统计--检查更新
				StatService.onEvent(getContext(), "检查更新", "检查更新");
				// The endpoint is fixed here; checkUpdate first checks that a network is
				// available.
				checkUpdate("http://www.vendor.example:8080/ddn_app/AppUpdate");
				break;
			case R.id.relativeLayout_feedback:
				//意见反馈
				Intent feedBackIntent=new Intent(getContext(), FeedBackActivity.class);
				startActivity(feedBackIntent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				break;
			case R.id.relativeLayout_Help:
				//百度统计--帮助须知
				StatService.onEvent(getContext(), "帮助须知", "帮助须知");
				Intent helpIntent = new Intent(getContext(),HelpActivity.class);
				startActivity(helpIntent);
				break;
			case R.id.relativeLayout_Privacy:
				// The channel name read from manifest meta-data and a fixed aidx tag are appended
				// after "source=". The partners and personal-information rows below build their
				// URLs the same way.
				String url = AppUrls.getPrivacyUrl() + "source=" + DeviceUtils.readMetaData(getContext(), "BaiduMobAd_CHANNEL") + "&aidx=14_";
				WebViewActivity.start(getContext(),url);
				break;
			case R.id.relativeLayout_functionIntroduction:
				// 载入协议
				WebViewActivity.start(getContext(),"http://www.vendor.example/zhongli/userAgreement.html");
				break;
			case R.id.relativeLayout_Partners:
				String partnersUrl = AppUrls.getPartnersInfoUrl() + "source=" + DeviceUtils.readMetaData(getContext(), "BaiduMobAd_CHANNEL") + "&aidx=14_";
				WebViewActivity.start(getContext(),partnersUrl);
				break;
			case R.id.relativeLayout_PersonalInformation:
				String personUrl = AppUrls.getPersonalInfoCollectUrl() + "source=" + DeviceUtils.readMetaData(getContext(), "BaiduMobAd_CHANNEL") + "&aidx=14_";
				WebViewActivity.start(getContext(),personUrl);
				break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates without attaching to container; the fragment manager adds the returned view
		// itself.
		rootView = LayoutInflater.from(this.getContext()).inflate(
				R.layout.fragment_settings, container, false);
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		//百度统计--设置结束
		StatService.onEventEnd(getContext(), "设置", "设置");
		//百度统计--指南针结束
		StatService.onEventEnd(getContext(), "指南针", "指南针");
		//百度统计--水平仪结束
		StatService.onEventEnd(getContext(), "水平仪", "水平仪");
		// One call removes this listener from both sensors.
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Orientation events arrive at the faster game rate, magnetic ones at the normal rate, and
		// both land in onSensorChanged.
		sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Each reading from either sensor is checked against the same gesture thresholds.
		float X = 0, Y = 0, Z = 0;
		float[] values = event.values;
		// For example, values (-3, 10, 20) match, since X is below 0, Y above 5 and Z above 15.
		// Values (2, 10, 20) fail on X, and nothing changes.
		X = values[0];
		Y = values[1];
		Z = values[2];
		//为了方便  是用负数 判断  构成V字形做手势
		if (X < 0 && Y > 5 && Z > 15) {
			frameAnimation.stop();
			// The vibration of 500 ms fires only if the overlay was showing, so repeated matching
			// readings after it is hidden stay silent.
			if (calibrationLayout.getVisibility() == View.VISIBLE) {
				vibrator.vibrate(500);
			}
			calibrationLayout.setVisibility(View.GONE);   
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int i) {

	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		// Matches the analytics timer to whether the page is the one currently shown; onPause also
		// ends it.
		if (isVisibleToUser) {
			//百度统计--设置开始
			StatService.onEventStart(getContext(), "设置", "设置");
		}else {
			//百度统计--设置结束
			StatService.onEventEnd(getContext(), "设置", "设置");
		}
	}
	/**
	 * Starts null so the first onActivityCreated launches the download service.
	 */
	private Intent serviceIntent = null;
	/**
	 * Built with the looper of the thread that constructs the fragment, so handleMessage runs
	 * there even though the worker thread posts to it.
	 */
	private Handler messageHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			// A reply that comes after the page has left its activity has no one to tell.
			if (getContext() == null) {
				return true;
			}
			// Codes come from checkUpdate: 45 for a failed request, 50 when the app is already up
			// to date and 55 when a newer version exists.
			switch (message.what) {
				// 网络请求失败
				case 45:
					Toast.makeText(getContext(), getContext().getResources().getString(R.string.auto_net_failed), Toast.LENGTH_SHORT).show();
					break;
				// 已是最新版本
				case 50:
					Toast.makeText(getContext(), getContext().getResources().getString(R.string.update_conplete), Toast.LENGTH_SHORT).show();
					break;
				// 有新版本
				case 55:
					DeviceUtils.openChannelMarket(getContext());
					break;
				default:
					break;
			}
			return true;
		}
	});
	/**
	 * 	检查更新
	 */
	protected void checkUpdate(final String url) {
	// 是否有网络，做出相应提示
		if (!NetworkUtils.isNetworkAvailable(getContext())) {
			Toast.makeText(getContext(), "请检查网络状态", Toast.LENGTH_SHORT).show();
			return;
		}
		// Network I/O runs on a new thread, and each outcome is reported only as a message code.
		new Thread(new Runnable() {
			@Override
			public void run() {
			try {
				URL updateUrl = new URL(url);
				HttpURLConnection connection = (HttpURLConnection) updateUrl.openConnection();
				// The connection may wait up to 10 s to connect and 30 s per read. A timeout
				// throws, which ends in code 45.
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(30000);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setInstanceFollowRedirects(true);
				connection.setRequestProperty("Charset", "utf-8");
				int versionCode = DeviceUtils.getVersionCode(getContext());
				// For version code 7 the body is "aidx=14_&apkname=<package
				// name>&currentversion=7".
				String request = "aidx=" + 14 + "_&apkname=" + getContext().getPackageName() + "&currentversion=" + versionCode;
				connection.setRequestProperty("Content-Length", String.valueOf(request.length()));
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.connect();//链接地址
				DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
				// writeBytes sends the low byte of each char, which matches the declared length
				// for ASCII text.
				outputStream.writeBytes(request);
				outputStream.flush();
				outputStream.close();
				// Only HTTP 200 is parsed. Any other status skips to the code 45 message below.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				//准备读取网络连接
					InputStream inputStream = connection.getInputStream();
					byte[] buffer = new byte[1024];
					int len;
					StringBuilder sb = new StringBuilder();
					while ((len = inputStream.read(buffer)) != -1) {
						sb.append(new String(buffer, 0, len));
					}
					inputStream.close();
					JSONObject jsonObject = new JSONObject(sb.toString());
					// optInt gives 0 when "isUpdate" is missing or not numeric, so such a reply
					// counts as up to date and sends 50.
					int update = jsonObject.optInt("isUpdate");
					if (update == 1)// 1 有更新
					{
						// The apkUrl value is kept in downloadUrl, then code 55 asks the main
						// thread to open the market page.
						downloadUrl = String.valueOf(jsonObject.opt("apkUrl"));
						messageHandler.sendEmptyMessage(55);
						return;
					} else {
						messageHandler.sendEmptyMessage(50);
						return;
					}
				}
				// Reached only for non-200 responses, because both parsed outcomes return early.
				messageHandler.sendEmptyMessage(45);
			} catch (Exception e) {
				// Covers bad URLs, I/O errors and malformed JSON alike.
				messageHandler.sendEmptyMessage(45);
				e.printStackTrace();
			}
			}
		}).start();
	}
	private void setupVersionInfo() {
		RelativeLayout versionLayout = (RelativeLayout) rootView.findViewById(R.id.id_version_layout);
		TextView versionInfoText = (TextView) rootView.findViewById(R.id.id_version_info);
		// 连续点击五次后显示版本信息
		TextView versionTrigger = (TextView) rootView.findViewById(R.id.version_trigger);

		String temp = null;
		// Index 1 is shown as the uuid and index 0 as the id type; a null array or one with fewer
		// than two entries gives empty text.
		String[] deviceId = DeviceIdUtils.getDeviceId(getContext());
		if(deviceId != null && deviceId.length > 1) {
			temp = "uuid：" + deviceId[1]
					+ "\nidType：" + deviceId[0];
		} else {
			temp = "";
		}
		final String deviceTextCopy = temp;

		// The panel starts hidden on every page build, whatever tapCount already holds.
		versionLayout.setVisibility(View.GONE);
		versionTrigger.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// tapCount is never reset, so from the fifth tap on, each tap shows the panel
				// again and rebuilds its text from AppInfo.
				tapCount ++;
				if (tapCount >= 5) {
					versionLayout.setVisibility(View.VISIBLE);
					versionInfoText.setText("VersionCode : " + AppInfo.getVersionCode() + "\n"
							+ "VersionName" + " : " + AppInfo.getVersionName() + "\n"
							+ "渠道 : " + AppInfo.getChannel() + "\n"
							+ deviceTextCopy);
				}
			}
		});
	}
	/**
	 * Counts taps on the version trigger for the life of the fragment instance.
	 */
	int tapCount = 0; // 版本信息开关
}
