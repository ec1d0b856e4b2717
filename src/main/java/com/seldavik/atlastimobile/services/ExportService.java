/*
 * Runs one project export per intent on the IntentService worker thread. The project and a zip
 * flag come from the intent; ExportHelper builds an export folder, each data source file is copied
 * into its Documents subfolder, and the folder is then optionally zipped into a .hprm archive
 * inside itself. Each step reports through publishProgress, which turns a progress value and a
 * state into a foreground or ordinary notification. Cancelling uses a static volatile flag set by
 * cancelExport and checked between steps. The cancel and error paths both call cleanUpExport,
 * which deletes the export folder and posts the cancelled notification; the static
 * exportingProject is cleared on every ending.
 */
package com.seldavik.atlastimobile.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.seldavik.atlastimobile.MainActivity;
import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.model.DataSource;
import com.seldavik.atlastimobile.model.ExportedProject;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.util.ExportHelper;
import com.seldavik.atlastimobile.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * This Service exports a given project.
 *
 */
public class ExportService extends IntentService {

	/**
	 * Request code of the pending intents of the progress notifications.
	 */
	public static final int PROGRESS_UPDATE = 600;

	/**
	 * Each state selects one branch of the switch in publishProgress; STARTED starts foreground
	 * mode, and DONE and CANCEL leave it.
	 */
	private static final int PROGRESS_STATE_STARTED = 0;
	private static final int PROGRESS_STATE_COPYING = 1;
	private static final int PROGRESS_STATE_ZIPPING = 2;
	private static final int PROGRESS_STATE_DONE = 3;
	private static final int PROGRESS_STATE_ERROR = 4;
	private static final int PROGRESS_STATE_CANCEL = 5;
	private static final int PROGRESS_STATE_CANCELLED = 6;

	/**
	 * Progress and error notifications share EXPORT_NOTIFICATION_ID, so each update replaces the
	 * previous one; done, cancelling and cancelled use their own ids and stay separate.
	 */
	public static final int EXPORT_NOTIFICATION_ID = 80000;
	public static final int EXPORT_DONE_NOTIFICATION_ID = 80001;
	public static final int EXPORT_CANCELLING_NOTIFICATION_ID = 80002;
	public static final int EXPORT_CANCELLED_NOTIFICATION_ID = 80003;

	/**
	 * Set as the type of every intent built here that opens MainActivity.
	 */
	public static final String EXPORT_INTENT_TYPE = "atlas_export";

	/**
	 * Passed to IntentService, which uses it to name its worker thread.
	 */
	String name;

	/**
	 * Result of ExportHelper.exportProject; its folder path and data source list drive copying,
	 * zipping and the done notification.
	 */
	ExportedProject expPro;

	/**
	 * Public and static so callers can read the project being exported; set from the
	 * "atlas_project" extra and set back to null when an export finishes, fails or is cancelled.
	 */
	public static Project exportingProject = null;

	/**
	 * Read from the "zipit" extra, defaulting to true.
	 */
	boolean zipIt = true;
	
	/**
	 * Static so cancelExport() can set it without a service instance; it is checked between steps
	 * and reset when an export starts and when the cancelled notification is posted.
	 */
	private static volatile boolean cancel = false;
	
	public ExportService() {
		super("com.seldavik.atlastimobile.services.ExportService");
		this.name = "com.seldavik.atlastimobile.services.ExportService";
	}

