/*
 * Builds and runs the JavaFX window that lists a working folder's contents on the left and its
 * output folder's contents on the right, and drives one background scanner over the listed
 * entries. start loads saved counts and the licence flag from user preferences and may block on a
 * licence dialog. It then wires the buttons, the resize listeners and both list views before
 * filling them. The static fileEntries list is shared: each folder and file shown on the left is
 * tracked there, the scanner created in start walks that same list, and changeDirectory empties it
 * before refilling it. stop adds the session's exported count to the stored total and may show the
 * donate dialog.
 */
package com.galvadex.motionphotoutil;

import com.galvadex.motionphotoutil.photo.MotionPhotoFile;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class MotionPhotoUtil extends Application {
	
    private static final String userHome = System.getProperty("user.home");
    /**
     * Chooses the separator that shortenPath splits on; any os.name starting with "Win" counts.
     */
    private static final boolean isWindows = System.getProperty("os.name").startsWith("Win");
    final private static File homeDir = new File(userHome);
    /**
     * Folder shown on the left and the parent of the output folder; start sets it to the home
     * folder and changeDirectory replaces it.
     */
    static File workingDir;
    
    /**
     * Created once in start over fileEntries but not started there; the reset methods and stop
     * only ask it to stop.
     */
    static MotionPhotoScanner scanThread;
    
    /**
     * One MotionPhotoFile per label on the left except the ".." entry. The scanner is given this
     * same list object, so additions here and the clear in changeDirectory change what it walks.
     */
    final static ArrayList fileEntries = new ArrayList();

    static boolean scanning = false;
    static boolean exporting = false;
    /**
     * Drives the disabled state of each button: true after a completion disables it, false after a
     * reset enables it.
     */
    private static boolean finished = false;
    
	/**
	 * Preference node named after this class, assigned at the top of start before the licence
	 * check.
	 */
	private static Preferences prefs;
    
    /**
     * Adds one label per visible entry of inDir to list and tracks one MotionPhotoFile per entry
     * in fileEntries. Folders are added inside the loop, while files are collected and appended
     * after it. As a result, all folders come before all files, each group in the order listFiles
     * returns them. Folders are underlined and get the shared open handler, and the folder whose
     * name matches the output folder, ignoring case, is also bold.
     */
    private static void populateFolderList(ObservableList list, File inDir){
        
    	MotionPhotoFile entry;
        File[] fileList = inDir.listFiles();
        ArrayList imgFiles = new ArrayList();
        Text label;
        // An unreadable folder lists as empty.
        if (fileList == null)
        	return;
    	
        for (File file : fileList) {
        	// Hidden entries are neither listed nor tracked, so the scanner never visits them.
        	if (file.isHidden())
        		continue;
        	
            label = new Text();

            if (file.isDirectory()) {
                if (file.getName().equalsIgnoreCase(MotionPhotoFile.outputDirName)) {
                    Font f = label.getFont();
    				label.setFont(Font.font(f.getFamily(), FontWeight.BOLD, f.getSize()));
    			}
                label.setUnderline(true);
                label.setOnMouseClicked(Controls.fileOpenHandler);
                entry = new MotionPhotoFile(file, label);
                fileEntries.add(entry);
                list.add(label);
            }
            else{ 
                imgFiles.add(new MotionPhotoFile(file, label));
            }
        }
        // Files go in only after every folder, which keeps folders grouped at the top under "..".
        for(MotionPhotoFile l: (ArrayList<MotionPhotoFile>)imgFiles){
            fileEntries.add(l);
            list.add(l.getLabel());
        }
    
    }

    /**
     * Shows the bare names found in the output folder, with folders underlined. If the folder is
     * missing or cannot be listed, the list is left unchanged. These labels are not added to
     * fileEntries, so callers clear this list as a whole.
     */
    static void populateExportList(ObservableList list, File inDir) {
    	if (!inDir.exists())
    		return;
    	
        File[] fileList = inDir.listFiles();
        Text label;
        String fileName;
        if (fileList == null)
        	return;
        for (File f : fileList) {
            fileName = f.getName();
            label = new Text();
            label.setText(fileName);
            
            if (f.isDirectory()) {
            	label.setUnderline(true);
            }
            list.add(label);
        }
    }

    /**
     * Paths of maxDisplayLen characters or fewer come back unchanged. Otherwise trailing components
     * are kept while the total stays under maxDisplayLen, and ".." is put in front if anything was
     * dropped. Example, with maxDisplayLen 50 as both callers pass:
     * "/data/pictures/family/holiday_collection/beach_trip_part_two" (60 chars) gives
     * "../family/holiday_collection/beach_trip_part_two".
     */
    private static String shortenPath(String path, final int maxDisplayLen){
        if (path.length()<=maxDisplayLen)
            return path;
        final String separator = isWindows?"\\":"/";
        // split takes a regular expression, so the Windows backslash is escaped there; the plain
        // separator is used when rebuilding the path.
        final String regSeparator = isWindows?"\\\\":"/";
        
        String[] pathBuild = path.split(regSeparator);
        int i = pathBuild.length-1;
        final String lastPath = pathBuild[i];
        
        // maxDisplayLen-3 characters plus "..." is exactly maxDisplayLen.
        if (lastPath.length()>maxDisplayLen) // Last part alone is too long, just truncate it
            return lastPath.substring(0, maxDisplayLen-3) + "...";
        
            // Starts from the last component with a leading separator, such as
            // "/beach_trip_part_two" at 20 characters. The loop then adds the components to its
            // left while the total stays below maxDisplayLen.
            path = separator + pathBuild[i--];
        int len = path.length();
        while(len<maxDisplayLen && i>=0){
            String s = pathBuild[i--];
            len+=s.length()+1;
            // A component that would reach maxDisplayLen is left out. The loop then ends because len
            // stays at maxDisplayLen or more.
            if(len<maxDisplayLen)
                path = separator +s + path;
        }
        // i is still 0 or more when components to the left were never added, and those are marked
        // with "..".
        if (i>=0)
            path = ".." + path;
        return path;
    }
    
    
    /**
     * Called from ScanFinishedTask when a scan ends without being stopped; the scan button shows
     * Complete and stays disabled until resetScanControls.
     */
    public static synchronized void onScanComplete() {
    	scanning = false;
    	finished = true;
    	Controls.scanButton.setText("Complete");
    	Controls.scanButton.setDisable(finished);
    }
	
    /**
     * This also runs onScanComplete, so after an export both buttons show Complete and stay
     * disabled until they are reset.
     */
    public static synchronized void onExportComplete() {
    	exporting = false;
    	finished = true;
    	Controls.exportButton.setText("Complete");
    	Controls.exportButton.setDisable(finished);
    	onScanComplete();
    }
	
	
    /**
     * Adds a split out file name to the left hand list view, right after the parent folder entry.
     *    
     * @param fileName name of the split out file
     */
    public static synchronized void addSplitEntry(String fileName) {
    	Text label = new Text(fileName);
    	MotionPhotoFile entry = new MotionPhotoFile(new File(workingDir, fileName), label);
    	// Tracking the entry means changeDirectory removes this label later; the scanner's list
    	// also grows by one, and it re-reads the size on each pass.
    	fileEntries.add(entry);
    	Font f = label.getFont();
		label.setFont(Font.font(f.getFamily(), FontWeight.BOLD, f.getSize()));
    	label.setUnderline(true);

    	ObservableList items = Controls.sourceList.getItems();
    	// With only ".." or nothing shown, the entry stays in fileEntries but gets no visible
    	// label and no click handler.
    	if (items.size()<=1) //Unexpected for this to be 0, it should atleast have the parent dir here
    		return;
        // Index 0 holds the ".." entry added in start, so new split entries always go directly
        // under it, newest first.
        items.add(1, label); // make sure the parent folder .. is first
		label.setOnMouseClicked(Controls.fileOpenHandler);
    }

    
    /**
     * List view on the right hand side, shows status messages.
     * 
     * @param msg message to show
     */
    public static synchronized void addStatusMessage(String msg) {
    	// Status lines are orange and appended at the end; changeDirectory clears them together
    	// with the rest of the right list.
    	Text label = new Text(msg);
    	label.setFill(MotionPhotoFile.orange);
    	ObservableList items = Controls.outputList.getItems();
        items.add(label);
    }
    
    /**
     * Needs scanThread from start. stopScan only clears the scanner's running flag and wakes it;
     * it does not wait. finished is then reset so the scan button is enabled again with its
     * starting label.
     */
    static synchronized void resetScanControls() {
    	finished = false;
    	scanThread.stopScan();
    	scanning = false;
    	Controls.scanButton.setText(">  Scan Images");
    	Controls.scanButton.setDisable(finished);
    }
    
    /**
     * Same steps as resetScanControls but for the export button; both stop the same scanner.
     */
    static synchronized void resetExportControls() {
    	finished = false;
    	scanThread.stopScan();
    	exporting = false;
    	Controls.exportButton.setText(">  Export Images");
    	Controls.exportButton.setDisable(finished);
    }
    
    /**
     * Switches the working directory and reloads both list views.
     * 
     * @param dir new working directory
     */
    static void changeDirectory(File dir) {
    	// A null or missing folder leaves everything as it was, including any running scan.
    	if (dir == null || !dir.exists())
    		return;
    	// Both resets run first, so the scanner is told to stop before the list it walks is
    	// cleared.
    	resetExportControls();
    	resetScanControls();
    	ObservableList items = Controls.sourceList.getItems();
    	// Only tracked labels are removed, so the ".." entry added in start stays at index 0; each
    	// removed label loses its click handler.
    	for (MotionPhotoFile entry : (ArrayList<MotionPhotoFile>) fileEntries) {
    		Text label = entry.getLabel();
    		label.setOnMouseClicked(null);
    		items.remove(label);
    	}
    	fileEntries.clear();
    	workingDir = dir;
    	// Right-side labels are not tracked, so that list is cleared as a whole, status messages
    	// included.
    	Controls.outputList.getItems().clear();
    	populateFolderList(items, workingDir);
    	populateExportList(Controls.outputList.getItems(), new File(workingDir, MotionPhotoFile.outputDirName));
    	// Paths of 50 characters or fewer show unchanged; longer ones show their trailing folders
    	// behind "..".
    	Controls.chooseDirButton.setText(shortenPath(workingDir.getAbsolutePath(), 50));
    }
    
    /**
     * Blocks in showAndWait until the modal dialog is closed, then returns the closed dialog.
     * estCount only fills the message text. Both images are loaded as resources next to this
     * class.
     */
    static Dialog showDonateDialog(int estCount) {
    	Dialog dialog = new Dialog();
    	dialog.setTitle("Donate");
    	Button donateButton = createDonateButton(true);
    	Text line1 = new Text("Please consider donating. This app has helped you export at least " + estCount + " Motion Photo files.");
    	Text line2 = new Text("To donate via PayPal you can scan the QR code with your mobile device (camera), or click the button to go online.");
    	Image qImage = new Image(MotionPhotoUtil.class.getResourceAsStream("QRCode.png"));
    	ImageView qrImgView = new ImageView(qImage);
    	VBox vb = new VBox();
    	vb.setSpacing(10);
    	vb.setAlignment(Pos.CENTER);
    	vb.getChildren().add(line1);
    	vb.getChildren().add(line2);
    	vb.getChildren().add(qrImgView);
    	vb.getChildren().add(donateButton);
 
        // Set the button types.
        DialogPane dialogPane = dialog.getDialogPane();
        dialogPane.getButtonTypes().add(ButtonType.OK);
        dialogPane.setContent(vb);
        
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.showAndWait();
        return dialog;
    }

    
    /**
     * true wires the shared Controls.donateHandler and false a new ExportCountHandler;
     * showDonateDialog passes true and the toolbar button in start passes false.
     */
    private static Button createDonateButton(boolean asClose) {
        Image buttonImage = new Image(MotionPhotoUtil.class.getResourceAsStream("btn_donate_SM.gif"));
        ImageView iView = new ImageView(buttonImage);
    	Button button = new Button();
        button.setStyle("-fx-base: transparent;");
        button.setGraphic(iView);
        Tooltip toolTip;
        
        toolTip = new Tooltip();
        toolTip.setText("Consider donating to help development of this tool and tools like it!");
        button.setTooltip(toolTip);
        
        if (asClose)
        	button.setOnAction(Controls.donateHandler);
        else
        	button.setOnAction(new ExportCountHandler());
    	return button;
	}

	@Override
    public void start(Stage primaryStage) {
        Image image = new Image(MotionPhotoUtil.class.getResourceAsStream("MotionPhotoIcon32px.png"));
        primaryStage.getIcons().add(image);
        
    	// Each stored value overrides the matching ExportState field; when a key is missing, the
    	// field's current value is kept.
    	prefs = Preferences.userRoot().node(this.getClass().getName());
    	ExportState.baseCount = prefs.getInt("totalExp", ExportState.baseCount);
    	ExportState.exportCount = prefs.getInt("pressedDonate", ExportState.exportCount);
    	ExportState.running = prefs.getBoolean("agreeToLicense", ExportState.running);
    	
       	// ExportState.running holds the licence acceptance here; a stored true skips the dialog
       	// entirely.
       	if(!ExportState.running) {
    		Dialog dialog = new Dialog();
    		dialog.setTitle("License Agreement and Disclaimer");
    		String msg = " Copyright (c) 2023, Sample Works Ltd. to Present.\n"
    			+ " All rights reserved.\n\n"
    			+ " Unauthorized copying of this file, via any medium is strictly prohibited\n"
    			+ " Proprietary and confidential\n"
    			+ " Redistribution and use in source and binary forms, with or without\n"
    			+ " modification, is strictly forbidden unless explicit permission is given by author.\n"
    			+ " If permission is given, the following conditions must be met:\n\n"
    				+ " * Redistributions of source code must retain the above copyright notice, this\n"
    				+ "   list of conditions and the following disclaimer.\n"
    				+ " * Redistributions in binary form must reproduce the above copyright notice,\n"
    				+ "   this list of conditions and the following disclaimer in the documentation\n"
    				+ "   and/or other materials provided with the distribution.\n\n"
    			+ " THIS SOFTWARE IS PROVIDED BY THE COPYRIGHT HOLDERS AND CONTRIBUTORS \"AS IS\"\n"
    			+ " AND ANY EXPRESS OR IMPLIED WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE\n"
    			+ " IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE\n"
    			+ " ARE DISCLAIMED. IN NO EVENT SHALL THE COPYRIGHT HOLDER OR CONTRIBUTORS BE\n"
    			+ " LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR\n"
    	    	+ " CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO, PROCUREMENT OF\n"
    	    	+ " SUBSTITUTE GOODS OR SERVICES; LOSS OF USE, DATA, OR PROFITS; OR BUSINESS\n"
    			+ " INTERRUPTION) HOWEVER CAUSED AND ON ANY THEORY OF LIABILITY, WHETHER IN\n"
    			+ " CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING NEGLIGENCE OR OTHERWISE)\n"
    			+ " ARISING IN ANY WAY OUT OF THE USE OF THIS SOFTWARE, EVEN IF ADVISED OF THE\n"
    			+ " POSSIBILITY OF SUCH DAMAGE.\n";
    		Text line1 = new Text(msg);
    		CheckBox check = new CheckBox("I have read and understood above Licene Agreement");
    		
    		VBox vb = new VBox();
        	vb.setSpacing(10);
        	vb.setAlignment(Pos.CENTER);
        	vb.getChildren().add(line1);
        	vb.getChildren().add(check);

    		// Set the button types.
    		DialogPane dialogPane = dialog.getDialogPane();
    		dialogPane.getButtonTypes().add(ButtonType.OK);
    		dialogPane.setContent(vb);	

    		dialog.initModality(Modality.APPLICATION_MODAL);
    		Optional<ButtonType> result = dialog.showAndWait();
    		// Acceptance is set only by OK with the box ticked. Closing the dialog another way, or
    		// pressing OK unticked, leaves it false.
    		result.filter(response -> response == ButtonType.OK).ifPresent(response -> {
    			ExportState.running = check.isSelected();
    			});
    		// Returning here shows no stage and leaves scanThread null, which stop checks for.
    		if (!ExportState.running)
    			return; // Quit, they don't want to run app with out agreeing to liscence
    		// Stored so that later launches skip the dialog.
    		prefs.putBoolean("agreeToLicense", ExportState.running);
    	}

        final Stage stage = primaryStage;
        final MotionPhotoUtil util = this;
        
        Group root = new Group();
        VBox verticalBox = new VBox();
        HBox horzBox = new HBox();
        HBox horzBox1 = new HBox();

        stage.setTitle("Motion Photo Utility");
        
        Scene scene = new Scene(root);
        stage.setScene(scene);

        // The scanner is not started here; its startOrResume starts the thread on first use and
        // later only wakes it.
        scanThread = new MotionPhotoScanner(fileEntries);
        
        ListChangeListener list = change -> {
            // no action on list changes
        };
        
        Controls.sourceList.getItems().addListener(list);
        // NEGATIVE_INFINITY is the value of JavaFX's USE_PREF_SIZE, so each list's maximum follows
        // the preferred size that the width and height listeners set.
        Controls.sourceList.setMaxHeight(Double.NEGATIVE_INFINITY);
        Controls.sourceList.setMaxWidth(Double.NEGATIVE_INFINITY);

        Controls.outputList.getItems().addListener(list);
        Controls.outputList.setMaxHeight(Double.NEGATIVE_INFINITY);
        Controls.outputList.setMaxWidth(Double.NEGATIVE_INFINITY);
        
        Tooltip tooltip = new Tooltip();
        tooltip.setText("List of exported/split Motion Photos in PWD. Double click video or image file to open in default application");
        Controls.outputList.setTooltip(tooltip);
	    Controls.outputList.setOnMouseClicked(mouse ->{
	        // Only double clicks open a file. The selected name is resolved inside the output
	        // folder of the current working folder, and nothing happens if that folder or file is
	        // missing.
	        if (mouse.getClickCount()>1){
	        	Text fileLabel = (Text)Controls.outputList.getSelectionModel().getSelectedItem();
	        	if (fileLabel == null) // nothing selected
	        		return;
	        	String fileName = fileLabel.getText();
	        	File exportDir = new File(workingDir, MotionPhotoFile.outputDirName);
		    	if (exportDir.exists() && exportDir.isDirectory()) {
		    		File selectedFile = new File(exportDir, fileName);
		    		if(selectedFile.exists()) {
		    			// Desktop would wait forever for the GTK lock that the JavaFX thread holds.
		    			new Thread(() -> {
		    			try {
							Desktop.getDesktop().open(selectedFile);
						} catch (IOException ex) {
							Logger.getLogger(MotionPhotoUtil.class.getName()).log(Level.SEVERE, null, ex);
						}
		    			}).start();
		    		}
		    	}
			}
		});
        
        MotionPhotoFile.setUtil(util);
        
        WidthListener wl = new WidthListener(util);
        HeightListener hl = new HeightListener(util);
        
        // Every scene resize recomputes both lists' preferred sizes from the first list's position
        // in the scene.
        scene.widthProperty().addListener(wl);
        scene.heightProperty().addListener(hl);
        
        Controls.scanButton.setText(">  Scan Images");
        
        tooltip = new Tooltip();
        tooltip.setText("Toggle Run/Pause Scan, current folder's images, to determine if they are Motion Photos");
        Controls.scanButton.setTooltip(tooltip);

        horzBox.setPadding(new Insets(10,20,10,20));
        Controls.scanButton.setOnAction(new ScanButtonHandler(util));
        // The working folder starts as the user's home folder.
        if((workingDir = homeDir) != null) {
        	Controls.chooseDirButton.setText(shortenPath(workingDir.getAbsolutePath(), 50));
        }
        else {
        	Controls.chooseDirButton.setText("Select PWD");
        }
        Controls.chooseDirButton.setOnAction(new ChooseDirHandler(util, stage));
        tooltip = new Tooltip();
        tooltip.setText("Press button to natigate to a different folder");
        Controls.chooseDirButton.setTooltip(tooltip);
        Controls.exportButton.setText(">  Export Images");
        tooltip = new Tooltip();
        tooltip.setText("Run/Pause none distructive copy of image and video content, from all Motion Photos files (highlighted in green). Into two seperate imgage and video files placed into the out folder.  Will take a while");
        Controls.exportButton.setTooltip(tooltip);
        Controls.exportButton.setOnAction(new ExportButtonHandler(util));
        
        Button helpButton = new Button();
        // Each click builds a new modal, resizable help dialog; the colored sample names use
        // MotionPhotoFile's color constants.
        helpButton.setOnAction((event) -> {
        	Dialog dialog = new Dialog();
        	dialog.setTitle("Quick Help");
        	dialog.setResizable(true);
            DialogPane dialogPane = dialog.getDialogPane();
            ButtonType okType = ButtonType.OK;
            dialogPane.getButtonTypes().addAll(okType);
        	dialog.initModality(Modality.APPLICATION_MODAL);
        	Text line1 = new Text("Company: Sample Works Ltd.\nMotion Photo Utility\nApp Ver. 0.3a - Note this version does not check for updates.\n");
        	VBox vBox = new VBox();
        	vBox.setSpacing(4);
        	vBox.getChildren().add(line1);
        	
        	HBox hBox = new HBox();
        	Text fullHelp = new Text("Click for Full Online Help");
        	Font font = Font.getDefault();
        	fullHelp.setFont(Font.font(font.getFamily(), FontWeight.BOLD, font.getSize()+3));
        	fullHelp.setUnderline(true);
        	fullHelp.setFill(Color.BLUE);
        	fullHelp.setOnMouseClicked(Controls.helpHandler);
            Text line2 = new Text("The left list view: will list file content in the present working directory. It can also be used to navigate your files and color coding is used to help understand what information your image files contain.");
            Text line3 = new Text("Pictures");
        	line3.setUnderline(true);
        	Text line4 = new Text("  - is a Folder. You can click folders to move through the file structure. Click \"..\" to move to parent folder.");
        	hBox.getChildren().add(line3);
        	hBox.getChildren().add(line4);
        	vBox.getChildren().add(fullHelp);
        	vBox.getChildren().add(line2);
        	vBox.getChildren().add(hBox);
        	
        	hBox = new HBox();
        	Text sampleName = new Text("imgFile.jpg");
        	sampleName.setFill(MotionPhotoFile.blue);
        	Text unscannedNote = new Text("  - indicates an image file, but it has not been scanned to verify if it is or isn't a Motion Photo");
        	hBox.getChildren().add(sampleName);
        	hBox.getChildren().add(unscannedNote);
        	vBox.getChildren().add(hBox);
        	
        	Text colorIntro = new Text("The following color scemes, only occure once the image in question, has been scanned:");
        	vBox.getChildren().add(colorIntro);
        	hBox = new HBox();
        	sampleName = new Text("imgFile.jpg");
        	sampleName.setFill(MotionPhotoFile.orange);

        	Text noVideoNote = new Text("  - Image file has been scanned and does not contain video information.");
        	hBox.getChildren().add(sampleName);
        	hBox.getChildren().add(noVideoNote);
        	vBox.getChildren().add(hBox);
        	
        	hBox = new HBox();
        	sampleName = new Text("imgFile.jpg");
        	Text motionNote = new Text("  - Image file is a Motion Photo.  That is it contains both still image and a short video data.  You can split these files with this app, into two seperate files. So you can have a seperate video and image file.  Readable by most applications.");
        	sampleName.setFill(MotionPhotoFile.green);
        	hBox.getChildren().add(sampleName);
        	hBox.getChildren().add(motionNote);
        	vBox.getChildren().add(hBox);
        	
        	hBox = new HBox();
        	sampleName = new Text("imgFile.jpg");
        	Text corruptNote = new Text("  - Image file should be a Motion Photo. But the video data has been corrupted or removed. This happens when most image viewing software makes any changes to file.  For example in MS Photos if you hit the heart icon, adding image to your favorits, it will remove content it does not understand, thus the video data will be lost.  Even rating your images in MS File Explorer will have the same effect.");
        	sampleName.setFill(MotionPhotoFile.red);
        	hBox.getChildren().add(sampleName);
        	hBox.getChildren().add(corruptNote);
        	vBox.getChildren().add(hBox);

        	// The long description texts are passed to WrapWidthListener, which is registered on
        	// the dialog pane's width below.
        	WrapWidthListener cl = new WrapWidthListener(util, line2, unscannedNote, colorIntro, noVideoNote, motionNote, corruptNote);

        	dialogPane.setContent(vBox);
        	dialogPane.widthProperty().addListener(cl);
        	dialog.setWidth(800.0);
        	Optional<ButtonType> result = dialog.showAndWait();
        	result.filter(response -> response == ButtonType.OK).ifPresent(response -> {
        		System.out.println("OK and exit dialog");
        	});
        });
        helpButton.setText("Help");
        
        // false gives the toolbar button an ExportCountHandler instead of the shared donate
        // handler.
        Button donateButton = createDonateButton(false);
        horzBox.getChildren().add(Controls.scanButton);
        horzBox.getChildren().add(Controls.chooseDirButton);
        horzBox.getChildren().add(Controls.exportButton);
        horzBox.getChildren().add(helpButton);
        horzBox.getChildren().add(donateButton);
        verticalBox.getChildren().add(horzBox);
        horzBox1.getChildren().add(Controls.sourceList);
        horzBox1.getChildren().add(Controls.outputList);
        
        verticalBox.getChildren().add(horzBox1);
        root.getChildren().add(verticalBox);

        // The ".." entry is added before populateFolderList, so it sits at index 0 where
        // addSplitEntry expects it. It is not tracked in fileEntries, so changeDirectory keeps it.
        Text folder = new Text();
        folder.setText("..");
        folder.setUnderline(true);
        folder.setOnMouseClicked(new ParentDirClickHandler(util));
        Controls.sourceList.getItems().add(folder);

        stage.setWidth(800);
        stage.setHeight(600);

        // The lists are filled only after the layout and handlers are in place, and before the
        // stage is shown.
        populateFolderList(Controls.sourceList.getItems(), workingDir);
        populateExportList(Controls.outputList.getItems(), new File(workingDir, MotionPhotoFile.outputDirName));
        stage.show();
    }
    
    @Override
    public void stop() {
    	// Nothing to save when the licence was declined: start returned before the scanner existed.
    	if (scanThread == null)
    		return;
    	// totalSplit collects the count from every scanner run in this session, so it is added to
    	// the stored total once, here.
    	ExportState.baseCount += MotionPhotoScanner.totalSplit;
    	prefs.putInt("totalExp", ExportState.baseCount);
    	// Example: a stored total of 80 plus 25 this session gives 105. That is above 99 + 0 when
    	// exportCount is 0, so the dialog shows. With an exportCount of 10 the limit is 109, and
    	// it does not show.
    	if (ExportState.baseCount > (99 + ExportState.exportCount)) {
    		showDonateDialog(ExportState.baseCount);
    	}
    	
    	prefs.putInt("pressedDonate", ExportState.exportCount);
    	// Only signals the scanner to stop; stop returns without waiting for the thread to end.
    	scanThread.stopScan();
    }

    
    public static void main(String[] args) {
        launch(MotionPhotoUtil.class, args);
    }
}
