/*
 * Finds USB video cameras and, on Linux, keeps one ffmpeg process per camera running to make both
 * rolling video segments and a frequently refreshed snapshot. getCameras parses v4l2-ctl output
 * and fills the camera config only when the config has none yet. Photo capture copies ffmpeg's
 * snapshot when it is fresh, otherwise it opens the camera directly through the sarxos library;
 * either way the JPEG is Base64-encoded and sent to the server. Recording is a pair of calls:
 * startRecording stores a start second, and saveAndUploadRecording joins the 10-second segments
 * covering the interval into an MP4 and uploads it. Each ffmpeg start also launches a background
 * thread that deletes week-old-style leftovers, namely segments and MP4s older than a day.
 */
package utilities;

import com.github.sarxos.webcam.Webcam;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import utilities.requests.CameraStatusRequest;
import utilities.requests.UploadIdentityPhotoRequest;
import utilities.requests.UploadMachinePhotoRequest;
import utilities.requests.UploadVideoRequest;

public class WebcamUtil {
    /**
     * Shared by every instance and overwritten by each startFFMPEG call, so it only refers to the
     * most recently started process.
     */
    private static Process ffmpegProcess;
    /**
     * Epoch seconds set by startRecording; it stays 0 until the first call and is never reset, so
     * later recordings reuse the last start.
     */
    private static long vidStartTime;
    private List<Webcam> webcams;

    // Physical camera (identified by its USB port) for v4l2 parsing
    public static class PhysicalCamera {
        /**
         * Product name, USB port and device path are public and mutable; equality below looks only
         * at usbPort.
         */
        public String productName;
        public String usbPort;
        public String devicePath;

        public PhysicalCamera(String usbPort, String productName, String devicePath) {
            this.usbPort = usbPort;
            this.productName = productName;
            this.devicePath = devicePath;
        }

