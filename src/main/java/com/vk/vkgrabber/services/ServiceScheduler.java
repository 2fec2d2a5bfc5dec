/*
 * Runs as a foreground service that checks, once a minute, every enabled posting task of every
 * stored account and selected group, and publishes a wall post when a task is due. onCreate takes
 * a partial wake lock, shows the foreground notification and starts a Timer whose task loads the
 * tasks through ScheduleLoader and passes each enabled one to runTaskIfDue. A due task becomes a
 * TaskRunner, whose inner classes form a chain of asynchronous steps, each created from the
 * previous step's callback and sharing data through the TaskRunner's fields: album lookup, photo
 * download, upload server request, upload, wall photo saving, a delay, an optional poll and the
 * wall post. The service stops itself once a tick finds no enabled task, and onDestroy then
 * cancels the timer and releases the wake lock.
 */
package com.vk.vkgrabber.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.vk.vkapi.AccountUtils;
import com.vk.vkapi.ApiRequest;
import com.vk.vkapi.ErrorLogger;
import com.vk.vkapi.execute.ApiKeys;
import com.vk.vkapi.polls.PollParams;
import com.vk.vkapi.wall.PostParams;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.attachments.AttachmentKeys;
import com.vk.vkgrabber.schedule.ScheduleLoader;
import com.vk.vkgrabber.grabber.GeneralClass;
import com.vk.vkgrabber.grabber.GrabberConstants2;
import com.vk.vkgrabber.grabber.VKGrabber;
import com.vk.vkgrabber.techExecute.FileDownloader;
import com.vk.vkgrabber.techExecute.FileUploader;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("Registered")
@SuppressWarnings("deprecation")
public class ServiceScheduler extends Service {
    /**
     * Set in onCreate before the timer starts, so every tick can read its parseSignatureInt values
     * in runTaskIfDue.
     */
    public GeneralClass application;
    /**
     * Created at the end of onCreate and cancelled in onDestroy; its single background thread runs
     * schedulerTask.
     */
    private Timer timer;
    @SuppressWarnings("WeakerAccess")
    public int notificationId = ServiceScheduler.class.hashCode();
    /**
     * Partial wake lock taken in onCreate and released in onDestroy, keeping the CPU running so
     * the minute checks go on with the screen off.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * Runs on the Timer thread, first at once and then a minute after each run ends; every run
     * rereads the accounts, their selected groups and their tasks, so settings saved elsewhere
     * take effect on the next tick.
     */
    private TimerTask schedulerTask = new TimerTask() {
        @Override
        public void run() {
            ErrorLogger.log(ErrorLogger.TAG, "Таймер выполняется", "");

            SharedPreferences sp = getSharedPreferences(AccountUtils.PREFS_NAME, Context.MODE_PRIVATE); // получаем данный профиля из настроечного файла

            boolean noTasks = true; // будет false, если хотя бы одна задача запланирована.
            for (String accounId : AccountUtils.getAccountIds(ServiceScheduler.this)) { // для каждого аккаунта
                // Groups are stored per account under GROUPS_PREFIX plus the account ID; a missing
                // entry yields an empty set, so that account adds no tasks.
                Set<String> selectedGroups = sp.getStringSet(GrabberConstants2.GROUPS_PREFIX+ accounId, new HashSet<String>());
                for (String groupId : selectedGroups) { // проверяем для всех выбранных групп

                    // Each row holds one task's settings as strings, keyed by setting name.
                    ArrayList<HashMap<String,String>> list = new ScheduleLoader(ServiceScheduler.this).loadTasks(accounId, groupId);
                    for (int i = 0; i < list.size(); i++) { // все запланированные задачи
                        HashMap<String,String> row = list.get(i);
                        // Only the exact string "1" counts as enabled; each row must carry
                        // taskEnabled for this check.
                        if(row.get("taskEnabled").equals("1")){ // проверяем все активированные
                            noTasks = false; // есть хоть одна задача
                            runTaskIfDue(accounId, groupId, row); // проверим, нужно ли сейчас её выполнить
                        }
                    }
                }
            }
            // stopSelf leads to onDestroy, which cancels the timer, so no later tick runs; a task
            // enabled afterwards needs the service started again.
            if(noTasks){// если вообще не нашлось включенных задач, закрыть эту службу
                ErrorLogger.log(ErrorLogger.TAG, "Задач нет, закрываем сервис", "");
                stopSelf();
            }
            ErrorLogger.log(ErrorLogger.TAG, "Таймер выполнился", "");
        }

        public void doNothing(){}
    };