	public ExportService(String name) {
		super(name);
		this.name = name;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Makes super.onStartCommand return START_REDELIVER_INTENT, so if the process dies before
		// onHandleIntent returns, the intent is delivered again and the export restarts.
		setIntentRedelivery(true);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel sent while no export ran does not stop this one.
		cancel = false;
		exportingProject = intent.getParcelableExtra("atlas_project");
		zipIt = intent.getBooleanExtra("zipit", true);
		// Posted before any work so the service runs in the foreground for the whole export.
		publishProgress(1, PROGRESS_STATE_STARTED);
		
		if(cancel) {
			publishProgress(0, PROGRESS_STATE_CANCEL);
			return;
		} else { 
			expPro = ExportHelper.exportProject(this, exportingProject);
		}
		
		// Only status 200 continues; any other status or a null result ends in an error.
		if (expPro != null && expPro.status == ExportedProject.STATUS_OK) {
			if (expPro.dataSources != null) {
				// create export Documents folder
				File docFolder = new File(expPro.exportProjectFolder+"/Documents/");
				// mkdir creates only the last path element, so exportProjectFolder must already
				// exist.
				if (!docFolder.exists())
					docFolder.mkdir();
					
				// copy documents to folder
				for (int i = 0; i < expPro.dataSources.size(); i++) {
					// Checked before each file, so a cancel takes effect after at most one more
					// copy.
					if(cancel) {
						publishProgress(0, PROGRESS_STATE_CANCEL);
						return;
					}
					DataSource ds = expPro.dataSources.get(i);
					if (ds != null) {
						String origPath = null;
						try {
							// On IOException origPath stays null and this data source is skipped
							// rather than failing the export.
							origPath = Util.getProjectFolder(this, exportingProject.getName(), false)+"/"+ds.getFileName();
						} catch (IOException e1) {
							e1.printStackTrace();
						}

						File file;
						if (origPath != null) {
							file = new File(origPath);
						} else {
							continue;
						}
						if (file == null || !file.exists()) {
							continue;
						}
						
						try {
							// Percentage of files done, e.g. i=3 of 12 gives 25; the float cast
							// avoids integer division yielding 0, though the bar is drawn
							// indeterminate.
							publishProgress((int) (((float)i)/expPro.dataSources.size()*100), PROGRESS_STATE_COPYING);
							String tmp = ds.getName();
							
							// The id takes precedence over the name; the chosen name is
							// upper-cased with Locale.US so the result does not depend on the
							// device locale, e.g. "doc1.pdf" becomes "DOC1.PDF".
							if(ds.getId() != null)
								tmp = ds.getId();
							
							File dstFile = new File(expPro.exportProjectFolder+"/Documents/"+tmp.toUpperCase(Locale.US));

							// Any copy failure ends the whole export as an error.
							Util.copyFile(file, dstFile);
						} catch (IOException e) {
							e.printStackTrace();
							publishProgress(-1, PROGRESS_STATE_ERROR);
							return;
						}
					}
				}
			}
			// Stays null when zipIt is false; the export folder itself is then the result.
			File zippedProject = null;
			
			if(cancel) {
				publishProgress(0, PROGRESS_STATE_CANCEL);
				return;
			}
			
			if(zipIt) {
				publishProgress(10, PROGRESS_STATE_ZIPPING);
				// zip the project
				try {
					String pName = exportingProject.getName();
					
					// Caps the archive name at 259 characters.
					if(pName.length() > 259) {
						pName = pName.substring(0, 259);
					}
					// Replacements run only when the name contains one of the characters in this
					// class; each listed character is then replaced by an underscore, e.g. "Trip:
					// day/1" becomes "Trip_ day_1" (spaces are kept).
					if(pName.matches(".*[ /\\?%*|\"<>:].*")) {
						if(pName.contains("["))
							pName = pName.replace("[", "_");
						if(pName.contains("/"))
							pName = pName.replace("/", "_");
						if(pName.contains("\\"))
							pName = pName.replace("\\", "_");
						if(pName.contains("?"))
							pName = pName.replace("?", "_");
						if(pName.contains("%"))
							pName = pName.replace("%", "_");
						if(pName.contains("*"))
							pName = pName.replace("*", "_");
						if(pName.contains("|"))
							pName = pName.replace("|", "_");
						if(pName.contains("\""))
							pName = pName.replace("\"", "_");
						if(pName.contains("<"))
							pName = pName.replace("<", "_");
						if(pName.contains(">"))
							pName = pName.replace(">", "_");
						if(pName.contains(":"))
							pName = pName.replace(":", "_");
						if(pName.contains("]"))
							pName = pName.replace("]", "_");
					}
	
					// The archive is written into the same folder being zipped; the returned File
					// is checked for existence below.
					zippedProject = Util.zipFolder(this,
							new File(expPro.exportProjectFolder+"/"),
							expPro.exportProjectFolder+"/"+pName+".hprm",
							new ExportHelper.ZipListener() {
						
						@Override
						public void zipProgress(float progess) {
							// The listener reports a fraction, e.g. 0.42 becomes 42.
							publishProgress((int) (progess * 100),
									PROGRESS_STATE_ZIPPING);
						}
						
						@Override
						public void zipDone() {
						}
					});
	
				} catch (Exception e) {
					// Any exception from naming or zipping ends the export as an error.
					e.printStackTrace();
					publishProgress(-1, PROGRESS_STATE_ERROR);
					return;
				}
				
				// The flag is not consulted while zipping, so a cancel during zipping is only seen
				// here.
				if(cancel) {
					publishProgress(0, PROGRESS_STATE_CANCEL);
					return;
				}
			}
			
			// Temporary files are removed only after the archive exists, so a failed zip leaves
			// the copied files to cleanUpExport; an export without zipping keeps them all.
			if (!zipIt || (zippedProject != null && zippedProject.exists())) {
				if (zipIt)
					deleteTempFiles();
				publishProgress(100, PROGRESS_STATE_DONE,
						zippedProject);
			} else {
				publishProgress(-1, PROGRESS_STATE_ERROR);
				return;
			}
		} else {
			publishProgress(-1, PROGRESS_STATE_ERROR);
		}
	}

