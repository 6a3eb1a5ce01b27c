/*
 * Exercises the JavaFX utility end to end from one shared start. @BeforeAll launches the toolkit,
 * declines the licence once and accepts it on a second start, which leaves a shown stage that
 * every test reuses. Each UI step runs on the FX thread through onFx, which waits for it and
 * rethrows its failures, and waitFor polls a condition there while background scans and exports
 * finish. A dialog is answered by queuing answer before the action that opens it. Tests share
 * static state (the stage, the preferences node, the lists and buttons in Controls, and the
 * scanner's running total), so each one first points the app at its own folder with
 * changeDirectory.
 */
package com.galvadex.motionphotoutil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvadex.motionphotoutil.photo.MotionPhotoFile;
import com.galvadex.motionphotoutil.photo.MotionPhotos;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.apache.commons.imaging.Imaging;

/**
 * Drives the program as a user would: one start in this JVM, under the user.home that the build
 * points at target/home, then each job on the shown window.
 */
class MotionPhotoUtilTest {

    /**
     * Dialog title used to pick out the licence prompt among the open windows.
     */
    private static final String LICENCE = "License Agreement and Disclaimer";
    private static final File home = new File(System.getProperty("user.home"));
    /**
     * The same node the app reads and writes; the tests check its agreeToLicense, totalExp and
     * pressedDonate keys.
     */
    private static final Preferences prefs = Preferences.userRoot().node(MotionPhotoUtil.class.getName());
    /**
     * One instance serves both starts and every stop.
     */
    private static MotionPhotoUtil util = new MotionPhotoUtil();
    private static Stage stage;
    /**
     * Outcomes of start-up, captured once here and asserted later by
     * declineEndsWithoutWindowAndAsksAgain.
     */
    private static boolean declinedShowing;
    private static String declinedAcceptance;
    private static boolean askedAgain;

    /**
     * A fresh empty folder for each test, so no test sees another's files.
     */
    @TempDir
    File dir;