        @Override
        public String toString() {
            return String.format("Camera[usbPort=%s, name=%s, path=%s]",
                    usbPort, productName, devicePath);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof PhysicalCamera that)) {
                return false;
            }
            // Two cameras on the same port are equal even if their device paths differ, which
            // makes sets and map keys dedupe by physical port.
            return Objects.equals(usbPort, that.usbPort);
        }

        @Override
        public int hashCode() {
            return Objects.hash(usbPort);
        }
    }

    /**
     * Detects v4l2 cams, saves the configuration to conf if none is set yet, and returns the cams.
     *
     * @return Map&lt;DevicePath, CameraObject&gt;
     */
    public static Map<String, ConfigManager.Camera> getCameras() {
        // Keyed by device path such as /dev/video2, with each value holding product name, USB port
        // and that same path.
        Map<String, ConfigManager.Camera> cameras = new HashMap<>();

        try {
            // Execute v4l2 device listing
            Process proc = Runtime.getRuntime().exec(new String[]{"v4l2-ctl", "--list-devices"});

            // The whole output is read before proc.waitFor, so the child never blocks on a full
            // stdout pipe while Java waits for it to exit.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(proc.getInputStream()))) {

                String line;
                String currentProductName = null;
                String currentUsbPort = null;

                // Header lines set the current product name and port, and the device lines after
                // them inherit those values until the next header.
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) {
                        continue;
                    }

                    // Parse device name and USB port
                    if (line.contains("usb-") && line.contains(":")) {
                        // Extract product name (everything before first '(')
                        currentProductName = line.substring(0, line.indexOf("(")).trim();

                        // Extract USB port (from "usb-" up to the closing ')')
                        int usbStart = line.indexOf("usb-");
                        // For a header such as HD Camera (usb-0000:00:14.0-2): the name becomes HD
                        // Camera and the port usb-0000:00:14.0-2, ending before the closing
                        // parenthesis.
                        int usbEnd = line.indexOf(")", usbStart);

                        if (usbStart != -1 && usbEnd != -1) {
                            currentUsbPort = line.substring(usbStart, usbEnd);
                        }
                    }
                    // Parse device paths (these follow the device name)
                    else if (line.startsWith("/dev/video") && currentProductName != null && currentUsbPort != null) {
                        // Skip media devices
                        if (!line.contains("media")) {
                            // Extract device number and check if it's even
                            String deviceNumber = line.replaceAll(".*video", "");
                            try {
                                int devNum = Integer.parseInt(deviceNumber);
                                // Only even-numbered nodes are kept, so /dev/video0 and
                                // /dev/video2 are recorded while /dev/video1 and /dev/video3 are
                                // skipped.
                                if (devNum % 2 == 0) {
                                    ConfigManager.Camera camera = new ConfigManager.Camera(
                                            currentProductName,
                                            currentUsbPort,
                                            line
                                    );
                                    cameras.put(line, camera);
                                }
                            } catch (NumberFormatException e) {
                                // Skip if unable to parse number
                            }
                        }
                    }
                }
            }

            // Any exception while parsing, such as a header containing usb- and a colon but no
            // opening parenthesis, lands in the catch below; cameras added before it are kept.
            proc.waitFor();

        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.WARNING, "> Video 4 Linux 2 Error. is it installed?", e);
        }
        MultiLogger.log(MultiLoggerLevel.INFO, "Cameras Detected: " + cameras.values());
        // set camera json in config if not set yet
        if (cameras.isEmpty()) {
            // With no cameras the config is left untouched and an empty map is returned.
            return cameras;
        } else {
            // The config is written only when it holds no cameras; an existing config is never
            // overwritten here.
            Map<String, ConfigManager.Camera> camsFromJson = ConfigManager.getCameras();
            // A lone camera becomes "main" whatever its device path is.
            if (cameras.size() == 1) {
                if (camsFromJson == null || camsFromJson.isEmpty()) {
                    HashMap<String, ConfigManager.Camera> camsToSave = new HashMap<>();
                    camsToSave.put("main", new ConfigManager.Camera(
                            cameras.values().stream().findFirst().get().getModel(),
                            cameras.values().stream().findFirst().get().getPort(),
                            cameras.values().stream().findFirst().get().getPath()
                    ));
                    ConfigManager.setCameras(camsToSave);
                }
            } else if (cameras.size() == 2) {
                if (camsFromJson == null || camsFromJson.isEmpty()) {
                    HashMap<String, ConfigManager.Camera> camsToSave = new HashMap<>();
                    // With two cameras the roles come from fixed paths: /dev/video2 becomes "main"
                    // and /dev/video0 becomes "money"; a path other than these two gets no entry.
                    // Three or more cameras save nothing.
                    if (cameras.containsKey("/dev/video2")) {
                        camsToSave.put("main", new ConfigManager.Camera(
                                cameras.get("/dev/video2").getModel(),
                                cameras.get("/dev/video2").getPort(),
                                cameras.get("/dev/video2").getPath()
                        ));
                    }
                    if (cameras.containsKey("/dev/video0")) {
                        camsToSave.put("money", new ConfigManager.Camera(
                                cameras.get("/dev/video0").getModel(),
                                cameras.get("/dev/video0").getPort(),
                                cameras.get("/dev/video0").getPath()
                        ));
                    }
                    ConfigManager.setCameras(camsToSave);
                }
            }


            return cameras;
        }
    }

    /**
     * Helper method to get USB vendor, product, and port info
     */
    private static String[] getUsbInfo(String devicePath) {
        try {
            String deviceNum = devicePath.replaceAll(".*video", "");
            // Goes to the parent of the sysfs device node; /dev/video2 reads files under
            // /sys/class/video4linux/video2/device/../.
            String sysPath = "/sys/class/video4linux/video" + deviceNum + "/device/../";

            String vendorId = Files.readString(Path.of(sysPath + "idVendor")).trim();
            String productId = Files.readString(Path.of(sysPath + "idProduct")).trim();
            String usbPort = Files.readString(Path.of(sysPath + "devpath")).trim();

            // Order is port, product id, vendor id; any read failure yields three "unknown" values
            // instead.
            return new String[]{usbPort, productId, vendorId};
        } catch (Exception e) {
            return new String[]{"unknown", "unknown", "unknown"};
        }
    }

    /**
     * Helper method to extract field from v4l2-ctl output
     */
    private static String extractField(List<String> lines, String field) {
        // Takes the first line containing the field and the text between its first and second
        // colon, so "Driver name : uvcvideo" gives "uvcvideo". No match gives "unknown"; a
        // matching line without a colon makes the index step throw.
        return lines.stream()
                .filter(line -> line.contains(field))
                .findFirst()
                .map(line -> line.split(":")[1].trim())
                .orElse("unknown");
    }

    /**
     * Runs full detection, which may also fill the config, then reports whether any camera was
     * found and how many.
     */
    public void reportWebcamStatus() {
        Map<String, ConfigManager.Camera> cams = getCameras();
        CameraStatusRequest req = new CameraStatusRequest(!cams.isEmpty(), cams.size());
        ServerConnection temp = new ServerConnection();
        temp.submitV9Request(req.compileRequest(), req.getEndpointString());
    }


    /**
     * Generates a random UUID as photo id, which also names the saved JPEG.
     */
    public void takeAndUploadPhoto(boolean identityPresent) {
        String photoID = UUID.randomUUID().toString();
        takeAndUploadPhoto(identityPresent, photoID);
    }

    public void takeAndUploadPhoto(boolean identityPresent, String photoID) {
        // Without a configured main camera the snapshot directory for video0 is used.
        String camIndex = "0";
        if (ConfigManager.getCameras().containsKey("main")) {
            MultiLogger.log(MultiLoggerLevel.DEBUG, "Grabbing image from main camera at " + ConfigManager.getCameras().get("main").getPath());
            String path = ConfigManager.getCameras().get("main").getPath();
            // Only the final character of the path is kept, so /dev/video2 gives 2 and the
            // directory video2 that startFFMPEG writes for that device.
            camIndex = path.substring(path.length() - 1);
        }

        File frame = new File("/home/freedomgateway/video" + camIndex + "/latest.jpg");
        boolean frameExists = frame.exists();
        long frameAge = frameExists ? System.currentTimeMillis() - frame.lastModified() : -1;
        // ffmpeg rewrites latest.jpg at 5 fps, so a frame at most 2000 ms old means the process is
        // running: an age of 1500 ms copies the file, while 2500 ms or a missing file (age -1)
        // falls back to direct capture.
        boolean frameRecent = frameExists && frameAge <= 2000;

        MultiLogger.log(MultiLoggerLevel.DEBUG, " frameExists=" + frameExists +
                ", frameAge=" + frameAge + "ms, frameRecent=" + frameRecent);

        byte[] bytes;

        if (frameExists && frameRecent) {
            MultiLogger.log(MultiLoggerLevel.DEBUG, "> FFMPEG IS RUNNING. Taking photo !");
            // The session photo id is set before the copy, so it is recorded even when the read
            // below fails and nothing is uploaded.
            FileHandler.getCurrentSession().setPhotoID(photoID);

            try {
                // copy file

                Path destination = Path.of("/home/freedomgateway/photos/" + photoID + ".jpg");
                Files.createDirectories(destination.getParent());

                // The bytes are read once and used both for the local copy and for the upload.
                bytes = Files.readAllBytes(Path.of("/home/freedomgateway/video" + camIndex + "/latest.jpg"));

                Files.write(destination, bytes);

            } catch (Exception e) {
                MultiLogger.log(MultiLoggerLevel.WARNING, "cannot read from file! " + "/home/freedomgateway/video" + camIndex + "/latest.jpg - " + e.getMessage());
                return;
            }
            uploadPhotoToServer(identityPresent, Base64.getEncoder().encodeToString(bytes), photoID);
        } else {

            Webcam webcam;
            // Without any sarxos webcam there is nothing to capture, so the method returns without
            // uploading.
            if (Webcam.getDefault() == null) {
                MultiLogger.log(MultiLoggerLevel.WARNING, "No webcam detected");
                return;
            }
            webcam = Webcam.getDefault(); // used if the main webcam isn't found


            List<Webcam> allCams = Webcam.getWebcams();
            String mainCamDeviceName;
            if (ConfigManager.getCameras().containsKey("main")) {
                mainCamDeviceName = ConfigManager.getCameras().get("main").getPath();
            } else {
                // Without config the main camera is matched by the substring video2.
                mainCamDeviceName = "video2";
            }

            AtomicReference<Webcam> mainCam = new AtomicReference<>();

            // Matching is by substring of each webcam's toString; if several match, the last one
            // wins, and with none the default webcam stays in use.
            allCams.forEach((cam) -> {
                        MultiLogger.log(MultiLoggerLevel.DEBUG, "SARXOS webcam " + cam);
                        if (cam.toString().contains(mainCamDeviceName)) {
                            mainCam.set(cam);
                            MultiLogger.log(MultiLoggerLevel.DEBUG, "Taking pic with main webcam : " + cam);
                        }
                    }
            );
            if (mainCam.get() != null) {
                webcam = mainCam.get();
            }

            FileHandler.getCurrentSession().setPhotoID(photoID);

            // 1920x1080 is registered as a custom size first, since setViewSize only accepts sizes
            // the webcam lists.
            webcam.setCustomViewSizes(new Dimension(1280, 720), new Dimension(1920, 1080));
            webcam.setViewSize(new Dimension(1920, 1080));
            webcam.open();
            BufferedImage image = webcam.getImage();
            webcam.close();

            MultiLogger.log(MultiLoggerLevel.DEBUG, "WEBCAM Resolution: " + image.getWidth() +
                    "x" + image.getHeight() + " pixels");

            MultiLogger.log(MultiLoggerLevel.INFO, "Saving photo: " + photoID + ".jpg");

            File outputFile = new File("/home/freedomgateway/photos/" + photoID + ".jpg");
            outputFile.getParentFile().mkdirs();
            // The image is encoded twice, to memory for the upload and to the photo file; an
            // IOException is logged and the in-memory bytes, possibly empty, are still uploaded.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "JPG", os);
                ImageIO.write(image, "JPG", outputFile);
            } catch (IOException e) {
                MultiLogger.logException(MultiLoggerLevel.SEVERE, "IOException: unable to write image", e);
            }
            uploadPhotoToServer(identityPresent, Base64.getEncoder().encodeToString(os.toByteArray()), photoID);
        }
    }

    private static void uploadPhotoToServer(boolean identityPresent, String b64, String uuid) {
        ServerConnection temp = new ServerConnection();
        // The identity request carries the current session's identity id and txid with the image;
        // only the machine photo request carries the photo id.
        if (identityPresent) {
            UploadIdentityPhotoRequest upReq = new UploadIdentityPhotoRequest(FileHandler.getCurrentSession().getIdentityObj().getIdentityId(), FileHandler.getCurrentSession().getTxid(), b64);
            temp.submitV9Request(upReq.compileRequest(), upReq.getEndpointString());
        } else {
            UploadMachinePhotoRequest upReq = new UploadMachinePhotoRequest(b64, uuid);
            temp.submitV9Request(upReq.compileRequest(), upReq.getEndpointString());
        }

    }

    /**
     * The whole MP4 is read into memory and sent with its file name and the camera's config name.
     */
    private static void uploadVideoToServer(String cameraName, File mp4) throws IOException {
        byte[] file = Files.readAllBytes(mp4.toPath());
        UploadVideoRequest req = new UploadVideoRequest(cameraName, file, mp4.getName());
        new ServerConnection().submitV9Request(req.compileRequest(), req.getEndpointString());
    }

    public static void startRecording() {
        // Whole seconds match the epoch-second names ffmpeg gives its segments, which createMP4
        // compares against.
        vidStartTime = System.currentTimeMillis() / 1000;
        MultiLogger.log(MultiLoggerLevel.INFO, "> ffmpeg starting recording at " + vidStartTime);
    }

    public static void saveAndUploadRecording(String cameraName, String videoID) {
        // Nothing happens before the first startRecording.
        if (vidStartTime > 0) {
            long vidEndTime = System.currentTimeMillis() / 1000;
            MultiLogger.log(MultiLoggerLevel.INFO, "> ffmpeg finishing recording at " + vidEndTime);
            try {
                // An unknown camera name makes get return null; the resulting exception is caught
                // below and logged with the other failures.
                String path = ConfigManager.getCameras().get(cameraName).getPath();
                // The last digit of the device path picks the segment directory, so a path ending
                // in 2 reads /home/freedomgateway/video2.
                createMP4(videoID + ".mp4", Integer.parseInt(path.substring(path.length() - 1)), vidStartTime, vidEndTime);
                File vid = new File("/home/freedomgateway/videos/" + videoID + ".mp4");
                if (vid.exists() && vid.canRead()) {
                    uploadVideoToServer(cameraName, vid);
                } else {
                    MultiLogger.log(MultiLoggerLevel.WARNING, "can't create mp4, or not readable!");
                }
            } catch (Exception e) {
                MultiLogger.logException(MultiLoggerLevel.WARNING, "ERROR saving/uploading mp4!", e);
            }
        }
    }

    /**
     * Blocks until the asynchronous package check completes; a failed or interrupted check counts
     * as not installed.
     */
    private static boolean ffmpegInstallGood() {
        CompletableFuture<Boolean> res = ArchUtils.isPackageInstalledAsync("ffmpeg");
        try {
            return res.get();
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error checking ffmpeg install", e);
            return false;
        }

    }

    /**
     * Reflects only the process from the latest startFFMPEG call, not every camera's process.
     */
    public boolean ffmpegIsRunning() {
        return ffmpegProcess != null && ffmpegProcess.isAlive();
    }

    public static void startFFMPEG(String devicePath) throws IOException {
        MultiLogger.log(MultiLoggerLevel.DEBUG, "Starting FFMPEG proc for camera " + devicePath);
        // /dev/video2 gives video2, which names both the output directory and the input node.
        String deviceName = devicePath.substring(devicePath.lastIndexOf('/') + 1);

        // A missing install is only logged; the start continues and pb.start below would then fail
        // with an IOException.
        if (!ffmpegInstallGood()) {
            MultiLogger.log(MultiLoggerLevel.INFO, "no FFMPEG install!!");
        }

        Files.createDirectories(Path.of("/home/freedomgateway/" + deviceName));
        MultiLogger.log(MultiLoggerLevel.DEBUG, "Starting ffmpeg for device " + deviceName);

        // One input is split twice: one branch is converted to nv12 on the GPU for the h264_vaapi
        // encoder, the other is slowed to 5 fps, downloaded from the GPU and written as JPEG.
        // Segments last 10 seconds and are named by their starting epoch second, which createMP4
        // relies on.
        String[] command = {
                "ffmpeg", "-y",
                // vaapi Hardware acceleration
                "-hwaccel", "vaapi",
                "-hwaccel_output_format", "vaapi",
                "-hwaccel_device", "/dev/dri/renderD128",
                "-vaapi_device", "/dev/dri/renderD128",

                // Input
                "-framerate", "20",
                "-video_size", "1280x720",
                "-format", "v4l2",
                "-input_format", "mjpeg",
                "-i", "/dev/" + deviceName,

                // Filter
                "-filter_complex", "[0:v]split=2[v1][v2];[v1]scale_vaapi=format=nv12[vout];[v2]fps=5,hwdownload,format=yuv420p[outjpg]",

                // Video output (H.264 encoded 720p from split)
                "-map", "[vout]",
                "-c:v", "h264_vaapi",

                // Segmented output, 10 seconds per file
                "-f", "segment", // Use segment muxer
                "-segment_time", "10",
                "-reset_timestamps", "1",
                // Filenames are epoch-second timestamps; MPEG-TS segments, which createMP4 joins
                "-strftime", "1",
                "/home/freedomgateway/" + deviceName + "/%s.ts",

                // img output (5 fps frames from same split, overwriting one file)
                "-map", "[outjpg]",
                "-q:v", "10",
                "-update", "1",
                "/home/freedomgateway/" + deviceName + "/latest.jpg"
        };
        // The cleanup thread starts before ffmpeg, so each call adds one more thread for that
        // directory.
        startGarbageCollector(deviceName);
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectErrorStream(false);
        // ffmpeg's stderr goes to log.txt in the device directory, which is created above before
        // this file is opened.
        pb.redirectError(new File("/home/freedomgateway/" + deviceName + "/log.txt"));
        // The monitor waits on this device's own process, even after another start replaces the
        // shared field.
        Process process = pb.start();
        ffmpegProcess = process;

        MultiLogger.log(MultiLoggerLevel.DEBUG, "> FFMPEG RUNNING " + ffmpegProcess.isAlive());
        // The monitor only logs the exit; it does not restart ffmpeg.
        Thread monitorThread = new Thread(() -> {
            long startTime = System.currentTimeMillis();
            try {
                // Runtime is reported in ms and whole seconds, so 65400 ms is logged as 65400ms
                // (65s).
                int exitCode = process.waitFor();
                long runtime = System.currentTimeMillis() - startTime;
                MultiLogger.log(MultiLoggerLevel.WARNING,
                        " ! ! ! FFMPEG PROCESS DIED! ! ! Device: " + devicePath +
                                " | Exit code: " + exitCode +
                                " | Runtime: " + runtime + "ms (" + (runtime / 1000) + "s)");
            } catch (InterruptedException e) {
                MultiLogger.log(MultiLoggerLevel.WARNING,
                        " ! ! ! FFMPEG MONITOR INTERRUPTED! ! ! Device: " + devicePath);
            }
        });
        // Daemon threads let the JVM exit without waiting for ffmpeg to end.
        monitorThread.setDaemon(true);
        monitorThread.setName("FFmpeg-Monitor-" + deviceName);
        monitorThread.start();
    }

    private static void startGarbageCollector(String deviceName) {
        MultiLogger.log(MultiLoggerLevel.DEBUG, "Starting Garbage Collector in dir: /home/freedomgateway/" + deviceName);
        // Runs forever as a daemon; one pass deletes old files in the device directory and its
        // subdirectories, then sleeps.
        Thread gcThread = new Thread(() -> {
            Path targetDir = Paths.get("/home/freedomgateway/" + deviceName);
            while (true) {
                try {
                    // 24 hours in milliseconds, 86400000; a file last modified before this is
                    // deleted.
                    long cutoffTime = System.currentTimeMillis() - (24 * 60 * 60 * 1000);
                    try (Stream<Path> files = Files.walk(targetDir)) {
                        // Only .ts segments and .mp4 files are removed, so latest.jpg and log.txt
                        // stay; a file whose time can't be read is kept.
                        files.filter(Files::isRegularFile).filter(p -> p.toString().endsWith(".ts") || p.toString().endsWith(".mp4")).filter(p -> {
                            try {
                                return Files.getLastModifiedTime(p).toMillis() < cutoffTime;
                            } catch (IOException e) {
                                return false;
                            }
                        }).forEach(p -> {
                            try {
                                Files.delete(p);
                                MultiLogger.log(MultiLoggerLevel.DEBUG, "Deleted old file: " + p);
                            } catch (IOException e) {
                                MultiLogger.log(MultiLoggerLevel.DEBUG, "Failed to delete: " + p);
                            }
                        });
                    }
                    // A pass runs every 30 minutes, so a segment may live up to about 24.5 hours.
                    Thread.sleep(30 * 60 * 1000); // Check every 30 mins
                } catch (Exception e) {
                    // Errors, including a missing directory, are logged and the loop goes on.
                    MultiLogger.log(MultiLoggerLevel.EXCEPTION, "Garbage collector error: " + e.getMessage());
                }
            }
        });
        gcThread.setDaemon(true);
        gcThread.setName("GC-" + deviceName);
        gcThread.start();
    }


    public static void createSymlink(String prettyName, String devicePath) {
    }

    public static List<String> getAllVideoDevices() {
        List<String> videoDevices = new ArrayList<>();
        try {
            File devDir = new File("/dev");
            // Matches only names like video0 or video12, leaving out other /dev entries.
            File[] files = devDir.listFiles((dir, name) -> name.matches("video\\d+"));
            if (files != null) {
                // Sorting is by name as text, so video10 comes before video2.
                Arrays.sort(files, Comparator.comparing(File::getName));
                for (File file : files) {
                    videoDevices.add(file.getAbsolutePath());
                }
            }
        } catch (SecurityException e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Can't open /dev", e);
        }
        // An unlistable /dev gives an empty list.
        return videoDevices;
    }

    /**
     * Creates MP4 from video segments within time range
     *
     * @param mp4Name   Output filename (e.g., "recording.mp4")
     * @param cameraId  Camera ID (e.g., 2)
     * @param startTime Start timestamp (epoch seconds)
     * @param endTime   End timestamp (epoch seconds)
     * @throws IOException if FFmpeg fails or files not found
     */
    public static void createMP4(String mp4Name, int cameraId, long startTime, long endTime) throws IOException {
        // Find .ts files in range
        List<String> tsFiles;
        // Segments are read from the directory startFFMPEG creates for that device number.
        try (Stream<Path> paths = Files.list(Paths.get("/home/freedomgateway/video" + cameraId))) {
            tsFiles = paths.filter(p -> p.toString().endsWith(".ts")).filter(p -> {
                String name = p.getFileName().toString();
                // A .ts name that isn't a number makes parseLong throw, and the exception leaves
                // createMP4.
                long timestamp = Long.parseLong(name.replace(".ts", ""));
                // A segment is kept if its 10-second span touches the interval: for start 1000 and
                // end 1025, segments 990, 1000, 1010 and 1020 are joined while 980 and 1030 are
                // not.
                return timestamp <= endTime && timestamp + 10 >= startTime; // +10 for segment overlap
            }).sorted().map(Path::toString).collect(Collectors.toList());
        }

        // An empty match fails here, so ffmpeg is never run with an empty input.
        if (tsFiles.isEmpty()) {
            throw new IOException("No video files found in time range");
        }

        // Build concat string
        String concatInput = "concat:" + String.join("|", tsFiles);

        // Ensure output directory exists
        Files.createDirectories(Paths.get("/home/freedomgateway/videos"));

        // FFmpeg command
        String outputPath = "/home/freedomgateway/videos/" + mp4Name;
        // The concat protocol appends the MPEG-TS files byte by byte in sorted order, and stream
        // copy avoids re-encoding.
        String[] command = {
                "ffmpeg", "-i", concatInput,
                "-c", "copy",           // Copy codecs (no re-encoding)
                "-movflags", "+faststart", // Optimize for web playback
                "-y",                   // Overwrite existing file
                outputPath
        };

        // Execute FFmpeg
        Process p = Runtime.getRuntime().exec(command);
        try {
            // ffmpeg gets 30 seconds; after that it is killed and the call fails with an
            // IOException.
            if (!p.waitFor(30, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException("FFmpeg timeout");
            }
            // A non-zero exit is also turned into an IOException, so the caller can skip the
            // upload.
            if (p.exitValue() != 0) {
                throw new IOException("FFmpeg failed with exit code: " + p.exitValue());
            }
        } catch (InterruptedException e) {
            // On interrupt the child is killed before the wrapped exception is thrown, so no
            // ffmpeg is left running.
            p.destroyForcibly();
            throw new IOException("FFmpeg interrupted", e);
        }
    }

}