	private boolean publishProgress(int progress, int state) {
		return publishProgress(progress, state, null);
	}

	/**
	 * Builds a fresh notification on every call. STARTED, DONE, CANCEL and CANCELLED post their
	 * own notification and return; COPYING, ZIPPING and ERROR fall through to the shared tail,
	 * which adds open and Cancel actions and posts under EXPORT_NOTIFICATION_ID. Each path returns
	 * true.
	 */
	private boolean publishProgress(int progress, int state,
			File toShare) {
		Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.launcher_icon);

		// Create notification builder.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.launcher_icon).setLargeIcon(icon);

		NotificationManager mNotificationManager;

		switch (state) {

		case PROGRESS_STATE_STARTED:
			mBuilder.setContentTitle(getString(R.string.exporting))
					.setContentText("getting started...").setOngoing(true);

			Intent resultIntent = new Intent(this, MainActivity.class);
			resultIntent.setType(EXPORT_INTENT_TYPE);
			PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
					PROGRESS_UPDATE, resultIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(resultPendingIntent);
			
			// startForeground posts under EXPORT_NOTIFICATION_ID, so later notify calls with that
			// id update the same notification.
			startForeground(EXPORT_NOTIFICATION_ID,mBuilder.build());

			return true;

		case PROGRESS_STATE_COPYING:
			mBuilder.setContentTitle(getString(R.string.exporting))
					.setContentText("exporting " + exportingProject.getName())
					.setOngoing(true).setProgress(100, progress, true);
			
			break;

		case PROGRESS_STATE_ZIPPING:
			mBuilder.setContentTitle(getString(R.string.zipping))
					.setContentText("zipping " + exportingProject.getName())
					.setOngoing(true).setProgress(100, progress, true);
			
			break;

		case PROGRESS_STATE_DONE:
			// Removes the ongoing progress notification before the done notification is posted
			// under its own id.
			stopForeground(true);
			
			Bitmap doneLarge = exportingProject.getThumbnail();
			
			if (doneLarge == null)
				doneLarge = BitmapFactory.decodeResource(this.getResources(),
						R.drawable.export_ready_icon);

			mBuilder.setContentTitle(getString(R.string.project_exported_to))
					.setContentText(expPro.exportProjectFolder)
					.setOngoing(false).setAutoCancel(true)
					.setSmallIcon(R.drawable.export_ready_icon)
					.setLargeIcon(doneLarge);

			Intent doneIntent = new Intent(this, MainActivity.class);
			doneIntent.setType(EXPORT_INTENT_TYPE);
			doneIntent.putExtra("export_msg_done", true);
			doneIntent.putExtra("export_msg", "");
			// Added before exportingProject is set to null below.
			doneIntent.putExtra("atlas_project", exportingProject);
			// toShare is null for an export without zipping; nothing is offered to share then.
			if (toShare != null)
				doneIntent.putExtra("to_share", toShare.getAbsolutePath());
			// With the same request code and FLAG_UPDATE_CURRENT, a matching PendingIntent for
			// MainActivity with this type is reused and its extras are replaced by these.
			PendingIntent donePendingIntent = PendingIntent.getActivity(this,
					PROGRESS_UPDATE, doneIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(donePendingIntent);

			if (toShare != null) {
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("application/octet-stream");
				i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(toShare));
				Intent.createChooser(i, "Export '" + exportingProject.getName()
						+ "'");

				// Tapping Share launches the ACTION_SEND intent with the archive's file URI.
				PendingIntent shareIntent = PendingIntent.getActivity(this,
						PROGRESS_UPDATE, i, PendingIntent.FLAG_UPDATE_CURRENT);

				mBuilder.addAction(R.drawable.social_share, "Share", shareIntent);
			}

			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// mId allows you to update the notification later on.
			mNotificationManager.notify(EXPORT_DONE_NOTIFICATION_ID, mBuilder.build());
			
			exportingProject = null;
			
			return true;

		case PROGRESS_STATE_ERROR:
			mBuilder.setContentTitle("Error exporting")
					.setContentText("An unknown error occured!")
					.setOngoing(false);
			
			// cleanUpExport deletes the export folder before the project is cleared.
			cleanUpExport();
			
			exportingProject = null;

			break;

		case PROGRESS_STATE_CANCEL:
			mBuilder.setContentTitle("Cancelling")
					.setContentText("cancel export...")
					.setOngoing(true).setProgress(100, progress, true);
			
			// Leaves foreground mode so the cancelling notification can be posted under its own
			// id.
			stopForeground(true);
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// mId allows you to update the notification later on.
			mNotificationManager.notify(EXPORT_CANCELLING_NOTIFICATION_ID, mBuilder.build());
			
			// Deletes the export folder, then recurses into publishProgress with CANCELLED.
			cleanUpExport();
			return true;

		case PROGRESS_STATE_CANCELLED:
			mBuilder.setContentTitle("Cancelled")
				.setContentText("")
				.setOngoing(false);
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Replaces the cancelling notification with the cancelled one.
			mNotificationManager.cancel(EXPORT_CANCELLING_NOTIFICATION_ID);
			mNotificationManager.notify(EXPORT_CANCELLED_NOTIFICATION_ID, mBuilder.build());
			// Reset so the next export does not start already cancelled.
			cancel = false;
			exportingProject = null;
			return true;

		}

