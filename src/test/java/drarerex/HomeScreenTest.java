/*
 * Tests the home screen end to end: each test opens a fresh window through Main.start on the
 * JavaFX thread, then acts and reads the form through node lookups by id. All control access goes
 * through fx, which runs a call on the FX thread and blocks for its result; the one exception is
 * opening the file dialog, because it blocks the FX thread until answered. External commands run
 * through run, which fails the test on any nonzero exit. Before each test the device folder is
 * deleted, so upload and install always start from an empty device.
 */
package drarerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the window that Main opens as a user would: fields filled, buttons pressed and the real
 * file dialog answered with xdotool. The device is the stand-in in stubs/, a folder at DEVICE_ROOT.
 */
class HomeScreenTest {

    /**
     * Path.of throws on a null argument, so class setup fails at once when DEVICE_ROOT is unset.
     */
    static final Path DEVICE = Path.of(System.getenv("DEVICE_ROOT"));
    static final Path FILES = Path.of("target", "files").toAbsolutePath();
    // The archive's own name has a space and a quote, so the remote quoting must hold.
    static final Path ARCHIVE = FILES.resolve("it's a patch.tar");
    static final Path DATABASE = DEVICE.resolve("usr/bin/wp_500DbFile.db");

    Stage stage;

    @BeforeAll
    static void startToolkitAndMakeArchive() throws Exception {
        // Implicit exit is turned off because each test closes its only stage, which would
        // otherwise end the toolkit before the next test opens its window.
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
        Files.createDirectories(FILES.resolve("opt/patch"));
        Files.writeString(FILES.resolve("opt/patch/one"), "1");
        Files.writeString(FILES.resolve("opt/patch/two"), "2");
        // Enough entries that tar's verbose listing outgrows the buffer of the pipe it writes to.
        for (int i = 0; i < 1000; i++) {
            // Each name is 100 characters plus the index, so each listing line is over 110 bytes
            // and the thousand lines are over 110 KB.
            Files.writeString(FILES.resolve("opt/patch/" + "entry".repeat(20) + i), "");
        }
        run("tar", "-C", FILES.toString(), "-cf", ARCHIVE.toString(), "opt");
    }

    @BeforeEach
    void openWindow() throws Exception {
        run("rm", "-rf", DEVICE.toString());
        // Stages may only be built on the FX thread, hence the hop through fx.
        stage = fx(() -> {
            Stage window = new Stage();
            new Main().start(window);
            return window;
        });
    }

    @AfterEach
    void closeWindow() throws Exception {
        fx(() -> {
            stage.close();
            return null;
        });
    }

    @Test
    void startShowsTheFormWithInstallAndRebootDisabled() {
        assertTrue(stage.isShowing());
        assertTrue(disabled("installPatchBtn") && disabled("rebootBtn"));
        assertFalse(disabled("chooseFileBtn") || disabled("uploadFileBtn"));
    }

    @Test
    void chooseTakesTheFileFromTheDialogOrNoneWhenCancelled() throws Exception {
        // Cancelling must leave the choose button enabled, while a real choice disables it so only
        // one file is taken.
        choose(null);
        assertEquals("No file selected.", text("fileLabel"));
        assertFalse(disabled("chooseFileBtn"));
        choose(ARCHIVE);
        assertEquals("Selected file: it's a patch.tar", text("fileLabel"));
        assertTrue(disabled("chooseFileBtn"));
    }

    @Test
    void uploadChecksFieldsFileAndCopyThenCopiesToTmp() throws Exception {
        fill("127.0.0.1", "admin", "admin");
        assertTrue(press("uploadFileBtn").contains("No file selected. Please choose a file first."));
        choose(ARCHIVE);
        // A blank user name fails the field check, and wrong credentials fail the copy; neither
        // may enable install, create tmp or disable upload.
        fill("127.0.0.1", "  ", "admin");
        assertTrue(press("uploadFileBtn").contains("All fields should be mandatory."));
        fill("127.0.0.1", "admin", "wrong");
        assertTrue(press("uploadFileBtn").contains("File upload failed."));
        assertTrue(disabled("installPatchBtn"));
        assertFalse(disabled("uploadFileBtn"));
        assertFalse(Files.exists(DEVICE.resolve("tmp")));

        fill("127.0.0.1", "admin", "admin");
        assertTrue(press("uploadFileBtn").contains("File uploaded successfully."));
        assertTrue(Files.exists(DEVICE.resolve("tmp").resolve(ARCHIVE.getFileName())));
        assertFalse(disabled("installPatchBtn"));
        assertTrue(disabled("uploadFileBtn"));
    }

