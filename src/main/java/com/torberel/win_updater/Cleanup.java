/*
 * Runs as a separate updater process. It waits, swaps freshly downloaded files into the
 * installation folder, on a Mac may pull a hotfix jar, and can relaunch the application. main
 * parses the command, shows a wait dialog and then drives the file helpers: delicatelyRelocateFile
 * sits on moveFile, which falls back to copyFile, and all of them use deleteFile. A failed
 * relocation goes to displayErrorMessage, which shows an error dialog and ends the process. main
 * sets the static cleanup frame and exe_location, and displayErrorMessage and restartLPDS read
 * them later, so main must run first.
 */
package com.torberel.win_updater;

import info.clearthought.layout.TableLayout;
import com.torberel.utils.BrowserControl;
import com.torberel.utils.SystemResources;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class Cleanup extends JFrame {
	private static final long serialVersionUID = 8327423L;
	/**
	 * Invisible, screen-sized frame created in main; it owns both the wait dialog and the error
	 * dialog.
	 */
	public static Cleanup cleanup = null;
	
	/**
	 * Path of the program to relaunch, taken from the second argument. It stays empty unless main
	 * gets exactly two arguments, and that is also the only case in which a restart can be
	 * requested.
	 */
	private static String exe_location = "";
	
	/**
	 * Accepted values of the first argument. main maps each one to a pair of cleanup and restart
	 * flags and exits with status 1 on anything else.
	 */
	private static final String UPDATE_COMMAND_CLEANUP_RESTART =	"cleanup_and_restart"; 
	private static final String UPDATE_COMMAND_RESTART_ONLY =		"restart_only";
	private static final String UPDATE_COMMAND_CLEANUP_ONLY = 		"cleanup_only";
	
	private final static ImageIcon linkIcon = SystemResources.getImageIcon("link_icon.png");
	private final static String downloadInstallerURL = "http://www.vendor.example/website/download-now.php";
	private final static String downloadInstallerLinkString = "Click Here to Find Your Lab's Installer";
	private final static String downloadInstallerHTMLString = "<html><a href=\"" + downloadInstallerURL + "\">" + downloadInstallerLinkString + "</a></html>";
	private final static String viewInstructionsURL = "http://www.vendor.example/website/vista-permissions-help.php";
	private final static String viewInstructionsString = "Click Here for Manual Instructions";
	private final static String viewInstructionsHTMLString = "<html><a href=\"" + viewInstructionsURL + "\">" + viewInstructionsString + "</a></html>";
	/**
	 * Shared by every call of displayErrorMessage; the button's action command holds the URL its
	 * listener opens.
	 */
	public static final JButton btnDownloadInstaller = new JButton(downloadInstallerHTMLString, linkIcon);
	public static final JButton btnViewInstructions = new JButton(viewInstructionsHTMLString, linkIcon);
	
	/**
	 * Query endpoint; getTorbeRelJarURL appends the installed version to it as given, without
	 * encoding.
	 */
	private static final String TORBEREL_JAR_URL_PATH = "http://vendor.example/app/updates/win_updater_log.php?version=";	
	
	private static final String appDataPath = System.getenv("LOCALAPPDATA");
	/**
	 * Computed once at class load from the current directory, so the folder name follows wherever
	 * the process was started.
	 */
	private static final String workingDirName = getWorkingDirectory().getName();		// Installation Folder Name
	/**
	 * Per-user redirect location for writes under Program Files on Vista; displayErrorMessage
	 * purges leftover temporary and backup files from it.
	 */
	private static final File virtualDir = new File(appDataPath + File.separator + "VirtualStore" + File.separator + "Program Files" + File.separator + "TorbeRel" + File.separator + workingDirName);	// Virtual Store Directory for TorbeRel
	
	// ==========================================================================
	// ==========================================================================
	private static File getWorkingDirectory() {
		File returnFile = null;
		
		// Resolving a relative name against the current directory and taking its parent yields
		// that directory; no file named temp.zip is read or created.
		returnFile = new File(new File("temp.zip").getAbsolutePath()).getParentFile();
		
		return returnFile;
	} //endmethod getWorkingDirectory
	
	// ==========================================================================
	// ==========================================================================
	public static boolean isWindowsVista() {
		boolean retValue = false;
		
		String osName = System.getProperty("os.name");
		// Matches any os.name containing the substring, so a missing property simply yields false.
		if (osName != null && osName.indexOf("Vista") != -1)
			retValue = true;
		
		return retValue;
	} // endmethod isWindowsVista
	
	// ==========================================================================
	/**
	 * Convenience method for finding whether or not a Mac environment is 
	 * detected.  Will check for "Mac" in the "os.name" System Property.
	 * 
	 * @return	true if a Mac is detected, false if no Mac is detected
	 */
	// ==========================================================================
	public static boolean isMac() {
		boolean isMac = false;
		
		String operatingSystem = System.getProperty("os.name");
		if (operatingSystem == null){
			isMac = false;
		} else {
			isMac = operatingSystem.indexOf("Mac") != -1;
		}
				
		return isMac;
	} // endmethod isMac
	
	// ==========================================================================
	// ==========================================================================
	public static void main(String[] args) {
		boolean forceRestart = false;
		String command = "";
		// Anything other than exactly two arguments falls back to cleanup only, so restartLPDS is
		// never reached with an empty exe_location.
		if(args.length != 2)
			command = UPDATE_COMMAND_CLEANUP_ONLY;
		else{
			command = args[0];
			exe_location = args[1];
		}
		
		boolean bDoCleanup = false;
		boolean bDoRestart = false;
		
		// cleanup_and_restart sets both flags, restart_only sets only the restart flag, and
		// cleanup_only sets only the cleanup flag.
		if(command.equals(UPDATE_COMMAND_CLEANUP_RESTART)){
			bDoCleanup = true;
			bDoRestart = true;
		}else if(command.equals(UPDATE_COMMAND_RESTART_ONLY)){
			bDoRestart = true;
		}else if(command.equals(UPDATE_COMMAND_CLEANUP_ONLY)){
			bDoCleanup = true;
		}else
			System.exit(1);
			
		cleanup = new Cleanup();
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// The frame covers the screen but stays hidden; it only serves as the owner for dialogs.
		cleanup.setSize((int) dim.getWidth(), (int) dim.getHeight());
		cleanup.setTitle("TorbeRel Updater");
		cleanup.setVisible(false);
		
		String msg = "<html><center><br>&nbsp;&nbsp;&nbsp;The TorbeRel update utility is copying files into place.&nbsp;&nbsp;&nbsp;<br>&nbsp;&nbsp;&nbsp;<u>Please Note:</u> This may take several minutes.&nbsp;&nbsp;&nbsp;</center><br></html>";
		MessageDialog waitDialog = new MessageDialog(cleanup, " Please wait... ", msg, SystemResources.getImageIcon("hourglass.gif")); 
		// Painting directly through the dialog's Graphics puts the message on screen before the
		// main thread sleeps and starts the file work.
		waitDialog.paint(waitDialog.getGraphics());
		waitDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		
		// Pause before touching any files
		try {
			Thread.sleep(7000);
		} catch(InterruptedException ie) {}
		
		// CLEANUP
		if(bDoCleanup){
			File workingDir = getWorkingDirectory();
			// Only the direct children of the current directory are examined; subfolders are not
			// searched.
			File[] fileList = workingDir.listFiles();			
			for(int i = 0; i < fileList.length; i++){			
				// Only names containing _tmp are handled, and log files are left alone even when
				// their names contain it.
				if((fileList[i].getName().indexOf("_tmp") != -1) && !fileList[i].getName().endsWith(".log")){
					// A name that contains _tmp without ending in it, such as lib_tmp.zip, is
					// treated as stale and deleted.
					if(!(fileList[i].getName().endsWith("_tmp"))){
						deleteFile(fileList[i]);
					}else{
						// The new name is everything before the first _tmp: core.jar_tmp becomes
						// core.jar, and a_tmp_tmp becomes a.
						int index = fileList[i].getName().indexOf("_tmp");
						String newName = fileList[i].getName().substring(0, index);
						File newFile = new File(workingDir, newName);
						
						// displayErrorMessage exits the process, so files after the failed one are
						// left untouched. The wait dialog is disposed first so it does not stay on
						// screen behind the error.
						if(!delicatelyRelocateFile(fileList[i], newFile)) {
							waitDialog.setVisible(false);
							waitDialog.dispose();
							waitDialog = null;
							displayErrorMessage();
						}
					}
				}
			}
		}  // end cleanup
		
		// Checks to see if a hotfix was just released; If so, download it and put it into place if a Mac
		if( ! forceRestart && isMac()) {
			try {
				// The version is the first line of torberel.jar.log in the current directory. A
				// missing file raises an IOException, which skips the whole hotfix step but still
				// allows the restart.
				InputStreamReader fReader = new FileReader(new File("./torberel.jar.log"));
				BufferedReader br = new BufferedReader(fReader);
				String versionNumber = br.readLine();
				br.close();
				fReader.close();
				
				String jarURL = getTorbeRelJarURL(versionNumber);
				// getTorbeRelJarURL returns the literal NO_UPDATE when the server says so, and
				// also when the request fails or returns nothing.
				if(!"NO_UPDATE".equals(jarURL)){
					File tempHotfixJarFile = new File("./torberel.jar.tmphotfix");
					// Acquire the potential jar file
					Cleanup.downloadFile( new URL(jarURL), tempHotfixJarFile);
					
					// Clear out any leftover temporary jar files
					File tempFile1 = new File("./torberel.jar.tmp");
					File tempFile2 = new File("./torberel.jar.tmp2");
					// Both leftovers are removed before the current jar is renamed onto the .tmp
					// name, since renameTo may fail when the target already exists.
					if(tempFile1.exists()) {
						tempFile1 = makeDeleteable(tempFile1);
						tempFile1.delete();
					}
					if(tempFile2.exists()) {
						tempFile2 = makeDeleteable(tempFile2);
						tempFile2.delete();
					}
					
					File mainTorbeRelJar = new File("./torberel.jar");
					// Rename the main torberel.jar if it's around
					if(!mainTorbeRelJar.renameTo(tempFile1)) {
						copyFile(mainTorbeRelJar, tempFile1);
						deleteFile(mainTorbeRelJar);
					}
					
					// Set the downloaded hotfixed jar to be the main one.
					if(!tempHotfixJarFile.renameTo(mainTorbeRelJar)) {
						copyFile(tempHotfixJarFile, mainTorbeRelJar);
					}
					
					// Ditch the jar preserved in our temp file.
					if(tempFile1.exists()) {
						tempFile1 = makeDeleteable(tempFile1);
						tempFile1.delete();
					}
				}
			} catch (IOException exc) {
			}
		}
		
		// Guards the case where the cleanup loop has already disposed of the dialog and cleared
		// the variable.
		if(waitDialog != null) {
			waitDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			waitDialog.dispose();
			waitDialog = null;
		}
		
		
		// The relaunched program is not waited for; the updater exits right after starting it.
		if(bDoRestart)
			restartLPDS();
		
		System.exit(0);
	} // endmethod main

	// ==========================================================================
	// ==========================================================================
	public static void displayErrorMessage() {
		// Delete temporary files in the Vista virtual store, if this is Vista
		boolean isVista = isWindowsVista();
		// Runs only on Vista and only when the virtual store folder exists. Entries whose names
		// contain _tmp or .bak are deleted, and all other files there are kept.
		if(isVista && virtualDir != null && virtualDir.exists()) {
			File[] virtualFiles = virtualDir.listFiles();
			for(int i=0; i < virtualFiles.length; i++) {
				File vFile = virtualFiles[i];
				if(vFile.getName().indexOf("_tmp") != -1 || vFile.getName().indexOf(".bak") != -1)
					deleteFile(vFile);
			}
		}

		// Main Panel
		double[][] size = { { 10,TableLayout.PREFERRED,10 },
							{ 10,TableLayout.PREFERRED,15,TableLayout.PREFERRED,25 } };
		// TableLayout takes column widths first, then row heights. This grid puts 10-pixel margins
		// around one column, with the message in cell 1,1 and the action panel in cell 1,3,
		// separated by a 15-pixel row.
		JPanel mainPanel = new JPanel(new TableLayout(size));
		JOptionPane optionPane = new JOptionPane(mainPanel, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION);
		// Create Messages
		String mainMessage = "", linkMessage1 = "", linkMessage2 = "";
		// The Vista text offers two remedies. Elsewhere only the reinstall link is shown, and the
		// two link texts stay empty.
		if(isVista) {
			mainMessage = "<html>There was an error while updating your TorbeRel software.<br>" +
							"Because of Windows Vista security, your version of LP Digital<br>" +
							"Studio may not have the correct permissions to complete this<br>" +
							"update. There are two ways to permanently fix this problem:</html>";
			linkMessage1 = "<html>1) To fix the problem by downloading a new installer, and<br>" +
							"and re-installing the program, click below. (You will not lose<br>" +
							"any settings or project information)</html>";
			linkMessage2 = "<html>2) To view instructions on adjusting your windows permissions,<br>" +
							"please click below.</html>";
		} else {
			mainMessage = "<html>There was an error while updating your TorbeRel software.<br>" +
							"Please restart the program and try again later. If this<br>" +
							"issue persists, please download and re-install the program<br>" +
							"by clicking on the link below (you will not lose any<br>" +
							"settings or project information by doing this).</html>";
		}
		if (mainMessage != null) {
			JLabel label = new JLabel(mainMessage, SwingConstants.LEFT);
			mainPanel.add(label, "1,1");
		}
		// Action Panel
		double p = TableLayout.PREFERRED;
		double[][] nonVistaSize = { { 20, TableLayout.FILL }, { p } };
		// Vista rows hold the first text at row 0, the download button at 2, the second text at 4
		// and the instructions button at 6, with 5- and 15-pixel gaps between them. The non-Vista
		// layout has a single row for the button.
		double[][] vistaSize = { { 20, TableLayout.FILL }, { p, 5, p, 15,
				p, 5, p } };
		TableLayout layout;
		if (isVista)
			layout = new TableLayout(vistaSize);
		else
			layout = new TableLayout(nonVistaSize);
		JPanel actionListPanel = new JPanel();
		actionListPanel.setLayout(layout);
		// Choice1
		if (isVista) {
			JLabel hLabel = new JLabel(linkMessage1, SwingConstants.LEFT);
			actionListPanel.add(hLabel, "1,0");
		}
		JPanel buttonPanel1 = new JPanel(new TableLayout(new double[][] {
				{ TableLayout.FILL }, { p } }));
		btnDownloadInstaller.setActionCommand(downloadInstallerURL);
		btnDownloadInstaller.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				BrowserControl.displayURL(btnDownloadInstaller
						.getActionCommand());
			}
		});
		buttonPanel1.add(btnDownloadInstaller, "0,0,c,c");
		// Button panels span columns 0 through 1, so each button is centred beneath the text,
		// which is indented into column 1.
		if (isVista)
			actionListPanel.add(buttonPanel1, "0,2,1,2");
		else
			actionListPanel.add(buttonPanel1, "0,0,1,0");
		// Choice2
		if (isVista) {
			JLabel hLabel2 = new JLabel(linkMessage2, SwingConstants.LEFT);
			actionListPanel.add(hLabel2, "1,4");
			JPanel buttonPanel2 = new JPanel(new TableLayout(
					new double[][] { { TableLayout.FILL }, { p } }));
			btnViewInstructions.setActionCommand(viewInstructionsURL);
			btnViewInstructions.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					BrowserControl.displayURL(btnViewInstructions
							.getActionCommand());
				}
			});
			buttonPanel2.add(btnViewInstructions, "0,0,c,c");
			actionListPanel.add(buttonPanel2, "0,6,1,6");
		}
		mainPanel.add(actionListPanel, "1,3");
		// Dialog Creation
		JDialog dialog = optionPane.createDialog(cleanup, "Update Failed");
		dialog.pack();
		// createDialog returns a modal dialog, so show blocks until the user dismisses it. The
		// process then exits with status 0 whether or not a link was clicked.
		dialog.show();
		dialog.setModal(true);
		dialog.setAlwaysOnTop(true);
		optionPane.getValue();
		System.exit(0);
	} // endmethod displayErrorMessage
	
	// ==========================================================================
	// ==========================================================================
	private static void restartLPDS() {
		String[] cmds = null;				
		// On a Mac the path is opened through open -a; elsewhere it is run directly as the
		// command.
		if( isMac() ){
			cmds = new String[3];
			cmds[0] = "open";
			cmds[1] = "-a";
			cmds[2] = exe_location;
		}else{
			cmds = new String[1];
			cmds[0] = exe_location;
		}
		
		try {
			Process proc = Runtime.getRuntime().exec(cmds);
			// Close the process's error stream
			InputStream stderr = proc.getErrorStream();
			InputStreamReader isr = new InputStreamReader(stderr);
			BufferedReader br = new BufferedReader(isr);
			br.close();
			isr.close();
			stderr.close();
		} catch(IOException ioe) {
			System.out.println("Cleanup.restartLPDS(): Found IOException when trying to restart LPDS: ");
			ioe.printStackTrace();
		}
	}
	
	// ==========================================================================
	// ==========================================================================
	private static boolean delicatelyRelocateFile(File source, File destination) {
		boolean retValue = true;

		// Backup the destination file, if it exists
		File backupFile = new File(destination.getParent(), destination.getName() + ".bak");
		if(backupFile != null && backupFile.exists())
			retValue = deleteFile(backupFile);
		// An absent destination counts as success; otherwise it is moved to the backup, which may
		// copy it and then delete it. The following deleteFile then returns true because the
		// destination is already gone.
		if(retValue)
			retValue = !destination.exists() || moveFile(destination, backupFile);
		else
			return false;
		
		// Remove the destination file, and replace it with the source
		if(retValue)
			retValue = deleteFile(destination);
		else 
			return false;
		
		// Place the source into the destination
		if(retValue)
			retValue = moveFile(source, destination);
		else
			return false;
		
		// If successful, clean up
		if(retValue) {
			// After a successful move the source is usually gone already, and deleteFile then
			// simply returns true.
			deleteFile(source);					// Delete original temp file
			deleteFile(backupFile);				// Delete the backup file (not needed anymore)
		} else								// was not successful, put backup file back to its place
			moveFile(backupFile, destination);

		// On failure the backup was moved back over the destination above; whether that restore
		// worked is not reported.
		return retValue;
	}

	// ==========================================================================
	// ==========================================================================
	private static boolean moveFile(File from, File to) {
		// renameTo is tried first and copyFile is the fallback, for instance when the two paths
		// lie on different file systems.
		boolean retValue = true;

		// OK, Try moving it
		retValue = from.renameTo(to);

		// If that fails, Try copying...
		if (!retValue) {
			try {
				retValue = copyFile(from, to);
				if(!retValue)
					System.err.println("~~~~>>> Cleanup.delicatelyReplaceFile(): FAILED with NO exception (on copyFile): " + from.getAbsolutePath() + "   " + to.getAbsolutePath());
			} catch (IOException ioe) {
				retValue = false;
				System.err.println("~~~~>>> Cleanup.delicatelyReplaceFile(): FAILED (on copyFile): " + from.getAbsolutePath() + "   " + to.getAbsolutePath());
				ioe.printStackTrace();
			}
		}
		
		return retValue;
	} // endmethod moveFile

	// ==========================================================================
	// copyFile() is the "guts" of the last-ditch effort to move those pesky
	// files to their homes.
	// Check to verify eventual proper size of destFile, if unmatched false is sent.
	// On successfully copying a file to the new location, any source file is deleted if it exists.
	// ==========================================================================
	private static boolean copyFile(File from, File to) throws IOException {
		boolean returnVal = true;	// Assume the best when dealing with files on disk

		// The expected length is read before copying and compared with the destination afterwards.
		long newFileLength = from.length();

		// A missing source throws FileNotFoundException here, before the destination is opened or
		// created.
		FileInputStream in = new FileInputStream(from);
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(to);

			byte[] buffer = new byte[1024];
			int len;

			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}

			out.flush();
		}
		finally {
			in.close();
			if (out != null)
				out.close();
		}

		// A length mismatch returns false and keeps the source. A match deletes the source, which
		// turns the copy into a move.
		if (to.length() != newFileLength)
			returnVal = false;

		if (returnVal)
			deleteFile(from);

		return returnVal;
	} // endmethod copyFile
	
	// ==========================================================================
	// ==========================================================================
	private static boolean deleteFile(File file) {
		// A null or absent file counts as deleted and returns true.
		if(file != null && file.exists()) {
			boolean deleted = file.delete();
			if(!deleted) {
				// After a failed delete, the delete is tried once more on a File for the same
				// absolute path, and that second result is returned.
				file = makeDeleteable(file);
				deleted = file.delete();
			}
			return deleted;
		}
		return true;
	} // enmethod deleteFile
	
	// ==========================================================================
	// ==========================================================================
	private static File makeDeleteable(File file) {
		// Returns a new File for the same absolute path, which deleteFile and main then try to
		// delete.
		new FilePermission(file.getAbsolutePath(), "delete");
		
		// Does validating (File.exists()) to see if the file still exists seem to be a good idea?
		return new File(file.getAbsolutePath());
	} // endmethod makeDeleteable

	// ==========================================================================
	// ==========================================================================
	public static boolean downloadFile(URL url, File outFile) throws IOException {

		// Set things up to handle reading from, and writing to, a file
		InputStream in = null;
		OutputStream out = null;
		int bytesRead = 0;
		int totalBytes = 0;
		int intFileSize = 0;
		
		try {
			URLConnection connection = url.openConnection();
			// getContentLength is -1 when the server reports no length; the byte count then cannot
			// match, so the method returns false.
			intFileSize = connection.getContentLength();
			in = connection.getInputStream();
			// Any existing output file is overwritten.
			out = new FileOutputStream(outFile);

			// Copy from the input to the output
			byte[] buffer = new byte[4096];
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
				// The running total is compared with the reported length after both streams are
				// closed.
				totalBytes += bytesRead;
			}
		}
		finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}

		// Did we read every byte we needed to?
		if (totalBytes == intFileSize)
			return true;
		else
			return false;
	} // endmethod downloadFile

	// ==========================================================================
	// ==========================================================================
	public static String getTorbeRelJarURL(String versionNumber) {
		// The version is appended as given; a null version appends the text null.
		String path = TORBEREL_JAR_URL_PATH + versionNumber;
		String response = null;		
		
		try {
			URL url = new URL(path);
			InputStream is = url.openStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			// Only the first line of the reply is used. Any exception, including a malformed URL,
			// yields NO_UPDATE, and so does an empty reply.
			response = br.readLine();
			is.close();
			isr.close();
			br.close();
		} catch (Exception e) {
			return "NO_UPDATE";
		}
			
		if(response == null)
			return "NO_UPDATE";
		else
			return response;
		
	} // endmethod getTorbeRelJarURL
}