    @Override
    public void onCreate() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ServiceScheduler.class.getName()); // устанавливаем параметры wakelock
        }
        // Acquired without a timeout, so it stays held until onDestroy releases it.
        wakeLock.acquire();
        application = (GeneralClass) getApplication();

        Notification.Builder builder = createNotificationBuilder();
        // Tapping the notification opens VKGrabber; FLAG_CANCEL_CURRENT replaces any earlier
        // pending intent with the same request code.
        builder.setSmallIcon(R.drawable.ic_scheduler)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.mipmap.ic))
                .setContentTitle(getResources().getString(R.string.schedulerNoticeTitle))
                .setContentText(getResources().getText(R.string.schedulerNoticeText))
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, VKGrabber.class),
                        PendingIntent.FLAG_CANCEL_CURRENT));
        // Priority matters on versions before API 26; from API 26 the channel's IMPORTANCE_HIGH
        // set in createNotificationBuilder applies instead.
        builder.setPriority(Notification.PRIORITY_HIGH);
        Notification note = builder.build();
        // Marks the service as foreground with this notification, which makes the system less
        // likely to kill it while tasks wait.
        startForeground(notificationId, note);
        timer = new Timer(); // создаём таймер и ставим на повтор
        // The checks compare whole hours and minutes, so a one-minute period gives each clock
        // minute about one check.
        timer.schedule(schedulerTask, 0L, DateUtils.MINUTE_IN_MILLIS); // в мс
    }

    public void doNothing(){}

    /**
     * Returns a builder bound to a channel named after this class on API 26 and later, where
     * notifications need a channel; older versions use the channel-less constructor.
     */
    @TargetApi(26)
    public Notification.Builder createNotificationBuilder(){
        Notification.Builder builder;
        if(Build.VERSION.SDK_INT > 25){
            String NOTIFICATION_CHANNEL_ID = ServiceScheduler.class.getName();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, ServiceScheduler.class.getSimpleName(), NotificationManager.IMPORTANCE_HIGH);
            if(notificationManager != null){notificationManager.createNotificationChannel(notificationChannel);}
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            //noinspection deprecation
            builder = new Notification.Builder(this);
        }
        return builder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY; // если служба будет завершена системой, перезапустить её и вызвать onStartCommand() с null intent
    }

    @SuppressLint("NewApi")
    @Override
    public void onDestroy() {
        timer.cancel();
        wakeLock.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // The service is only started, never bound, so binding is refused.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }

    /**
     * Runs two independent checks, so one call can start two TaskRunners: a fixed weekly time,
     * which posts without a random delay, and a repeating interval inside a daily window, which
     * posts with one. timeRange and datePerDay come from the application and are used only as the
     * interval step and the factor that multiplies the hour.
     */
    private void runTaskIfDue(String accountId, String groupId, HashMap<String, String> taskSettingsMap){
        ErrorLogger.log(ErrorLogger.TAG, "проверяем нужно ли сейчас выполнить задачу", "");
        int timeRange = application.parseSignatureInt(221, 223);
        int datePerDay = application.parseSignatureInt(205, 207);

        // Only the flag for today is read below, thanks to short-circuit evaluation; a day counts
        // only when its flag is "1".
        String dayMon = taskSettingsMap.get("dayMon");
        String dayTue = taskSettingsMap.get("dayTue");
        String dayWen = taskSettingsMap.get("dayWed");
        String dayThu = taskSettingsMap.get("dayThu");
        String dayFri = taskSettingsMap.get("dayFri");
        String daySat = taskSettingsMap.get("daySat");
        String daySun = taskSettingsMap.get("daySun");

        // parseInt throws NumberFormatException on a missing or non-numeric value; such an
        // exception leaves run, and a Timer whose task throws runs no further tasks.
        int timeHour     = Integer.parseInt(taskSettingsMap.get("timeHour"));
        int timeMinute   = Integer.parseInt(taskSettingsMap.get("timeMinute"));
        int timeInterval = Integer.parseInt(taskSettingsMap.get("timeInterval"));

        int day, hour, minute, dateNow;
        Calendar calendar = Calendar.getInstance(); // текущее время
        day    = calendar.get(Calendar.DAY_OF_WEEK);
        hour   = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        // Encodes the current time as one number; at 14:30 it is 14·datePerDay + 30.
        dateNow = hour * datePerDay + minute;

        // Calendar numbers the days from 1 for Sunday to 7 for Saturday, so each clause pairs a
        // number with its flag.
        if ((day == 1 && daySun.equals("1")) || // проверяем, попадает ли сегодняшний день недели в установленные алгоритмом задачи
                (day == 2 && dayMon.equals("1")) ||
                (day == 3 && dayTue.equals("1")) ||
                (day == 4 && dayWen.equals("1")) ||
                (day == 5 && dayThu.equals("1")) ||
                (day == 6 && dayFri.equals("1")) ||
                (day == 7 && daySat.equals("1"))) {

            // Requires the exact hour and minute, so the match lasts one clock minute.
            if(timeHour == hour && timeMinute == minute){ // проверяем время
                ErrorLogger.log(ErrorLogger.TAG, "текущий час и минута совпадают", "");

                // Fixed-time posts skip the random wait before the poll and post step.
                new TaskRunner(accountId, groupId, taskSettingsMap, false);
            }
        }

        // An interval of zero or less turns the interval mode off; day-of-week flags are not
        // consulted in this mode.
        if(timeInterval > 0) {
            // Each slider value is scaled by timeRange and split by datePerDay into quotient and
            // remainder; recombining them gives back the product, so the window runs from
            // timePeriodFrom·timeRange to (timePeriodTo + 1)·timeRange, e.g. From 2 and To 4 give
            // 2·timeRange up to 5·timeRange, including the whole last step.
            int sliderFromHour   = Integer.parseInt(taskSettingsMap.get("timePeriodFrom")) * timeRange / datePerDay;
            int sliderFromMinute = Integer.parseInt(taskSettingsMap.get("timePeriodFrom")) * timeRange % datePerDay;
            int sliderToHour     = (Integer.parseInt(taskSettingsMap.get("timePeriodTo")) * timeRange + timeRange) / datePerDay;
            int sliderToMinute   = (Integer.parseInt(taskSettingsMap.get("timePeriodTo")) * timeRange + timeRange) % datePerDay;

            // Fires when dateNow + 1 is a multiple of timeInterval·timeRange, that is, one unit
            // before each multiple; with timeInterval 3 the values 3·timeRange − 1, 6·timeRange −
            // 1 and so on qualify when inside the window.
            if (((dateNow + 1) % (timeInterval * timeRange) == 0) && ((dateNow >= (sliderFromHour * datePerDay + sliderFromMinute)) && (dateNow <= (sliderToHour * datePerDay + sliderToMinute)))) {
                // Interval posts get a random wait of up to 119 seconds before the poll and post
                // step.
                new TaskRunner(accountId, groupId, taskSettingsMap, true);
            }
        }
    }

    @SuppressWarnings("UselessCallOnNotNull")
    private class TaskRunner {
        /**
         * Stays empty unless PollPoster creates a poll, then holds "poll" plus owner and ID.
         */
        private String pollAttachment = "";
        private boolean randomDelay;
        private String message;
        /**
         * Copied from the task row; AlbumPhotoFetcher appends a random album photo and video to
         * photoIds, photoUrls and videoAttachments.
         */
        private String photoIds, photoUrls, videoAttachments, docAttachments;
        private HashMap<String, String> taskSettingsMap;
        private String accountId;
        private String groupId;
        /**
         * Filled by PhotoSaver with the saved wall photos, each entry ending with a comma.
         */
        private String attachments = "";

        @SuppressWarnings("WeakerAccess")
        TaskRunner(String accountId, String groupId, HashMap<String, String> taskSettingsMap, boolean randomDelay){
            this.accountId = accountId;
            this.groupId = groupId;
            this.taskSettingsMap = taskSettingsMap;
            this.randomDelay = randomDelay;
            ErrorLogger.log(ErrorLogger.TAG, "Класс выполнения задачи", "");

            this.message = taskSettingsMap.get("message");
            this.photoIds = taskSettingsMap.get("attachPhoto");
            this.photoUrls = taskSettingsMap.get("attachPhotoMax");
            this.videoAttachments = taskSettingsMap.get("attachVideo");
            this.docAttachments = taskSettingsMap.get("attachDoc");

            String albumPhotoSrc = taskSettingsMap.get("albumPhotoSrc");
            String albumVideoSrc = taskSettingsMap.get("albumVideoSrc");

            // Three starts: an album address leads to AlbumPhotoFetcher; no albums but photo URLs
            // lead to downloading and re-uploading the task's photos; neither leads straight to
            // PollPoster with no delay.
            if(albumPhotoSrc.isEmpty() && albumVideoSrc.isEmpty()) { // если альбомы не указаны, отправляем сообщение с вложениями из задачи

                if(! photoUrls.isEmpty()){ // если не пустая строка фоток, скачиваем
                    new PhotoDownloadTask();
                } else {
                    new PollPoster();
                }
            } else { // иначе из альбомов создадим новый вложения
                new AlbumPhotoFetcher(albumPhotoSrc, albumVideoSrc);
            }
        }

        /**
         * Builds one VKScript program for the execute method so both album reads take one request;
         * an album left empty leaves its variable unset, and onSuccess treats its null value as
         * absent.
         */
        private class AlbumPhotoFetcher implements ApiRequest.ApiCallback {
            @SuppressWarnings("SameParameterValue")
            AlbumPhotoFetcher(String albumPhotoSrc, String albumVideoSrc){ // первым аргументом прнимаем адрес альбома фоток, вторым - адрес альбома видео

                String code = "var photo; var video;";
                if(! albumPhotoSrc.isEmpty()) {
                    // The greedy ".+album" removes everything up to the last "album", so
                    // ".../album-1_2" leaves "-1_2".
                    String aId = albumPhotoSrc.replaceAll(".+album", ""); // в конце адреса должно остаться что-то типа такого: -1_2
                    String oId = aId.replaceAll("_\\d+", "");  // из такого: -1_2 должно получиться это: -1
                    aId = aId.replaceAll("-?\\d+_", "");  // из такого: -1_2 должно получиться это: 2
                    // Assigns rather than appends; the new string starts again with the same
                    // declarations.
                    code = "var photo; var video;photo = API.photos.get({owner_id:\"" + oId + "\", album_id:" + aId + ", count:1000});"; // запрашиваем до 1000 фотографий
                }

                if(! albumVideoSrc.isEmpty()) { // адрес альбома видео вида .../videos-1?section=album_2
                    String aId = albumVideoSrc.replaceAll(".+videos", ""); // в конце адреса должно остаться что-то типа такого: -1?section=album_2
                    String oId = aId.replaceAll("\\?.*", "");  // из такого: -1?section=album_2 должно получиться это: -1
                    aId = aId.replaceAll(".+album_", "");  // из такого: -1?section=album_2 должно получиться это: 2
                    code+="video = API.video.get({owner_id:\""+oId+"\", album_id:"+aId+", count:200});"; // из альбома потом выбирается случайное видео
                }

                // Both keys are always returned, so onSuccess can test each one.
                code+="return {photo:photo, video:video};";
                HashMap<String, String> params = new HashMap<>();
                params.put(ApiKeys.CODE, code);
                params.put(ApiRequest.ACCESS_TOKEN, AccountUtils.getAccessToken(ServiceScheduler.this, accountId));
                ApiRequest request = new ApiRequest(ServiceScheduler.this);
                // The reply arrives in onSuccess or onError of this object.
                request.execute(this, ApiKeys.EXECUTE_METHOD, params);
            }

            @Override
            public void doNothing(){}

            @Override
            public void onSuccess(JSONObject json) {
                try { // работаем с фото (если есть)
                    // getString turns a JSON null into the text "null", so this comparison detects
                    // an album that was not requested.
                    if(! json.getJSONObject("response").getString("photo").equals("null")) {
                        JSONArray jsonArray = json.getJSONObject("response").getJSONObject("photo").getJSONArray("items");
                        JSONObject jPhoto = jsonArray.getJSONObject((new Random()).nextInt(jsonArray.length()));
                        String owner = jPhoto.getString("owner_id");
                        String id = jPhoto.getString("id");

                        // Starts from photo_130 and overrides with each larger size present, so
                        // the last match wins: a photo with photo_604 and photo_1280 ends on the
                        // 1280 URL.
                        String url130 = jPhoto.getString("photo_130");
                        if(jPhoto.has("photo_604")) url130 = jPhoto.getString("photo_604");
                        if(jPhoto.has("photo_807")) url130 = jPhoto.getString("photo_807");
                        if(jPhoto.has("photo_1280")) url130 = jPhoto.getString("photo_1280");

                        // The ID carries a trailing comma because PhotoDownloadTask splits
                        // photoIds and photoUrls on commas and pairs them by index.
                        photoIds += "photo" + owner + "_" + id + ",";
                        photoUrls += url130;
                    }

                    // работаем с видео (если есть)
                    if(! json.getJSONObject("response").getString("video").equals("null")) {
                        JSONArray jsonArray = json.getJSONObject("response").getJSONObject("video").getJSONArray("items");
                        JSONObject jVideo = jsonArray.getJSONObject((new Random()).nextInt(jsonArray.length()));
                        String owner = jVideo.getString("owner_id");
                        String id = jVideo.getString("id");

                        videoAttachments += "video" + owner + "_" + id + ",";
                    }
                    // Tests photoIds, not photoUrls, so any photo ID, from the task or the album,
                    // sends the run through download and upload.
                    if (! photoIds.isEmpty()) { // если фотка указана, заполняем массив
                        new PhotoDownloadTask();
                    } else {
                        new PollPoster();
                    }
                } catch (JSONException | IllegalArgumentException e){
                    // при ошибке разбора задача дальше не выполняется
                }
            }

            /**
             * Does nothing, so an API error ends this run here.
             */
            @Override
            public void onError(JSONObject json, int errorCode, String errorMsg, String errorDetails) {
            }
        }

        /**
         * Downloads every photo URL into the shared cache directory, naming each file by the part
         * after the last underscore of its photo ID, so "photo-1_2" becomes "2".
         */
        private class PhotoDownloadTask implements FileDownloader.Callback{
            /**
             * Names reused by the upload step and by the deletion in PhotoSaver.
             */
            ArrayList<String> photoNames = new ArrayList<>();

            PhotoDownloadTask() {
                ErrorLogger.log(ErrorLogger.TAG, "Получение фото", "");

                ArrayList<HashMap<String, String>> fileParams = new ArrayList<>();
                String filePath = VKGrabber.storageRoot+VKGrabber.cacheDirSuffix+VKGrabber.globalDirSuffix;

                /// загрузка картинок с сервера
                String[] photoIdsList = photoIds.split(",");
                String[] photoUrlsList = photoUrls.split(",");
                // Indexes photoIdsList by the same i as the URLs, so photoIds must hold at least
                // as many entries as photoUrls, in the same order.
                for (int i = 0; i < photoUrlsList.length; i++) {
                    String fileName = photoIdsList[i].replaceAll(".+_", "");
                    String url = photoUrlsList[i];
                    photoNames.add(fileName); // массив с именами файлов для удаления и прочего

                    HashMap<String, String> row = new HashMap<>();
                    row.put(FileDownloader.DIRECTORY, filePath);
                    row.put(FileDownloader.URL, url);
                    row.put(FileDownloader.FILE_NAME, fileName);
                    fileParams.add(row);
                }
                new FileDownloader(this, fileParams);
            }

            @Override
            public void doNothing(){}

            @Override
            public void onDownloadFinished(ArrayList<String> downloadedFileNames) {
                // Passes its own planned names, not the reported ones, so every planned file goes
                // on to upload.
                new UploadServerRequester(photoNames);
            }
        }

        /**
         * Asks, through execute, for the group's wall upload server; the file names only pass
         * through to PhotoUploadTask.
         */
        private class UploadServerRequester implements ApiRequest.ApiCallback {
            private ArrayList<String> fileNames;
            private String uploadUrl;
            @SuppressWarnings("SameParameterValue")
            UploadServerRequester(final ArrayList<String> downloadedFileNames){ // запрашиваем сервер для загрузки фото в паблик
                // список файлов сохраняем, чтобы передать его дальше в PhotoUploadTask
                this.fileNames = downloadedFileNames;
                String code = "var photo;photo = API.photos.getWallUploadServer({" +
                        "group_id:" + groupId +
                        "});return {photo:photo};";
                HashMap<String, String> params = new HashMap<>();
                params.put(ApiKeys.CODE, code);
                params.put(ApiRequest.ACCESS_TOKEN, AccountUtils.getAccessToken(ServiceScheduler.this, accountId));
                ApiRequest request = new ApiRequest(ServiceScheduler.this);
                request.execute(this, ApiKeys.EXECUTE_METHOD, params);
            }

            @Override
            public void doNothing(){}

            @Override
            public void onSuccess(JSONObject json) { // получаем адрес для загрузки фотки на сервер
                try {
                    uploadUrl = json.getJSONObject("response").getJSONObject("photo").getString("upload_url");
                    // Removes every backslash, so an escaped slash such as "\/" becomes "/" in the
                    // URL.
                    uploadUrl = uploadUrl.replaceAll("\\\\", "");
                } catch (JSONException e){
                    ErrorLogger.log(ErrorLogger.TAG, e.toString(), json.toString());
                }

                // Without a URL the photos are skipped: the run goes on to the delay and posts
                // without them.
                if(uploadUrl != null && ! uploadUrl.isEmpty()) {
                    new PhotoUploadTask(uploadUrl, fileNames);
                } else {
                    // nextInt(120) gives 0 to 119, times 1000 for milliseconds; a draw of 37 waits
                    // 37000 ms.
                    DelayedStart delayedStart = new DelayedStart((randomDelay) ? (new Random()).nextInt(120) * 1000 : 0L, 1000);
                    delayedStart.start();
                }
            }

            @Override
            public void onError(JSONObject json, int errorCode, String errorMsg, String errorDetails) {
            }
        }

        /**
         * Uploads each cached file to the same upload URL as a "photo" form field with a .jpg
         * extension.
         */
        private class PhotoUploadTask implements FileUploader.Callback{

            private ArrayList<String> fileNames;
            @SuppressWarnings("SameParameterValue")
            PhotoUploadTask(String uploadUrl, ArrayList<String> fileNames) { // первым аргументом принимаем адрес на который будет осуществлена выгрузка, вторым массив из имён файлов, которые предстоит выгрузить
                ErrorLogger.log(ErrorLogger.TAG, "Загружаем фото на сервер", "");
                DelayedStart delayedStart;
                this.fileNames = fileNames;

                ArrayList<HashMap<String, String>> fileParams = new ArrayList<>();
                for (int i = 0; i < fileNames.size(); i++) {
                    // параметры функции загружальщика файлов на сервер
                    HashMap<String, String> row = new HashMap<>();
                    row.put(FileUploader.FILE_PATH, VKGrabber.storageRoot+ VKGrabber.cacheDirSuffix + VKGrabber.globalDirSuffix +fileNames.get(i));
                    row.put(FileUploader.UPLOAD_URL, uploadUrl);
                    row.put(FileUploader.FIELD_NAME, "photo");
                    row.put(FileUploader.EXTENSION, ".jpg");
                    fileParams.add(row);
                }

                if(! fileParams.isEmpty()) { // если выгружать нечего, переходим сразу к выложим на стену
                    new FileUploader(this, fileParams);
                } else {
                    delayedStart = new DelayedStart((randomDelay) ? (new Random()).nextInt(120) * 1000 : 0L, 1000);
                    delayedStart.start();
                }
            }

            @Override
            public void doNothing(){}

            @Override
            public void onUploadFinished(ArrayList<JSONObject> uploadedFilesInfo) {
                HashMap<String, ArrayList<String>> mapOfInfoStrings = new HashMap<>();
                ArrayList<String> photoList = new ArrayList<>();
                for(int i=0; i<uploadedFilesInfo.size(); i++){
                    if(uploadedFilesInfo.get(i).has("photo")){
                        photoList.add(uploadedFilesInfo.get(i).toString());
                    }
                }
                mapOfInfoStrings.put(AttachmentKeys.PHOTOS, photoList);

                new PhotoSaver(mapOfInfoStrings, fileNames);
            }
        }

        /**
         * Saves the uploaded photos to the group wall in one execute request and collects their
         * attachment IDs.
         */
        private class PhotoSaver implements ApiRequest.ApiCallback {
            private ArrayList<String> fileNames;

            @SuppressWarnings("SameParameterValue")
            PhotoSaver(final HashMap<String, ArrayList<String>> mapOfInfoStrings, final ArrayList<String> fileNames){
                this.fileNames = fileNames;
                // mapOfInfoStrings - тут содержится вся инфа
                // получаем в обработку структуру
                ArrayList<String[]> photoData = new ArrayList<>();
                // A reply missing server, photo or hash is logged and left out, so the others are
                // still saved.
                for(int i=0; i<mapOfInfoStrings.get(AttachmentKeys.PHOTOS).size(); i++) {
                    try{
                        JSONObject json = new JSONObject(mapOfInfoStrings.get(AttachmentKeys.PHOTOS).get(i));
                        String[] singleImageInfoArray = new String[3];
                        singleImageInfoArray[0] = json.getString("server");
                        // Escapes each double quote as \" so the value can sit inside the
                        // double-quoted string of the script below.
                        singleImageInfoArray[1] = json.getString("photo").replaceAll("\"", "\\\\\"");
                        singleImageInfoArray[2] = json.getString("hash");
                        photoData.add(singleImageInfoArray);
                    } catch (JSONException e) {
                        ErrorLogger.log(ErrorLogger.TAG, e.toString(), mapOfInfoStrings.toString());
                    }
                }

                String strCode = ""; // подготавливаем строку для скрипта
                for(int i=0; i<photoData.size(); i++) {
                    // One saveWallPhoto call per photo, each result pushed onto the photo array;
                    // with no photos the script just returns an empty array.
                    strCode+= "photo.push( API.photos.saveWallPhoto({" +
                            "group_id:"+groupId+
                            ", photo:\""+photoData.get(i)[1]+
                            "\", server:\""+photoData.get(i)[0]+
                            "\", hash:\""+photoData.get(i)[2]+
                            "\"}) );";
                }

                strCode = "var photo = [];"+strCode;
                strCode = strCode + "return {photo:photo};";

                HashMap<String, String> params = new HashMap<>();
                params.put(ApiKeys.CODE, strCode);
                params.put(ApiRequest.ACCESS_TOKEN, AccountUtils.getAccessToken(ServiceScheduler.this, accountId));
                ApiRequest request = new ApiRequest(ServiceScheduler.this);
                request.execute(this, ApiKeys.EXECUTE_METHOD, params);
            }

            @Override
            public void doNothing(){}

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // Each element is the result of one saveWallPhoto call, read as an array whose
                    // first item holds owner_id and id.
                    JSONArray response = json.getJSONObject("response").getJSONArray("photo");
                    for (int i = 0; i < response.length(); i++) {
                        String oId = response.getJSONArray(i).getJSONObject(0).getString("owner_id");
                        String id = response.getJSONArray(i).getJSONObject(0).getString("id");
                        attachments += "photo" + oId + "_" + id+","; // получаем строку, вида: photo-1_2,photo-1_3,
                    }

                    // удаляем скачанные файлы
                    for(int i=0; i<fileNames.size(); i++) {
                        // Deletion comes after the reply is parsed, so a JSONException above
                        // leaves the files in the cache.
                        boolean result = new File(VKGrabber.storageRoot + VKGrabber.cacheDirSuffix + VKGrabber.globalDirSuffix + fileNames.get(i)).delete();
                        Log.d("myL", "Удаляем файл галлереи "+result);
                    }
                } catch (JSONException e) {
                    ErrorLogger.log(ErrorLogger.TAG, e.toString(), json.toString());
                }
                // Runs whether or not parsing worked, so a post still goes out, possibly without
                // photos.
                DelayedStart delayedStart = new DelayedStart((randomDelay) ? (new Random()).nextInt(120) * 1000 : 0L, 1000);
                delayedStart.start();
            }

            @Override
            public void onError(JSONObject json, int errorCode, String errorMsg, String errorDetails) {
            }
        }

        /**
         * Waits the given time, then starts PollPoster; only onFinish acts, and a time of zero
         * means no wait.
         */
        private class DelayedStart extends CountDownTimer {
            DelayedStart(long millis, long countDownInterval) {
                super(millis, countDownInterval);
            }

            public void doNothing(){}

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                new PollPoster();
            }
        }

        /**
         * Creates the poll first when the task has a question, because the wall post needs its ID
         * as an attachment; without a question it goes straight to WallPostPoster.
         */
        private class PollPoster implements ApiRequest.ApiCallback {
            PollPoster() {
                if(! taskSettingsMap.get("pollQuestion").isEmpty()) { // если в настройках опроса массив заполнен
                    String strQuestion = taskSettingsMap.get("pollQuestion");
                    String numbIsAnonymous = taskSettingsMap.get("pollIsAnonymous");
                    String strAnswers = taskSettingsMap.get("pollAddAnswers");


                    HashMap<String, String> params = new HashMap<>();
                    params.put(PollParams.QUESTION, strQuestion);
                    params.put(PollParams.IS_ANONYMOUS, numbIsAnonymous);
                    params.put(PollParams.OWNER_ID, "-" + groupId);
                    params.put(PollParams.ADD_ANSWERS, strAnswers);
                    params.put(ApiRequest.ACCESS_TOKEN, AccountUtils.getAccessToken(ServiceScheduler.this, accountId));
                    ApiRequest request = new ApiRequest(ServiceScheduler.this);
                    request.execute(this, PollParams.METHOD, params);
                } else {
                    new WallPostPoster();
                }

            }

            @Override
            public void doNothing(){}

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // The poll attachment uses the owner and ID from the reply; a parse failure is
                    // only logged, and nothing is posted.
                    String id = json.getJSONObject("response").getString("id");
                    String oId = json.getJSONObject("response").getString("owner_id");
                    pollAttachment = "poll" + oId + "_" + id;
                    new WallPostPoster();

                } catch (JSONException e){
                    ErrorLogger.log(ErrorLogger.TAG, e.toString(), "");
                }
            }

            /**
             * Does nothing, so an API error here means no post for this run.
             */
            @Override
            public void onError(JSONObject json, int errorCode, String errorMsg, String errorDetails) {
            }
        }

        /**
         * Publishes the post in the group's name with the task message and every attachment
         * collected along the chain.
         */
        private class WallPostPoster implements ApiRequest.ApiCallback {
            WallPostPoster() {
                // Joined in this order: saved photos, videos, documents, poll; entries added by
                // PhotoSaver and AlbumPhotoFetcher already end with a comma.
                String allAttachments = attachments;
                allAttachments += videoAttachments;
                allAttachments += docAttachments;
                allAttachments += pollAttachment;

                ErrorLogger.log(ErrorLogger.TAG, "Публикуем пост", "");
                HashMap<String, String> params = new HashMap<>();
                params.put(PostParams.OWNER_ID, "-"+groupId); // минус означает сообщество
                params.put(PostParams.FROM_GROUP, "1"); // постим от имени группы
                params.put(PostParams.MESSAGE, message);
                params.put(PostParams.ATTACHMENTS, allAttachments);
                params.put(ApiRequest.ACCESS_TOKEN, AccountUtils.getAccessToken(ServiceScheduler.this, accountId));
                ApiRequest request = new ApiRequest(ServiceScheduler.this);
                request.execute(this, PostParams.METHOD, params);
            }

            @Override
            public void doNothing(){}

            @Override
            public void onSuccess(JSONObject json) {

            }

            @Override
            public void onError(JSONObject json, int errorCode, String errorMsg, String errorDetails) {
            }
        }
    }
}