    @Test
    void installFailsWithoutTheArchiveThenRemovesTheDatabaseAndExtracts() throws Exception {
        upload();
        Path uploaded = DEVICE.resolve("tmp").resolve(ARCHIVE.getFileName());
        // Removing the uploaded archive makes the install step fail, which must keep reboot
        // disabled and install retryable.
        Files.delete(uploaded);
        assertTrue(press("installPatchBtn").contains("Bundle installation process failed."));
        assertFalse(disabled("installPatchBtn"));
        assertTrue(disabled("rebootBtn"));

        Files.copy(ARCHIVE, uploaded);
        // The database file is made so its removal by a successful install can be observed.
        Files.createDirectories(DATABASE.getParent());
        Files.createFile(DATABASE);
        assertTrue(press("installPatchBtn").contains("Bundle installation process completed successfully."));
        assertFalse(Files.exists(DATABASE));
        assertTrue(Files.exists(DEVICE.resolve("opt/patch/one")) && Files.exists(DEVICE.resolve("opt/patch/two")));
        assertFalse(disabled("rebootBtn"));
    }

    @Test
    void rebootResetsTheForm() throws Exception {
        upload();
        // Reboot is pressed only after an install, the state in which it is enabled.
        press("installPatchBtn");
        assertTrue(press("rebootBtn").contains("Reboot command executed successfully."));
        for (String id : new String[] {"textFieldOfIpAddress", "textFieldOfUserName", "textFieldOfPassword", "fileLabel"}) {
            assertEquals("", text(id));
        }
        assertFalse(disabled("chooseFileBtn") || disabled("uploadFileBtn"));
        assertTrue(disabled("installPatchBtn") && disabled("rebootBtn"));
    }

    void upload() throws Exception {
        choose(ARCHIVE);
        fill("127.0.0.1", "admin", "admin");
        press("uploadFileBtn");
    }

    /** Answers the file dialog with the file, or cancels it when the file is null. */
    void choose(Path file) throws Exception {
        String before = text("fileLabel");
        // The press uses runLater, not fx, because the dialog holds the FX thread until answered,
        // so fx would wait on it.
        Platform.runLater(() -> ((Button) node("chooseFileBtn")).fire());
        // The pause lets the dialog finish drawing its widgets, which drop keys until then.
        run("xdotool", "search", "--sync", "--name", "Select a .tar file", "windowfocus", "--sync", "sleep", "1");
        if (file != null) {
            // Ctrl+L opens the dialog's location field so the whole absolute path can be typed.
            run("xdotool", "key", "ctrl+l");
            run("xdotool", "type", file.toString());
        }
        // The pause lets the location field finish completing the typed path before it is taken.
        run("xdotool", "sleep", "1", "key", file == null ? "Escape" : "Return");
        // The dialog runs its own event loop, so the label is the sign that the handler finished.
        for (int i = 0; i < 100 && text("fileLabel").equals(before); i++) {
            Thread.sleep(100);
        }
    }

    void fill(String ip, String user, String password) throws Exception {
        fx(() -> {
            ((TextInputControl) node("textFieldOfIpAddress")).setText(ip);
            ((TextInputControl) node("textFieldOfUserName")).setText(user);
            ((TextInputControl) node("textFieldOfPassword")).setText(password);
            return null;
        });
    }

    /** Presses the button and returns the console once the lines that the action queued are in. */
    String press(String id) throws Exception {
        fx(() -> {
            ((Button) node(id)).fire();
            return null;
        });
        return text("consoleTextArea");
    }

    String text(String id) throws Exception {
        return fx(() -> {
            Node node = node(id);
            // Only labels and text inputs are handled; any other node type fails the cast.
            return node instanceof Labeled ? ((Labeled) node).getText() : ((TextInputControl) node).getText();
        });
    }

    boolean disabled(String id) {
        return node(id).isDisable();
    }

    Node node(String id) {
        // Lookup returns null for an unknown id, so callers then fail with a NullPointerException.
        return stage.getScene().lookup("#" + id);
    }

    /**
     * The FutureTask carries the call's result or exception back to the test thread; a call that
     * takes more than 30 seconds raises a TimeoutException.
     */
    static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    static void run(String... command) throws Exception {
        // Output is inherited so the command's messages appear in the test log, and the joined
        // command is the failure message.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor(), String.join(" ", command));
    }
}
