/*
 * A JavaFX controller that runs a three-step job against a remote host over SSH command-line
 * tools. First it uses pscp to copy a user-chosen .tar file into the remote /tmp. Then it deletes
 * a database file and unpacks the archive over / with plink. Finally it reboots the host. The IP,
 * user name and password captured at upload are reused by the later steps, as is the file picked
 * in the chooser. Buttons are enabled in step order, so install opens after a good upload and
 * reboot after a good install. Each external process runs to completion before the handler
 * returns, and progress is written to the console text area.
 */
package drarerex.controllers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

public class HomeScreenController implements Initializable {

    @FXML
    private TextField textFieldOfIpAddress;
    @FXML
    private TextField textFieldOfUserName;
    @FXML
    private TextField textFieldOfPassword;
    @FXML
    private Button uploadFileBtn;
    @FXML
    private Button rebootBtn;
    @FXML
    private TextArea consoleTextArea;

    /**
     * Filled in by uploadFileAction and read by install and reboot, so editing the text fields
     * after an upload has no effect until the next upload.
     */
    String ip = null;
    String username = null;
    String password = null;
    @FXML
    private Button installPatchBtn;

    /**
     * Set by chooseFileAction, and null when the dialog was cancelled.
     */
    private File selectedFile;
    private ProgressIndicator loader;
    @FXML
    private Label fileLabel;

