/*
 * Receives GCM push intents on the IntentService worker thread and turns each data message into a
 * stored log entry, a broadcast and a system notification. parsePushData flattens the bundle into
 * a map with dotted keys such as "blackbox.uuid", and saveEntry and showNotification read those
 * same keys, so a key renamed in one place must be renamed in all three. Work happens only when
 * the message carries extras and a session id is present. trimDatabase runs before saveEntry so
 * that the new row is added after the table is cut back. The wake lock taken by the wakeful
 * receiver is released at the end of every intent, whichever branch was taken.
 */
package com.jaltato.thinkwarecloud;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.database.DatabaseManager;
import com.jaltato.thinkwarecloud.network.entry.EntryBase;
import com.jaltato.thinkwarecloud.network.entry.PushEmergencyEntry;
import com.jaltato.thinkwarecloud.network.entry.PushGeoFenceEntry;
import com.jaltato.thinkwarecloud.network.entry.PushParkingShockEntry;
import com.jaltato.thinkwarecloud.network.entry.PushShockVideoEntry;
import com.jaltato.thinkwarecloud.util.Logger;
import com.jaltato.thinkwarecloud.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends IntentService {

  private final String logTag = GCMIntentService.class.getSimpleName();

  /**
   * Stays null until the first push that arrives while a session exists, then is kept and reused
   * for later intents handled by this service instance.
   */
  private DatabaseManager databaseManager;

  /**
   * This is used as the notification intent action, the notification group key and the package the
   * broadcast is sent to.
   */
  private static final String packageName = "com.jaltato.thinkwarecloud";

  /**
   * Used both to create the O+ channel and to bind each notification to it, so both sites must
   * share this one value.
   */
  private final String channelId = "THINKWARE_CLOUD_CHANNEL_ID";

  private final String channelName = "THINKWARE_CLOUD_CHANNEL_NAME";

  private int baseRequestCode = 1000;

  //최대 50개까지 저장합니다.
  private final int recordLimit = 50;

  /**
   * IntentService uses the string passed here only to name its worker thread, read from the
   * gcm_project_id resource through the application context.
   */
  public GCMIntentService() {
    super(DashcamApplication
        .getContext()
        .getString(R.string.gcm_project_id));
  }

  /**
   * 서버에서 넘어온 Push 정보 데이터를 파싱 후 본 서비스 클래스에서 사용가능하게 세팅한다.
   *
   * @param extras : GCM 메세지
   */
  private HashMap<String, String> parsePushData(Bundle extras) {
    Logger.d(logTag, "setPushData()");
    // Holds only the keys matched below, and any other bundle key is logged and dropped. A key
    // sent twice in one bundle cannot happen, so each map entry is written at most once per nested
    // object.
    HashMap<String, String> mapData = new HashMap<>();

    for (String key : extras.keySet()) {
      Logger.v(logTag, "key : " + key);
      // Every value is turned into a String, so the nested objects below arrive as JSON text and
      // are parsed again.
      String value = extras.get(key).toString();
      Logger.v(logTag, "value : " + value);

      if (TextUtils.equals(key, "version")) {
        mapData.put("version", value);
      } else if (TextUtils.equals(key, "type")) {
        mapData.put("type", value);
      } else if (TextUtils.equals(key, "title")) {
        mapData.put("title", value);
      } else if (TextUtils.equals(key, "message")) {
        mapData.put("message", value);
      } else if (TextUtils.equals(key, "dateTime")) {
        mapData.put("dateTime", value);
      } else if (TextUtils.equals(key, "blackbox")) {
        String blackbox_uuid = "";
        String blackbox_model = "";
        String blackbox_nickname = "";

        // The fields are read in order, so if "model" is missing the uuid already read is kept and
        // model and nickname stay empty.
        try {
          JSONObject jsonObject = new JSONObject(value);
          blackbox_uuid = jsonObject.getString("uuid");
          blackbox_model = jsonObject.getString("model");
          blackbox_nickname = jsonObject.getString("nickname");
        } catch (JSONException e) {
          e.printStackTrace();
        }

        // These keys are written even when parsing fails, so later code finds "" rather than null
        // for a bundle that had a blackbox entry.
        mapData.put("blackbox.uuid", blackbox_uuid);
        mapData.put("blackbox.model", blackbox_model);
        mapData.put("blackbox.nickname", blackbox_nickname);
      } else if (TextUtils.equals(key, "geofence")) {
        String geofence_name = "";
        String geofence_lat = "";
        String geofence_lng = "";
        String geofence_radius = "";
        String geofence_notificationType = "";
        String geofence_state = "";
        String geofence_id = "";

        // Same partial-read rule as the blackbox block: fields read before the first missing or
        // bad one keep their values.
        try {
          JSONObject jsonObject = new JSONObject(value);
          geofence_name = jsonObject.getString("name");
          geofence_lat = jsonObject.getString("lat");
          geofence_lng = jsonObject.getString("lng");
          geofence_radius = jsonObject.getString("radius");
          geofence_notificationType = jsonObject.getString("notificationType");
          geofence_state = jsonObject.getString("state");
          geofence_id = jsonObject.getString("id");
        } catch (JSONException e) {
          e.printStackTrace();
        }

        mapData.put("geofence.name", geofence_name);
        mapData.put("geofence.lat", geofence_lat);
        mapData.put("geofence.lng", geofence_lng);
        mapData.put("geofence.radius", geofence_radius);
        mapData.put("geofence.notificationType", geofence_notificationType);
        mapData.put("geofence.state", geofence_state);
        mapData.put("geofence.id", geofence_id);
      } else if (TextUtils.equals(key, "emergency")) {
        String dateTime = "";
        String uuid = "";
        String deviceMode = "";
        String alert = "";
        String lat = "";
        String lng = "";
        String azimuth = "";
        String speed = "";
        String gPeak = "";
        String eCall = "";
        // Any emergency field not reached before a JSONException stays "", and all ten keys are
        // still put into the map.
        try {
          JSONObject jsonObject = new JSONObject(value);
          dateTime = jsonObject.getString("dateTime");
          uuid = jsonObject.getString("uuid");
          deviceMode = jsonObject.getString("deviceMode");
          alert = jsonObject.getString("alert");
          lat = jsonObject.getString("lat");
          lng = jsonObject.getString("lng");
          azimuth = jsonObject.getString("azimuth");
          speed = jsonObject.getString("speed");
          gPeak = jsonObject.getString("gPeak");
          eCall = jsonObject.getString("eCall");
        } catch (JSONException e) {
          e.printStackTrace();
        }

        mapData.put("emergency.dateTime", dateTime);
        mapData.put("emergency.uuid", uuid);
        mapData.put("emergency.deviceMode", deviceMode);
        mapData.put("emergency.alert", alert);
        mapData.put("emergency.lat", lat);
        mapData.put("emergency.lng", lng);
        mapData.put("emergency.azimuth", azimuth);
        mapData.put("emergency.speed", speed);
        mapData.put("emergency.gPeak", gPeak);
        mapData.put("emergency.eCall", eCall);
      } else if (TextUtils.equals(key, "record")) {
        String recordFileName = "";
        String recordPlayUrl = "";
        // Both record keys are written even when the JSON fails, which the video intent extras in
        // showNotification then pass on as "".
        try {
          JSONObject jsonObject = new JSONObject(value);
          recordFileName = jsonObject.getString("recordFileName");
          recordPlayUrl = jsonObject.getString("recordPlayUrl");
        } catch (JSONException e) {
          e.printStackTrace();
        }

        mapData.put("record.recordFileName", recordFileName);
        mapData.put("record.recordPlayUrl", recordPlayUrl);
      }
    }

    return mapData;
  }

  /**
   * 주어진 정량만큼 DB log를 지우는 함수.
   */
  private void trimDatabase() {
    // Reads every stored notification row, and each row map carries its "_id" used for deletion.
    ArrayList<HashMap<String, String>> mapLogList = databaseManager.requestDataBase(DatabaseManager.SELECT_NOTIFICATION, null);

    // With fewer than recordLimit rows there is room for the new entry, so nothing is deleted.
    if (mapLogList == null || mapLogList.size() < recordLimit) {
      return;
    }
    Logger.d("PUSH_DB", "get db size = " + mapLogList.size());
    deleteExcessRecords(mapLogList);
  }

  /**
   * 리스트의 뒤쪽 항목부터 삭제하여 앞쪽 49개만 남기는 함수.
   */
  private void deleteExcessRecords(ArrayList<HashMap<String, String>> mapLogList) {
    int size = mapLogList.size();

    // Deletes from the last index down to index recordLimit - 1, keeping indexes 0 to 48. For 50
    // rows only index 49 goes, for 53 rows indexes 52 to 49 go, leaving 49 either way so the
    // insert that follows brings the count back to 50.
    for (int i = size - 1; i > recordLimit - 2; i--) {
      databaseManager.requestDataBase(DatabaseManager.DELETE_NOTIFICATION, mapLogList.get(i).get("_id"));
    }
  }

  /**
   * 서버에서 넘어온 Push 데이터를 Push 타입에 따라 DB에 수신/저장한다.
   *
   * @param mapData : GCM 메세지
   */
  private void saveEntry(HashMap<String, String> mapData) {
    //entry 설정
    EntryBase pushEntry = null;

    // Stays "" unless the type is one of the five known codes.
    String inData = "";

    // The first switch leaves inData empty for any type other than 01 to 05, so the second switch
    // falls to default and nothing is stored. A missing type throws here, because a switch on a
    // null String fails.
    switch (mapData.get("type")) {
      case "01":
        inData = "01";
        break;
      case "02":
        inData = "02";
        break;
      case "03":
        inData = "03";
        break;
      case "04":
        inData = "04";
        break;
      case "05":
        inData = "05";
        break;
    }

    switch (inData) {

      // Geofence pushes also store the geofence name as the entry's address.
      case "01": {
        pushEntry = new PushGeoFenceEntry();

        pushEntry.setValue("version", mapData.get("version"));
        pushEntry.setValue("type", mapData.get("type"));
        pushEntry.setValue("title", mapData.get("title"));
        pushEntry.setValue("message", mapData.get("message"));
        pushEntry.setValue("dateTime", mapData.get("dateTime"));
        pushEntry.setValue("blackbox_uuid", mapData.get("blackbox.uuid"));
        pushEntry.setValue("blackbox_nickname", mapData.get("blackbox.nickname"));
        pushEntry.setValue("blackbox_model", mapData.get("blackbox.model"));
        pushEntry.setValue("geofence_id", mapData.get("geofence.id"));
        pushEntry.setValue("geofence_name", mapData.get("geofence.name"));
        pushEntry.setValue("geofence_radius", mapData.get("geofence.radius"));
        pushEntry.setValue("geofence_notificationType", mapData.get("geofence.notificationType"));
        pushEntry.setValue("geofence_state", mapData.get("geofence.state"));
        pushEntry.setValue("geofence_lat", mapData.get("geofence.lat"));
        pushEntry.setValue("geofence_lng", mapData.get("geofence.lng"));
        pushEntry.setValue("address", mapData.get("geofence.name"));
        pushEntry.setValue("is_new", "Y");
        break;
      }

      case "02": {
        pushEntry = new PushEmergencyEntry();

        pushEntry.setValue("version", mapData.get("version"));
        pushEntry.setValue("type", mapData.get("type"));
        pushEntry.setValue("title", mapData.get("title"));
        pushEntry.setValue("message", mapData.get("message"));
        pushEntry.setValue("dateTime", mapData.get("dateTime"));
        pushEntry.setValue("blackbox_uuid", mapData.get("blackbox.uuid"));
        pushEntry.setValue("blackbox_nickname", mapData.get("blackbox.nickname"));
        pushEntry.setValue("blackbox_model", mapData.get("blackbox.model"));
        pushEntry.setValue("emergency_datetime", mapData.get("emergency.dateTime"));
        pushEntry.setValue("emergency_uuid", mapData.get("emergency.uuid"));
        pushEntry.setValue("emergency_devicemode", mapData.get("emergency.deviceMode"));
        pushEntry.setValue("emergency_alert", mapData.get("emergency.alert"));
        pushEntry.setValue("emergency_lat", mapData.get("emergency.lat"));
        pushEntry.setValue("emergency_lng", mapData.get("emergency.lng"));
        pushEntry.setValue("emergency_azimuth", mapData.get("emergency.azimuth"));
        pushEntry.setValue("emergency_speed", mapData.get("emergency.speed"));
        pushEntry.setValue("emergency_gPeak", mapData.get("emergency.gPeak"));
        pushEntry.setValue("emergency_eCall", mapData.get("emergency.eCall"));
        pushEntry.setValue("is_new", "Y");
        break;
      }

      case "03":
      // Types 03 and 05 share the shock video entry and the same record fields.
      case "05": {
        pushEntry = new PushShockVideoEntry();

        pushEntry.setValue("version", mapData.get("version"));
        pushEntry.setValue("type", mapData.get("type"));
        pushEntry.setValue("title", mapData.get("title"));
        pushEntry.setValue("message", mapData.get("message"));
        pushEntry.setValue("dateTime", mapData.get("dateTime"));
        pushEntry.setValue("blackbox_uuid", mapData.get("blackbox.uuid"));
        pushEntry.setValue("blackbox_nickname", mapData.get("blackbox.nickname"));
        pushEntry.setValue("blackbox_model", mapData.get("blackbox.model"));
        pushEntry.setValue("record_filename", mapData.get("record.recordFileName"));
        pushEntry.setValue("record_playurl", mapData.get("record.recordPlayUrl"));
        pushEntry.setValue("is_new", "Y");
        break;
      }

      case "04": {
        // Type 04 stores the same fields as 03 and 05 but in a parking shock entry.
        pushEntry = new PushParkingShockEntry();

        pushEntry.setValue("version", mapData.get("version"));
        pushEntry.setValue("type", mapData.get("type"));
        pushEntry.setValue("title", mapData.get("title"));
        pushEntry.setValue("message", mapData.get("message"));
        pushEntry.setValue("dateTime", mapData.get("dateTime"));
        pushEntry.setValue("blackbox_uuid", mapData.get("blackbox.uuid"));
        pushEntry.setValue("blackbox_nickname", mapData.get("blackbox.nickname"));
        pushEntry.setValue("blackbox_model", mapData.get("blackbox.model"));
        pushEntry.setValue("record_filename", mapData.get("record.recordFileName"));
        pushEntry.setValue("record_playurl", mapData.get("record.recordPlayUrl"));
        pushEntry.setValue("is_new", "Y");
        break;
      }

      default: {
        break;
      }
    }

    // pushEntry is null only in the default case, so unknown types never reach the insert.
    if (pushEntry != null) {
      //수신한 Push 데이터를 DB에 저장함.
      databaseManager.requestDataBase(DatabaseManager.INSERT_NOTIFICATION, pushEntry);
    }
  }

  private void createNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }

    NotificationManager notificationManager = (NotificationManager) DashcamApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    // An existing channel is left as it is, so edits here to the name, description or importance
    // do not reach devices where the channel was already made.
    if (notificationManager.getNotificationChannel(channelId) == null) {
      NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
      channel.setDescription(getString(R.string.app_name));
      channel.setShowBadge(false);
      notificationManager.createNotificationChannel(channel);
    }
  }

  /**
   * Push 메세지를 수신하여 화면에 표시함.
   */
  private void showNotification(HashMap<String, String> mapData) {
    createNotificationChannel();

    // The action string is the package name, so the PendingIntent opens whichever activity
    // declares that action.
    Intent it = new Intent(packageName);
    String callValue;

    // Only types 03 to 05 carry the video URL, file name, nickname and type, and "call" tells the
    // receiver which kind of push opened it.
    if (TextUtils.equals(mapData.get("type"), "03") || TextUtils.equals(mapData.get("type"), "04")
        || TextUtils.equals(mapData.get("type"), "05")) {
      callValue = "notification_video";
      it.putExtra("remote_video_url", mapData.get("record.recordPlayUrl"));
      it.putExtra("remote_video_name", mapData.get("record.recordFileName"));
      it.putExtra("remote_video_bb_nick_name", mapData.get("blackbox.nickname"));
      it.putExtra("remote_video_type", mapData.get("type"));
    } else {
      callValue = "notification";
    }

    it.putExtra("call", callValue);
    it.putExtra("uuid", mapData.get("blackbox.uuid"));
    // With CLEAR_TOP and SINGLE_TOP a running instance of the target activity receives these
    // extras as a new intent instead of a second copy being started, and NEW_TASK is needed
    // because the intent is sent from a service.
    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    String message;
    String type = mapData.get("type");
    if (TextUtils.equals(type, "01")) {
      // Geofence pushes add a second line with the geofence name, the radius label and the radius
      // formatted by Util.getRadiusData. Every other type shows only the nickname in brackets
      // followed by the message.
      message = "[" + mapData.get("blackbox.nickname") + "]" + mapData.get("message") + "\n" + mapData.get("geofence.name") + getResources().getString(R.string.radius) + Util.getRadiusData(mapData.get("geofence.radius"));
    } else {
      message = "[" + mapData.get("blackbox.nickname") + "]" + mapData.get("message");
    }

    // The characters of dateTime from index 8 on must parse as an int. For a 14-character value
    // ending in "123045" the id is 123045, so two pushes sharing that suffix reuse one
    // notification slot.
    int notiId = Integer.valueOf(mapData.get("dateTime").substring(8));

    // The same id serves as the request code, so with FLAG_UPDATE_CURRENT a later push with an
    // equal id swaps the extras of the earlier pending intent instead of making a new one.
    PendingIntent contentIntent = PendingIntent.getActivity(
        GCMIntentService.this,
        notiId,
        it,
        PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
    style.setBigContentTitle(mapData.get("title")).bigText(message);

    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    NotificationCompat.Builder notificationBuilder;
    // On O and later the builder must name a channel or the notification is not shown, and each
    // notification is also marked as the summary of the package-named group.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationBuilder = new NotificationCompat.Builder(this, channelId);

      // 채널 id 속성 추가
      notificationBuilder.setChannelId(channelId);

      // 그룹 속성 추가
      notificationBuilder.setGroupSummary(true);
      notificationBuilder.setGroup(packageName);
    } else {
      notificationBuilder = new NotificationCompat.Builder(this);
    }

    int drawableId = R.drawable.launcher_icon;
    // From P on a separate status bar drawable is used, and the large icon still uses the launcher
    // icon on all versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      drawableId = R.drawable.app_icon_statusbar_over_p_for_cloud;
    }

    // The ticker uses the one-line form without the geofence details, while the collapsed text and
    // the big text style both show the full message.
    notificationBuilder.setTicker("[" + mapData.get("blackbox.nickname") + "]" + mapData.get("message"))
        .setWhen(System.currentTimeMillis())
        .setContentTitle(mapData.get("title"))                          //펼치기 전 보이는 Title
        .setContentText(message)                                        //펼치기 전 보이는 Text
        .setStyle(style)                                                //펼친 후 보이는 Title/Text
        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.launcher_icon))
        .setAutoCancel(true)
        .setSound(defaultSoundUri)
        .setContentIntent(contentIntent)
        .setSmallIcon(drawableId);

    // N 버전 이상의 단말기에서는 그룹 속성을 추가해 준다.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      notificationBuilder.setGroup(packageName);
    }

    // Posting with notiId replaces any notification already showing under that id rather than
    // adding a second one.
    NotificationManagerCompat.from(GCMIntentService.this).notify(notiId, notificationBuilder.build());
  }

  /**
   * GCM 메세지를 데이터를 분석하는 메소드
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    Logger.d(logTag, "onHandleIntent()");
    Bundle extras = intent.getExtras();
    String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);

    // Only data messages with extras are handled, and other GCM message types go straight to
    // releasing the wake lock.
    if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
      //Push 전달 받는 부분
      HashMap<String, String> mapData = parsePushData(extras);

      //세션이 만료된 경우 데이터를 저장하지 않음
      String sessionId = RuntimeEnv.getInstance(this).getSessionId();
      // An empty session id skips storing, broadcasting and notifying all at once.
      if (!TextUtils.isEmpty(sessionId)) {
        //DB 매니저를 가져옴.
        if (databaseManager == null) {
          databaseManager = DatabaseManager.getSingleton(this);
        }

        //Push DB 저장함.
        trimDatabase();
        // Called after trimDatabase so the new row is counted against the limit only after older
        // rows are removed.
        saveEntry(mapData);

        // Types 03 to 05 are sent to this app's own receivers with the type extra. Every other
        // type goes out as an implicit broadcast without it.
        Intent startIntent = new Intent("com.jaltato.thinkwarecloud.ACTION_PUSH");
        // Types 03 to 05 are limited to this package's receivers and carry the type extra.
        if (mapData.get("type").equals("03")) {
          startIntent.putExtra("type", "03");
          startIntent.setPackage(packageName);
        } else if (mapData.get("type").equals("04")) {
          startIntent.putExtra("type", "04");
          startIntent.setPackage(packageName);
        } else if (mapData.get("type").equals("05")) {
          startIntent.putExtra("type", "05");
          startIntent.setPackage(packageName);
        }
        // The broadcast goes out before the notification is posted, and both happen only after the
        // entry was saved.
        sendBroadcast(startIntent);
        showNotification(mapData);
      }
    }

    // Kept outside both ifs so the wake lock taken by the wakeful receiver is released for every
    // intent, including ignored or session-less ones.
    WakefulBroadcastReceiver.completeWakefulIntent(intent);
  }
}