		// Create an Intent for the activity you want to start.
		Intent resultIntent = new Intent(this, MainActivity.class);
		resultIntent.setType(EXPORT_INTENT_TYPE);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
				PROGRESS_UPDATE, resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);

		// The Cancel action opens MainActivity with "export_msg" set to "cancel".
		Intent cancelIntent = new Intent(this, MainActivity.class);
		// Cancel the export
		cancelIntent.setType(EXPORT_INTENT_TYPE);
		cancelIntent.putExtra("export_msg", "cancel");

		// This intent matches resultIntent in component and type, and extras are ignored when
		// PendingIntents are matched; request code 0 instead of PROGRESS_UPDATE keeps the two
		// apart.
		PendingIntent cancelPendingIntent = PendingIntent.getActivity(this, 0,
				cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.addAction(R.drawable.launcher_icon, "Cancel",
				cancelPendingIntent);

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// mId allows you to update the notification later on.
		mNotificationManager.notify(EXPORT_NOTIFICATION_ID, mBuilder.build());

		return true;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public static void cancelExport() {
		// Only sets the flag; onHandleIntent notices it at its next check, not in the middle of a
		// copy or zip.
		cancel = true;
	}
	
	/**
	 * Cleans up if an export cancels or has an error.
	 */
	private void cleanUpExport() {
		if(exportingProject != null) {
			try {
				// The folder path is found from the project name, not from expPro, so this also
				// works when exportProject returned null.
				String exportFolder = Util.getExportProjectFolderPath(this, exportingProject.getName());
				Util.deleteFolder(new File(exportFolder));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Runs even when no project is set, so the cancelled notification always follows.
		publishProgress(0, PROGRESS_STATE_CANCELLED);
	}

	/**
	 * Deletes everything in the export folder except the zipped .hprm file.
	 */
	private void deleteTempFiles() {
		if(exportingProject != null) {
			try {
				String exportFolder = Util.getExportProjectFolderPath(this, exportingProject.getName());
				File expF = new File(exportFolder);
				// The isDirectory check guards the listFiles call below, which returns null for
				// anything that is not a directory.
				if(expF.exists() && expF.isDirectory()) {
					for (File f : expF.listFiles()) {
						// Any entry whose absolute path contains ".hprm" is kept, e.g. the archive
						// "Trip.hprm"; everything else is deleted, folders recursively.
						if(f == null || f.getAbsolutePath().contains(".hprm"))
							continue;
						
						if(f.isDirectory())
							Util.deleteFolder(f);
						else
							f.delete();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Callback pairing a progress value and state with a query for whether the export was
	 * cancelled.
	 */
	public interface ExportProgressListener {
		void updateProgress(int progress, int state);

		boolean wasCancelled();
	}

	/**
	 * A non-static inner class, so creating one requires an ExportService instance.
	 */
	public abstract class MyExportProgressListener implements
			ExportProgressListener {

		@Override
		public abstract void updateProgress(int progress, int state);

		@Override
		public abstract boolean wasCancelled();
	}
}