    @BeforeAll
    static void launchDeclineThenAccept() throws Exception {
        // Fixture in the home folder for startShowsHomeFolderAndSavesAcceptance: two folders, with
        // one file inside out, plus a JPEG and a text file.
        new File(home, "out").mkdirs();
        new File(home, "b_folder").mkdirs();
        new File(home, "out/clip_video.mp4").createNewFile();
        new File(home, "a.jpg").createNewFile();
        new File(home, "notes.txt").createNewFile();
        // Clears any saved acceptance so the licence dialog shows on both starts.
        prefs.clear();
        try {
            // startup throws IllegalStateException when the toolkit already runs in this JVM; in
            // either case it is running after this block.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
        // Keeps the toolkit alive after the declined start closes its last window, otherwise later
        // runLater calls would never run.
        Platform.setImplicitExit(false);

        onFx(() -> {
            Stage declined = new Stage();
            // Queued before start so it runs once the licence dialog is waiting. It presses OK
            // with the box left unticked, which the assertions treat as a decline.
            answer(LICENCE, pane -> { });
            util.start(declined);
            declinedShowing = declined.isShowing();
            util.stop();
            return null;
        });
        // Read after the first start has returned; null means no acceptance was saved.
        declinedAcceptance = prefs.get("agreeToLicense", null);

        onFx(() -> {
            stage = new Stage();
            // On the second start the answer ticks the checkbox, the second child of the content
            // box, before pressing OK; askedAgain proves the dialog showed again.
            answer(LICENCE, pane -> {
                askedAgain = true;
                ((CheckBox) ((VBox) pane.getContent()).getChildren().get(1)).setSelected(true);
            });
            util.start(stage);
            return null;
        });
    }

    @Test
    void declineEndsWithoutWindowAndAsksAgain() {
        assertFalse(declinedShowing);
        assertNull(declinedAcceptance);
        assertTrue(askedAgain);
    }

    @Test
    void startShowsHomeFolderAndSavesAcceptance() throws Exception {
        assertTrue(prefs.getBoolean("agreeToLicense", false));
        onFx(() -> {
            // Other tests move the working folder, so this resets it to home before the lists are
            // read.
            MotionPhotoUtil.changeDirectory(home);
            assertTrue(stage.isShowing());
            assertEquals("Motion Photo Utility", stage.getTitle());
            List<String> buttons = new ArrayList<>();
            for (Node button : buttonBar()) {
                buttons.add(((Button) button).getText());
            }
            // Index 1 is the folder button, whose path text is checked separately below.
            assertEquals(List.of(">  Scan Images", ">  Export Images", "Help", ""), List.of(buttons.get(0), buttons.get(2), buttons.get(3), buttons.get(4)));
            // A long path is shortened behind a leading "..", so only the rest is matched against
            // the end of the home path.
            assertTrue(home.getAbsolutePath().endsWith(buttons.get(1).replaceFirst("^\\.\\.", "")));
            List<Text> items = Controls.sourceList.getItems();
            // ".." comes first, then folders, then files. The order inside each group isn't
            // assumed, hence the sorting.
            assertEquals("..", items.get(0).getText());
            assertEquals(List.of("b_folder", "out"), List.of(items.get(1).getText(), items.get(2).getText()).stream().sorted().toList());
            assertTrue(items.get(1).isUnderline() && items.get(2).isUnderline());
            Text out = items.get(1).getText().equals("out") ? items.get(1) : items.get(2);
            // The out folder is set apart in bold, and the JPEG is blue before any scan.
            assertEquals(FontWeight.BOLD, FontWeight.findByName(out.getFont().getStyle()));
            assertEquals(List.of("a.jpg", "notes.txt"), List.of(items.get(3).getText(), items.get(4).getText()).stream().sorted().toList());
            Text jpeg = items.get(3).getText().equals("a.jpg") ? items.get(3) : items.get(4);
            assertEquals(MotionPhotoFile.blue, jpeg.getFill());
            assertEquals(5, items.size());
            // The right list shows the contents of home/out.
            assertEquals(List.of("clip_video.mp4"), texts(Controls.outputList.getItems()));
            return null;
        });
    }

    @Test
    void folderClicksNavigateBothLists() throws Exception {
        new File(dir, "sub/out").mkdirs();
        new File(dir, "sub/out/done_img.jpg").createNewFile();
        new File(dir, "sub/inner.txt").createNewFile();
        onFx(() -> {
            MotionPhotoUtil.changeDirectory(dir);
            // Item 1 is "sub", right after "..".
            click((Text) Controls.sourceList.getItems().get(1));
            assertEquals(new File(dir, "sub"), MotionPhotoUtil.workingDir);
            // Folders are listed before files.
            assertEquals(List.of("..", "out", "inner.txt"), texts(Controls.sourceList.getItems()));
            assertEquals(List.of("done_img.jpg"), texts(Controls.outputList.getItems()));
            click((Text) Controls.sourceList.getItems().get(0));
            assertEquals(dir, MotionPhotoUtil.workingDir);
            assertEquals(List.of("..", "sub"), texts(Controls.sourceList.getItems()));
            // dir has no out folder, so the right list is empty.
            assertTrue(Controls.outputList.getItems().isEmpty());
            return null;
        });
    }

    @Test
    void folderButtonShowsShortenedPath() throws Exception {
        File deep = new File(dir, "pictures/family/holiday_collection/beach_trip_part_two");
        deep.mkdirs();
        onFx(() -> {
            MotionPhotoUtil.changeDirectory(deep);
            // Here the shortened text keeps family and the two folders below it, behind "..".
            assertEquals("../family/holiday_collection/beach_trip_part_two", Controls.chooseDirButton.getText());
            return null;
        });
    }

    @Test
    void helpDialogWrapsLinesToItsWidth() throws Exception {
        List<Double> wraps = new ArrayList<>();
        onFx(() -> {
            // Queued inside the same FX task before the button fires, so it finds the dialog once
            // fire has opened it.
            answer("Quick Help", pane -> {
                Text line2 = (Text) ((VBox) pane.getContent()).getChildren().get(2);
                // The wrapping width of the third content child follows the pane: a 600-wide pane
                // gives 500. The list ends with one entry only if the dialog was answered once.
                pane.resize(600, pane.getHeight());
                wraps.add(line2.getWrappingWidth());
            });
            ((Button) buttonBar().get(3)).fire();
            return null;
        });
        assertEquals(List.of(500.0), wraps);
    }

    @Test
    void donateDialogCountsSavedAndSessionExports() throws Exception {
        // Count saved from earlier sessions. The dialog adds this session's exports, so with
        // totalSplit at 2 the text would say 42.
        ExportState.baseCount = 40;
        List<Object> shown = new ArrayList<>();
        onFx(() -> {
            answer("Donate", pane -> shown.addAll(((VBox) pane.getContent()).getChildren()));
            ((Button) buttonBar().get(4)).fire();
            return null;
        });
        int expected = 40 + MotionPhotoScanner.totalSplit;
        assertEquals("Please consider donating. This app has helped you export at least " + expected + " Motion Photo files.",
            ((Text) shown.get(0)).getText());
        // Children 2 and 3 are an image and a button.
        assertTrue(shown.get(2) instanceof ImageView && shown.get(3) instanceof Button);
    }

    @Test
    void closeSavesTotalAndAsksForDonationOverTheLimit() throws Exception {
        List<String> shown = new ArrayList<>();
        // Stop is expected to save baseCount plus this session's totalSplit, and to ask for a
        // donation when that total is over the limit.
        ExportState.baseCount = 100;
        ExportState.exportCount = MotionPhotoScanner.totalSplit;
        onFx(() -> {
            answer("Donate", pane -> shown.add("over"));
            util.stop();
            return null;
        });
        assertEquals(100 + MotionPhotoScanner.totalSplit, prefs.getInt("totalExp", -1));
        assertEquals(List.of("over"), shown);

        // Chosen so that base plus totalSplit is exactly 100, which must be saved as 100 and bring
        // up no Donate dialog.
        ExportState.baseCount = 100 - MotionPhotoScanner.totalSplit;
        ExportState.exportCount = 1;
        onFx(() -> {
            answer("Donate", pane -> shown.add("under"));
            util.stop();
            return null;
        });
        // Runs after any queued answer, so a Donate dialog that had appeared would have added
        // "under" by now.
        onFx(() -> null);
        assertEquals(100, prefs.getInt("totalExp", -1));
        // The OK pressed in the first Donate dialog is what this key is expected to record.
        assertEquals(1, prefs.getInt("pressedDonate", -1));
        assertEquals(List.of("over"), shown);
    }

    @Test
    void listsFollowTheWindowSize() throws Exception {
        // Width before the resize, read on the FX thread.
        double before = onFx(() -> Controls.sourceList.getPrefWidth());
        onFx(() -> {
            stage.setWidth(stage.getWidth() + 200);
            stage.setHeight(stage.getHeight() + 100);
            return null;
        });
        // The window's layout resizes the lists afterwards, so this polls instead of reading at
        // once.
        waitFor(() -> Controls.sourceList.getPrefWidth() > before + 50);
        onFx(() -> {
            double x = Controls.sourceList.getLocalToSceneTransform().getTx();
            double y = Controls.sourceList.getLocalToSceneTransform().getTy();
            // Each list gets half of the width left to the right of the source list, less a
            // 5-pixel margin, rounded down. For example, a scene 1000 wide with the list at x 10
            // gives floor(985 / 2) = 492.
            assertEquals(Math.floor((stage.getScene().getWidth() - 5 - x) / 2), Controls.outputList.getPrefWidth());
            // Heights fill down to 5 pixels above the bottom edge of the scene.
            assertEquals(stage.getScene().getHeight() - 5 - y, Controls.outputList.getPrefHeight());
            assertEquals(Controls.outputList.getPrefHeight(), Controls.sourceList.getPrefHeight());
            return null;
        });
    }

    @Test
    void scanColoursEachFileByWhatItHolds() throws Exception {
        // One file per outcome: new-style and old-style motion photos, a JPEG with no XMP, one
        // whose XMP claims a 1,000,000-byte video longer than the file, and one whose trailing
        // bytes are zeros rather than an MP4.
        MotionPhotos.jpeg(dir, "new.jpg", MotionPhotos.newXmp(MotionPhotos.MP4.length), MotionPhotos.MP4);
        MotionPhotos.jpeg(dir, "old.JPG", MotionPhotos.oldXmp(MotionPhotos.MP4.length), MotionPhotos.MP4);
        MotionPhotos.jpeg(dir, "plain.jpg", null, new byte[0]);
        MotionPhotos.jpeg(dir, "toolong.jpg", MotionPhotos.newXmp(1000000), MotionPhotos.MP4);
        MotionPhotos.jpeg(dir, "nomp4.jpg", MotionPhotos.newXmp(MotionPhotos.MP4.length), new byte[MotionPhotos.MP4.length]);
        Files.writeString(new File(dir, "notes.txt").toPath(), "text");
        onFx(() -> {
            MotionPhotoUtil.changeDirectory(dir);
            Controls.scanButton.fire();
            // The label switches to pause at once, while the scan itself runs in the background.
            assertEquals("|| Scan Images", Controls.scanButton.getText());
            return null;
        });
        waitFor(() -> "Complete".equals(Controls.scanButton.getText()));
        onFx(() -> {
            assertTrue(Controls.scanButton.isDisabled());
            for (Text label : labels(Controls.sourceList.getItems())) {
                Object expected = switch (label.getText()) {
                    case "new.jpg", "old.JPG" -> MotionPhotoFile.green;
                    case "toolong.jpg" -> MotionPhotoFile.red;
                    case "plain.jpg", "nomp4.jpg" -> MotionPhotoFile.orange;
                    // Files that aren't JPEGs keep the default Text fill.
                    default -> new Text().getFill();
                };
                assertEquals(expected, label.getFill(), label.getText());
            }
            // Opening a folder again re-enables the scan button.
            MotionPhotoUtil.changeDirectory(dir);
            assertFalse(Controls.scanButton.isDisabled());
            return null;
        });
    }

    @Test
    void exportWritesImageVideoAndListOnce() throws Exception {
        File photo = MotionPhotos.jpeg(dir, "clip.jpg", MotionPhotos.newXmp(MotionPhotos.MP4.length), MotionPhotos.MP4);
        // Tags of ASCII, SHORT, rational and GPS kinds, checked after export to prove the EXIF is
        // carried over.
        MotionPhotos.setTags(photo, "Make", "Cam", "Orientation", "6",
            "ExposureTime", "1/120", "GPSLatitude", "37/1, 25/1, 1234/100");
        MotionPhotos.jpeg(dir, "other.JPG", MotionPhotos.oldXmp(MotionPhotos.MP4.length), MotionPhotos.MP4);
        MotionPhotos.jpeg(dir, "plain.jpg", null, new byte[0]);
        File out = new File(dir, "out");
        int before = MotionPhotoScanner.totalSplit;

        exportAndWait();
        // Only the two files with a video are listed; plain.jpg is left out.
        assertEquals(List.of("clip.jpg", "other.JPG"), Files.readAllLines(new File(out, "exportedList.txt").toPath()).stream().sorted().toList());
        // The running total rises by one for each exported photo.
        assertEquals(before + 2, MotionPhotoScanner.totalSplit);
        // The video file holds exactly the bytes appended to the JPEG.
        assertArrayEquals(MotionPhotos.MP4, Files.readAllBytes(new File(out, "clip_video.mp4").toPath()));
        File image = new File(out, "clip_img.jpg");
        assertEquals(64, Imaging.getImageInfo(image).getWidth());
        assertEquals(List.of("Cam", "6", "1/120", "37/1, 25/1, 1234/100"),
            MotionPhotos.getTags(image, "Make", "Orientation", "ExposureTime", "GPSLatitude"));
        assertEquals(List.of("clip_img.jpg", "clip_video.mp4", "exportedList.txt", "other_img.jpg", "other_video.mp4"),
            List.of(out.list()).stream().sorted().toList());
        onFx(() -> {
            Text outLabel = (Text) Controls.sourceList.getItems().get(1);
            assertEquals("out", outLabel.getText());
            assertEquals(FontWeight.BOLD, FontWeight.findByName(outLabel.getFont().getStyle()));
            assertEquals(List.of("clip_img.jpg", "clip_video.mp4", "other_img.jpg", "other_video.mp4"),
                texts(Controls.outputList.getItems()).stream().sorted().toList());
            assertEquals("Complete", Controls.scanButton.getText());
            // After an export both buttons stay disabled until the folder changes.
            assertTrue(Controls.exportButton.isDisabled() && Controls.scanButton.isDisabled());
            return null;
        });

        // Moving away and back resets the buttons. The second export must then skip the files
        // already listed, creating nothing new and leaving clip_img.jpg unwritten.
        long written = image.lastModified();
        onFx(() -> {
            MotionPhotoUtil.changeDirectory(dir.getParentFile());
            return null;
        });
        exportAndWait();
        assertEquals(5, out.list().length);
        assertEquals(written, image.lastModified());
    }

    @Test
    void exportPressedMidScanAnswersAtOnceAndExportsAll() throws Exception {
        byte[] plain = Files.readAllBytes(MotionPhotos.jpeg(dir, "plain.jpg", null, new byte[0]).toPath());
        // 2000 copies of a plain JPEG keep the scan busy long enough for export to be pressed
        // while it runs.
        for (int i = 0; i < 2000; i++) {
            Files.write(new File(dir, "p" + i + ".jpg").toPath(), plain);
        }
        MotionPhotos.jpeg(dir, "clip.jpg", MotionPhotos.newXmp(MotionPhotos.MP4.length), MotionPhotos.MP4);
        List<Text> labels = onFx(() -> {
            MotionPhotoUtil.changeDirectory(dir);
            Controls.scanButton.fire();
            return labels(Controls.sourceList.getItems());
        });
        // An orange label shows the scan has started judging files.
        waitFor(() -> labels.stream().anyMatch(label -> label.getFill() == MotionPhotoFile.orange));
        // A label still blue right after firing shows that export returned before the scan
        // finished, instead of blocking the FX thread.
        assertTrue(onFx(() -> {
            Controls.exportButton.fire();
            return labels.stream().anyMatch(label -> label.getFill() == MotionPhotoFile.blue);
        }), "export waited for the scan to end");
        waitFor(() -> "Complete".equals(Controls.exportButton.getText()));
        // Only clip.jpg has a video, so it alone is exported.
        assertEquals(List.of("clip_img.jpg", "clip_video.mp4", "exportedList.txt"),
            List.of(new File(dir, "out").list()).stream().sorted().toList());
    }

    @Test
    void unlistableFolderOrOutFileStillOpens() throws Exception {
        File locked = new File(dir, "locked");
        locked.mkdir();
        new File(locked, "hidden.jpg").createNewFile();
        // Unreadable for any user but root, who still lists it.
        locked.setReadable(false);
        // A plain file named out, not a folder, must leave the right list empty instead of
        // failing.
        Files.writeString(new File(dir, "out").toPath(), "not a folder");
        onFx(() -> {
            MotionPhotoUtil.changeDirectory(dir);
            assertEquals(List.of("..", "locked", "out"), texts(Controls.sourceList.getItems()));
            assertTrue(Controls.outputList.getItems().isEmpty());
            MotionPhotoUtil.changeDirectory(locked);
            assertEquals(locked, MotionPhotoUtil.workingDir);
            assertTrue(Controls.chooseDirButton.getText().endsWith("locked"));
            return null;
        });
        // Restores access so the temporary folder can be deleted afterwards.
        locked.setReadable(true);
    }

    @Test
    void fallbackPrintsItsNotice() {
        PrintStream old = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard output; the finally block restores it even when main throws.
        System.setOut(new PrintStream(printed));
        try {
            NoJavaFXFallback.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        assertTrue(printed.toString().startsWith("Fallback Class executed.  JavaFX not working properly."));
    }

    private void exportAndWait() throws Exception {
        onFx(() -> {
            MotionPhotoUtil.changeDirectory(dir);
            Controls.exportButton.fire();
            return null;
        });
        waitFor(() -> "Complete".equals(Controls.exportButton.getText()));
        // Flushes the FX events queued by the finished export before the caller checks files and
        // lists.
        onFx(() -> null);
    }

    private static List<Node> buttonBar() {
        // The scene root is a Group whose first child is a VBox, and the button bar is that VBox's
        // first HBox.
        VBox box = (VBox) ((Group) stage.getScene().getRoot()).getChildren().get(0);
        return ((HBox) box.getChildren().get(0)).getChildren();
    }

    private static List<String> texts(List<?> items) {
        return labels(items).stream().map(Text::getText).toList();
    }

    /**
     * Casts each item, so an item that isn't a Text fails with ClassCastException.
     */
    private static List<Text> labels(List<?> items) {
        List<Text> labels = new ArrayList<>();
        for (Object item : items) {
            labels.add((Text) item);
        }
        return labels;
    }

    private static void click(Text label) {
        // A synthetic primary single click at 0,0, fired straight at the label, so no layout or
        // hit-testing is involved.
        Event.fireEvent(label, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
            false, false, false, false, true, false, false, true, false, true, null));
    }

    /** Answers the dialog of that title once it shows: runs the action, then presses OK. */
    private static void answer(String title, Consumer<DialogPane> action) {
        // Runs once, on the FX thread, when the queue reaches it; if no such dialog is open at
        // that moment, nothing is answered.
        Platform.runLater(() -> {
            // Copied because pressing OK closes the window, which changes the live window list.
            for (Window window : new ArrayList<>(Window.getWindows())) {
                if (window instanceof Stage && title.equals(((Stage) window).getTitle())) {
                    DialogPane pane = (DialogPane) window.getScene().getRoot();
                    action.accept(pane);
                    ((Button) pane.lookupButton(ButtonType.OK)).fire();
                }
            }
        });
    }

    private static <T> T onFx(Callable<T> call) throws Exception {
        // get rethrows exceptions and assertion failures from call wrapped in ExecutionException,
        // and a call taking over 20 seconds ends in TimeoutException.
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Each check runs on the FX thread. The loop rests 50 ms between tries and fails once 20
        // seconds have passed.
        while (!onFx(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }
}