    @FXML
    private Button chooseFileBtn;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Install and reboot start disabled so the first step has to be an upload.
        installPatchBtn.setDisable(true);
        rebootBtn.setDisable(true);
    }

    @FXML
    private void uploadFileAction(ActionEvent event) {
        System.out.println("Upload file action triggered.");
        // Stays disabled after a successful upload. Each failure path below re-enables it, and so
        // does a successful reboot.
        uploadFileBtn.setDisable(true);
        
        consoleTextArea.clear(); // Clear the console for new operations
        // Trimming makes a whitespace-only entry count as empty in the check below.
        ip = textFieldOfIpAddress.getText().trim();
        username = textFieldOfUserName.getText().trim();
        password = textFieldOfPassword.getText().trim();

        if (ip.isEmpty() || username.isEmpty() || password.isEmpty()) {
            System.out.println("Validation failed: IP, username, or password is empty.");
            logToConsole("All fields should be mandatory.");
            uploadFileBtn.setDisable(false);
            return;
        }

        if (selectedFile != null) {
            System.out.println("Uploading file: " + selectedFile.getAbsolutePath());
            boolean uploadSuccess = uploadFile(selectedFile, ip);
            if (uploadSuccess) {
                System.out.println("File uploaded successfully.");
                logToConsole("File uploaded successfully.");

                // Install becomes possible only after a validated, successful upload, which
                // guarantees the stored credentials are non-empty when installBundleAction reads
                // them.
                installPatchBtn.setDisable(false);
            } else {
                System.out.println("File upload failed.");
                logToConsole("File upload failed.");

                installPatchBtn.setDisable(true);
                uploadFileBtn.setDisable(false);
            }
        } else {
            System.out.println("No file selected.");
            logToConsole("No file selected. Please choose a file first.");
            uploadFileBtn.setDisable(false);
        }
    }

    private boolean uploadFile(File file, String ip) {
        System.out.println("Executing uploadFile method with file: " + file.getAbsolutePath());
        try {
            // For user "u" and host "h" this gives "u@h:/tmp/". The file keeps its name in the
            // remote /tmp, which is the path executeBundleCommand later unpacks.
            String target = String.format("%s@%s:/tmp/", username, ip);
            // The password is masked in the trace, while the real one goes to the process
            // arguments.
            System.out.println("Executing command: "
                    + String.format("pscp -pw **** \"%s\" %s", file.getAbsolutePath(), target));
            // Arguments are passed separately so no shell interprets the user input
            ProcessBuilder processBuilder = new ProcessBuilder("pscp", "-pw", password, file.getAbsolutePath(),
                    target);
            // Merging stderr into stdout lets the single reader loop below drain both streams.
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();

            // Read and log process output
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                // Reads until pscp closes its output, so by the time waitFor is reached the
                // process has finished writing.
                while ((line = reader.readLine()) != null) {
                    System.out.println(line);
                    logToConsole(line);
                }
            }

            int exitCode = process.waitFor();
            System.out.println("Command executed with exit code: " + exitCode);
            // Success is decided only by a zero exit code, not by the text that was read.
            return exitCode == 0;
        } catch (IOException | InterruptedException e) {
            System.out.println("Error during file upload: " + e.getMessage());
            logToConsole("Error during file upload: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    @FXML
    private void rebootDeviceAction(ActionEvent event) {
        System.out.println("Reboot device action triggered.");

        try {
            // Passes the values stored at upload time, not the current contents of the text
            // fields.
            rebootDevice(ip, username, password);
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
            logToConsole("Error: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Reports its outcome only through the console and returns nothing, so the caller carries on
     * to extraction whether or not the removal worked.
     */
    private void removeDBFromDevice(String ip, String userName, String password) {
        System.out.println("Removing database from device with IP: " + ip);

        try {
            // Construct the plink command
            String target = String.format("%s@%s", userName, ip);

            System.out.println("Executing command: "
                    + String.format("plink -pw **** %s@%s sudo rm /usr/bin/wp_500DbFile.db", userName, ip));

            // Execute the command
            Process process = new ProcessBuilder("plink", "-pw", password, target,
                    "sudo rm /usr/bin/wp_500DbFile.db").start();

            // Wait for the process to complete
            int exitCode = process.waitFor();
            // The process output is never read here, so the exit code is the only result checked.
            System.out.println("Database removal exit code: " + exitCode);

            if (exitCode == 0) {
                logToConsole("Database removal successful.");
            } else {
                logToConsole("Database removal failed with exit code: " + exitCode);
            }
        } catch (IOException e) {
            System.out.println("Error during database removal: " + e.getMessage());
            logToConsole("Error during database removal: " + e.getMessage());
            e.printStackTrace();
        } catch (InterruptedException e) {
            System.out.println("Process interrupted: " + e.getMessage());
            logToConsole("Process interrupted: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void rebootDevice(String ip, String username, String password) {
        System.out.println("Starting device reboot for IP: " + ip);
        // Disabled while the attempt runs. The failure and exception paths turn it back on so the
        // user can retry.
        rebootBtn.setDisable(true);
        try {
            String target = String.format("%s@%s", username, ip);
            System.out.println("Executing command: "
                    + String.format("plink -pw **** %s@%s sudo reboot", username, ip));

            Process process = new ProcessBuilder("plink", "-pw", password, target, "sudo reboot").start();
            int exitCode = process.waitFor();

            System.out.println("Reboot command exit code: " + exitCode);

            // Exit codes 0 and 1 both count as success
            if (exitCode == 0 || exitCode == 1) {
                logToConsole("Reboot command executed successfully.");
                // A successful reboot returns the screen to its starting state: credentials
                // cleared, install and reboot off, upload and choose on, file label blank.
                textFieldOfIpAddress.clear();
                textFieldOfPassword.clear();
                textFieldOfUserName.clear();
                installPatchBtn.setDisable(true);
                rebootBtn.setDisable(true);
                uploadFileBtn.setDisable(false);
                chooseFileBtn.setDisable(false);
                fileLabel.setText("");
            } else {
                logToConsole("Reboot command failed with exit code: " + exitCode);
                rebootBtn.setDisable(false);
            }
        } catch (IOException e) {
            System.out.println("Error during reboot: " + e.getMessage());
            logToConsole("Error during reboot: " + e.getMessage());
            rebootBtn.setDisable(false);
            e.printStackTrace();
        } catch (InterruptedException e) {
            System.out.println("Reboot process interrupted: " + e.getMessage());
            logToConsole("Reboot process interrupted: " + e.getMessage());
            rebootBtn.setDisable(false);
            e.printStackTrace();
        }
    }
   
    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen). For example, a'b.tar becomes 'a'\''b.tar', which a POSIX shell reads back as
     * the single word a'b.tar.
     */
    private static String quoteForRemoteShell(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private void logToConsole(String message) {
        System.out.println("Logging to console: " + message);
        // runLater puts the append on the JavaFX application thread in the order the calls are
        // made, so callers need not be on that thread.
        Platform.runLater(() -> consoleTextArea.appendText(message + "\n"));
    }

    @FXML
    private void installBundleAction(ActionEvent event) {
        System.out.println("Install bundle action triggered.");
        // Stays disabled after a successful install. The validation and failure branches re-enable
        // it.
        installPatchBtn.setDisable(true);
        // Checks the values captured at upload rather than the text fields.
        if (ip.isEmpty() || username.isEmpty() || password.isEmpty()) {
            System.out.println("Validation failed: IP, username, or password is empty.");
            logToConsole("All fields are mandatory. Please provide IP, username, and password.");
            installPatchBtn.setDisable(false);
            return;
        }
        // Runs before extraction. Its result does not decide whether extraction happens.
        removeDBFromDevice(ip, username, password);
        if(selectedFile==null)
            logToConsole("File is not present.");
        boolean success = executeBundleCommand(ip, selectedFile);
        if (success) {
            System.out.println("Bundle installation successful.");
            logToConsole("Bundle installation process completed successfully.");

            // Reboot is unlocked only by a successful install.
            rebootBtn.setDisable(false);
        } else {
            System.out.println("Bundle installation failed.");
            logToConsole("Bundle installation process failed.");

            installPatchBtn.setDisable(false);
            rebootBtn.setDisable(true);
        }
    }

    private boolean executeBundleCommand(String ip, File file) {
        System.out.println("Executing bundle command for file: " + file);
        try {
            String target = String.format("%s@%s", username, ip);
            // For a file named p.tar the remote command is sudo tar -xvf '/tmp/p.tar' -C /.
            // Entries are unpacked relative to the root directory and overwrite files already
            // there.
            String remoteCommand = "sudo tar -xvf " + quoteForRemoteShell("/tmp/" + file.getName()) + " -C /";
            // The traced command shows the path without the quoting that is actually sent.
            System.out.println("Executing command: "
                    + String.format("plink -pw **** %s@%s sudo tar -xvf /tmp/%s -C /", username, ip, file.getName()));
            // tar -v prints a line per entry. Passing the output on to this program's own output, where
            // the trace lines go, keeps a long listing from filling the pipe and blocking waitFor.
            Process process = new ProcessBuilder("plink", "-pw", password, target, remoteCommand)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
            int exitCode = process.waitFor();
            System.out.println("Bundle command exit code: " + exitCode);

            // Only exit code 0 counts as success here, unlike the reboot step.
            if (exitCode == 0) {
                logToConsole("Bundle installation completed successfully.");
                return true;
            } else {
                logToConsole("Bundle installation failed with exit code: " + exitCode);
                return false;
            }
        } catch (IOException e) {
            System.out.println("Error during bundle command execution: " + e.getMessage());
            logToConsole("Error during bundle command execution: " + e.getMessage());
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            System.out.println("Bundle command execution interrupted: " + e.getMessage());
            logToConsole("Bundle command execution interrupted: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    @FXML
    private void chooseFileAction(ActionEvent event) {
        System.out.println("Choose file action triggered.");

        FileChooser fileChooser = new FileChooser();
        // The filter limits the dialog to .tar files, matching the tar extraction done at install.
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("TAR Files", "*.tar"));
        fileChooser.setTitle("Select a .tar file");

        // A cancelled dialog returns null, which replaces any earlier selection.
        selectedFile = fileChooser.showOpenDialog(chooseFileBtn.getScene().getWindow());

        if (selectedFile != null) {
            System.out.println("File selected: " + selectedFile.getName());
            fileLabel.setText("Selected file: " + selectedFile.getName());
            // Choosing is locked after a pick and is unlocked again only by a cancelled dialog or
            // a successful reboot.
            chooseFileBtn.setDisable(true);
        } else {
            System.out.println("No file selected.");
            fileLabel.setText("No file selected.");
              chooseFileBtn.setDisable(false);
        }
    }

}
