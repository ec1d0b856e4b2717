/*
 * Home screen that lists the stored projects in a grid and turns photos, videos, audio, text and
 * shared content into documents filed under a project. Each document source first checks its
 * runtime permissions, then launches a camera, recorder, file chooser or text flow. The result
 * comes back through onActivityResult or ImportDocTask as a Doc, which the add-doc-to-project
 * dialog assigns to a project. Database work goes through DBUtil with this activity as callback,
 * and the DBCallback methods keep the grid adapter in step. An optional fused-location client
 * keeps the latest fix, which is copied into lastLat/lastLon when a capture starts and then
 * stamped onto new documents.
 */
package com.seldavik.atlastimobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.seldavik.atlastimobile.adapter.MainGridAdapter;
import com.seldavik.atlastimobile.db.DBCallback;
import com.seldavik.atlastimobile.db.DBUtil;
import com.seldavik.atlastimobile.fragments.dialogs.DialogAddDocToProject;
import com.seldavik.atlastimobile.fragments.dialogs.DialogAddProject;
import com.seldavik.atlastimobile.fragments.dialogs.DialogEditText;
import com.seldavik.atlastimobile.fragments.dialogs.DialogInfo;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Commentable;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Memo;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.services.ExportService;
import com.seldavik.atlastimobile.util.AtlasDialog;
import com.seldavik.atlastimobile.util.FileUtils;
import com.seldavik.atlastimobile.util.FragmentHelper;
import com.seldavik.atlastimobile.util.ThumbnailFactory;
import com.seldavik.atlastimobile.util.Util;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the dialog, thumbnail, database and text-edit listener interfaces itself, so it is
 * passed as the callback wherever those components are created. Many DBCallback methods are left
 * empty because the events they report do not change the project grid.
 */
public class MainActivity extends AppCompatActivity implements
        DialogAddProject.AddProjectDialogListener, DialogAddDocToProject.AddDocToProjectDialogListener,
        ThumbnailFactory.ThumbnailListener, DBCallback, DialogEditText.ChangeTextListener
{
    /**
     * Bundle key under which onSaveInstanceState stores the adapter's project list and onCreate
     * reads it back, so a recreated activity can fill the grid before the database reload runs.
     */
    public static final String EXTRA_STORED_PROJECTS = "allProjects";

    public static final String EXTRA_UPDATE_THUMBS = "updateThumbnails";

    public static final int ALL_PROJECTS_LOADER_ID = 1;

    /**
     * Static, so it is shared by every instance of the activity. ImportDocTask sets it in
     * onPreExecute and clears it in onPostExecute. While it is true, grid taps and options-menu
     * actions only show a wait toast.
     */
    private static boolean importingDocInProgress = false;

    /**
     * Built anew by setupLocationClient each time location is set up, and disconnected in onStop.
     * It stays null until location has been enabled and permitted at least once.
     */
    GoogleApiClient googleApiClient;

    GridView mainGrid;

    MainGridAdapter projectAdapter;

    FloatingActionButton addDocumentButton;

    /**
     * Refresh action item captured in onCreateOptionsMenu. ImportDocTask swaps a progress layout
     * into it, and it is handed to each DBUtil call. It is null until the menu exists, and
     * ImportDocTask checks for that before using it.
     */
    MenuItem refreshView=null;

    /**
     * Fixed file the camera app writes a captured photo into through EXTRA_OUTPUT. The
     * REQUEST_CODE_TAKE_PICTURE result builds its Doc from this same path, so each new capture
     * reuses the file.
     */
    File tempPhoto;

    /**
     * True from onCreate until the first onResume. It marks a fresh instance whose launch intent
     * still has to be handled.
     */
    boolean wasDead = false;

    /**
     * Latest fix delivered to handleLocation, or null while no fix has arrived.
     */
    LatLng lastKnownLocation = null;

    /**
     * Snapshot of lastKnownLocation, taken when a capture or text document starts. A value of -1
     * in either field keeps the location off the new Doc. The snapshot survives the round trip to
     * the camera or recorder, so the document gets the position from when capture began.
     */
    double lastLat = -1;

    double lastLon = -1;

    /**
     * Set by onResume when a fresh instance triggers the project load. allProjectsLoaded clears it
     * and then calls handleIntent.
     */
    boolean handleIntentAfterProjectsLoaded=false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Marks this instance as fresh, so onResume reloads projects from the database and then
        // processes the launch intent.
        wasDead = true;
        setContentView(R.layout.activity_main);

        // With readAgain false, the defaults from the preferences XML are written only where no
        // value is stored yet, so the user's own settings are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        try
        {
            // The temp photo lives in the public documents folder. If Util cannot provide that
            // path, the root of external storage is used instead, so tempPhoto is set on both
            // paths.
            tempPhoto = new File(Util.getPublicAtlasDocsFolderPath(this),"seldavik_temp.jpg");
        }
        catch(IOException e)
        {
            e.printStackTrace();
            tempPhoto = new File(Environment.getExternalStorageDirectory(), "seldavik_temp.jpg");
        }

        addDocumentButton = (FloatingActionButton) findViewById(R.id.addDocument);
        addDocumentButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showAddDocPopup(v);
            }
        });


        mainGrid = (GridView) findViewById(R.id.mainGridView);

        ArrayList<Project> projects = new ArrayList<>();

        if(savedInstanceState!=null)
        {
            // Restores the list saved by onSaveInstanceState. The unchecked cast relies on that
            // method having stored an ArrayList of Project under this key.
            ArrayList<Project> ps = savedInstanceState.get(EXTRA_STORED_PROJECTS)!=null?((ArrayList<Project>) savedInstanceState.get(EXTRA_STORED_PROJECTS)):null;
            if(ps!=null)
            {
                // Both branches give the adapter a list, empty when nothing was saved. The
                // database content replaces it later through allProjectsLoaded.
                projectAdapter = new MainGridAdapter(this, R.id.mainGridView, ps);
            }
            else
            {
                projectAdapter = new MainGridAdapter(this, R.id.mainGridView, new ArrayList<Project>());
            }
        }
        else
        {
            projectAdapter = new MainGridAdapter(this, R.id.mainGridView, new ArrayList<Project>());
        }

        mainGrid.setAdapter(projectAdapter);
        mainGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                // While an import runs, taps only show a toast and neither open nor create a
                // project.
                if(!importingDocInProgress)
                {
                    // The grid's add-project tile is recognised by its view tag equalling the
                    // new_project_tag string. Any other tapped position is cast to a Project.
                    if (getString(R.string.new_project_tag).equals(view.getTag()))
                    {
                        showAddProjectDialog();
                    }
                    else
                    {
                        Project p = (Project) mainGrid.getItemAtPosition(pos);
                        // A project that ExportService is currently exporting is matched by UUID
                        // and not opened. The null check covers the case where no exporting
                        // project is held.
                        if(ExportService.exportingProject!=null&&p.getUuid().equals(ExportService.exportingProject.getUuid()))
                        {
                            Toast.makeText(MainActivity.this,R.string.wait_while_exporting_project,Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            startProjectActivity(p);
                        }
                    }
                }
                else
                {
                    Toast.makeText(MainActivity.this, R.string.wait_while_doc_is_importing, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Launch counter kept in a private preferences file. The first start (count 0) writes 1
        // and shows the welcome dialog; later starts just increment, for example 5 becomes 6.
        // commit writes synchronously, so the new count is stored before the dialog appears.
        SharedPreferences sp = getSharedPreferences("atlas_shared_prefs", Context.MODE_PRIVATE);
        int startCount = sp.getInt("atlas_start_count", 0);
        if(startCount<1)
        {
            sp.edit().putInt("atlas_start_count", 1).commit();
            FragmentHelper.showWelcomeDialog(this, getSupportFragmentManager());
        }
        else
        {
            sp.edit().putInt("atlas_start_count", startCount + 1).commit();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Location tracking starts only when the pref_location setting is on, read here with a
        // default of false. useLocation may first ask for the permission.
        boolean useLocation = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_location), false);
        if(useLocation)
        {
            useLocation();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Pairs with the client being rebuilt and connected in onStart through useLocation, so
        // each visible period uses its own connection.
        if (googleApiClient!=null)
        {
            googleApiClient.disconnect();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The database is closed only when the activity is really finishing, not when it is paused
        // because another activity comes to the front.
        if(isFinishing())
        {
            DBUtil.closeDB(this);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The project list is reloaded when the grid holds fewer than two entries or the activity
        // was just created; the intent of a fresh start is handled only after that load, in
        // allProjectsLoaded, so the add-document dialog gets the full project list.
        if(mainGrid.getAdapter().getCount() < 2 || wasDead)
        {
            // The OR keeps a request that is already pending set, even on a resume that is not a
            // fresh one.
            handleIntentAfterProjectsLoaded |= wasDead;
            // The loaded list comes back through allProjectsLoaded, which refills the adapter.
            DBUtil.loadAllProjects(this, this, refreshView);
        }
        else if(wasDead)
        {
            handleIntent();
        }
        // Cleared after the first resume, so later resumes reload only when the grid has fewer
        // than two entries.
        wasDead=false;
    }

    /**
     * Acts on the intent that launched the activity. An intent typed atlas_export carries export
     * status in its extras. Any other intent with extras is treated as content shared into the
     * app. After a fresh start it is called from allProjectsLoaded, so the adapter already holds
     * the project list the add-doc dialog needs.
     */
    private void handleIntent()
    {
        Intent intent = getIntent();
        if (intent!=null)
        {
            Bundle bundle = intent.getExtras();
            if("atlas_export".equals(intent.getType()))
            {
                if(bundle!=null)
                {
                    String msg = bundle.getString("export_msg");
                    // A cancel message stops the running export and closes this activity.
                    if("cancel".equals(msg))
                    {
                        ExportService.cancelExport();
                        finish();
                    }
                    else
                    {
                        // Only a finished export gives feedback; other export messages, with done
                        // false, are ignored.
                        boolean done=bundle.getBoolean("export_msg_done",false);
                        final Project exportedProject = bundle.getParcelable("atlas_project");
                        final String toSharePath = bundle.getString("to_share");
                        if(done)
                        {
                            // The folder path only feeds the message. If resolving it throws,
                            // exportFolder stays null and the text uses a space where the path
                            // would be. Without a project the general export folder is named;
                            // otherwise the project's own subfolder is named.
                            String exportFolder=null;
                            try
                            {
                                if(exportedProject==null)
                                {
                                    exportFolder = Util.getExportFolderPath(this);
                                }
                                else
                                {
                                    exportFolder = Util.getExportProjectFolderPath(this, exportedProject.getName());
                                }
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }

                            String message;
                            if(exportFolder!=null)
                            {
                                message = getString(R.string.export_done_1)+exportFolder+getString(R.string.export_done_2);
                            }
                            else
                            {
                                message = getString(R.string.export_done_1)+" "+getString(R.string.export_done_2);
                            }
                            // Sharing needs both the project, for the chooser title, and the
                            // exported file's path. If either is missing, the user just gets a
                            // toast.
                            if(exportedProject!=null && toSharePath!=null)
                            {
                                message += "\n\n"+getString(R.string.export_done_3);
                                new AlertDialog.Builder(this).setTitle("Export sucessful").setMessage(message)
                                    .setPositiveButton(R.string.share, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Sends the exported file as generic binary data through the
                                    // system chooser, so the user picks the receiving app.
                                    Intent i = new Intent(Intent.ACTION_SEND);
                                    i.setType("application/octet-stream");
                                    i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(toSharePath)));
                                    startActivity(Intent.createChooser(i, "Share '" + exportedProject.getName() + "'"));
                                }
                            }).setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            }).show();
                            }
                            else
                            {
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            else
            {
                if(bundle!=null)
                {
                    // Shared files arrive as a Uri in EXTRA_STREAM, and the intent's MIME type
                    // picks the import request code by substring. For example, image/png gives
                    // REQUEST_CODE_IMPORT_PICTURE and text/csv gives REQUEST_CODE_IMPORT_TEXT. The
                    // checks run in the order image, video, audio, text, and a type matching none
                    // of them leaves requestCode at 0.
                    Uri uri = (Uri) bundle.get(Intent.EXTRA_STREAM);
                    String type = intent.getType();
                    if(uri!=null)
                    {
                        int requestCode=0;
                        if(type!=null&&type.contains("image"))
                        {
                            requestCode=Util.REQUEST_CODE_IMPORT_PICTURE;
                        }
                        else if(type!=null&&type.contains("video"))
                        {
                            requestCode=Util.REQUEST_CODE_IMPORT_VIDEO;
                        }
                        else if(type!=null&&type.contains("audio"))
                        {
                            requestCode=Util.REQUEST_CODE_IMPORT_AUDIO;
                        }
                        else if(type!=null&&type.contains("text"))
                        {
                            requestCode=Util.REQUEST_CODE_IMPORT_TEXT;
                        }

                        // Runs the import with RESULT_OK, the same path a successful file-chooser
                        // result takes in onActivityResult.
                        new ImportDocTask(requestCode, Activity.RESULT_OK, uri, type).execute(0);
                    }
                    else
                    {
                        //look for text extra
                        if(type!=null&&type.contains("text"))
                        {
                            // Shared plain text without a stream is saved as a temporary text file
                            // and offered as a new document.
                            String content = intent.getStringExtra(Intent.EXTRA_TEXT);
                            if(content!=null)
                            {
                                // Copies the current fix so the new Doc can carry it.
                                if(lastKnownLocation!=null)
                                {
                                    lastLat = lastKnownLocation.latitude;
                                    lastLon = lastKnownLocation.longitude;
                                }

                                try
                                {
                                    // The temp file is deleted and recreated, so the shared
                                    // content is written into an empty file each time.
                                    File f = new File(Util.getProjectsFolder(this)+"seldavik_temp.txt");
                                    if(f.exists())
                                    {
                                        f.delete();
                                    }
                                    f.createNewFile();
                                    Doc d = new Doc(Util.getProjectsFolder(this)+"seldavik_temp.txt","text/plain");
                                    // The location is set only when a snapshot exists and
                                    // pref_location is on, here read with a default of true.
                                    if(lastLat!=-1 && lastLon!=-1 && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_location), true))
                                    {
                                        d.setLat(lastLat);
                                        d.setLon(lastLon);
                                    }
                                    Util.writeTxtDocToFile(this, Util.getProjectsFolder(this) + "seldavik_temp.txt", content);
                                    // Passes the loaded project list so the dialog can offer the
                                    // existing projects. Unlike the create-text path, this call
                                    // passes true as the fifth argument.
                                    FragmentHelper.showAddDocToProjectDialog(d, getSupportFragmentManager(), this, this, true, null, ((MainGridAdapter) mainGrid.getAdapter()).getAllItems(), false, false);
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            else
                            {
                                Toast.makeText(this,R.string.msg_shared_content_empty,Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Anchored on the floating add button. Each menu choice maps to the same helpers the options
     * menu uses.
     */
    private void showAddDocPopup(View v)
    {
        PopupMenu popup = new PopupMenu(this, v);

        MenuInflater inflater = popup.getMenuInflater();

        inflater.inflate(R.menu.add_doc_popup, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId())
                {
                    case R.id.action_add_project:
                        showAddProjectDialog();
                        break;
                    case R.id.sub_action_import_pic:
                        // The import codes also serve as permission request codes, so
                        // onRequestPermissionsResult can hand the same value to doImport after a
                        // grant.
                        useImport(Util.REQUEST_CODE_ASK_IMPORT_IMG_PERMISSON);
                        break;
                    case R.id.sub_action_take_pic:
                        useCam(false);
                        break;
                    case R.id.sub_action_import_sound:
                        useImport(Util.REQUEST_CODE_ASK_IMPORT_AUDIO_PERMISSON);
                        break;
                    case R.id.sub_action_record_sound:
                        useAudioRecorder();
                        break;
                    case R.id.sub_action_import_video:
                        useImport(Util.REQUEST_CODE_ASK_IMPORT_VID_PERMISSON);
                        break;
                    case R.id.sub_action_record_video:
                        useCam(true);
                        break;
                    case R.id.sub_action_import_text:
                        useImport(Util.REQUEST_CODE_ASK_IMPORT_TXT_PERMISSON);
                        break;
                    case R.id.sub_action_create_text:
                        // Creates an empty temp text file and opens the add-doc dialog for it. The
                        // author comes from pref_author, falling back to the device name. Unlike
                        // camera and recorder results, the location is stamped immediately from
                        // the current snapshot.
                        try
                        {
                            if(lastKnownLocation!=null)
                            {
                                lastLat = lastKnownLocation.latitude;
                                lastLon = lastKnownLocation.longitude;
                            }
                            File f = new File(Util.getProjectsFolder(MainActivity.this)+"seldavik_temp.txt");
                            if(f.exists())
                            {
                                f.delete();
                            }
                            f.createNewFile();
                            Doc d = new Doc(Util.getProjectsFolder(MainActivity.this)+"seldavik_temp.txt","text/plain");
                            String author = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString(getString(R.string.pref_author), Util.getDeviceName());
                            d.setAuthor(author);

                            if(lastLat!=-1 && lastLon!=-1 && PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean(getString(R.string.pref_location), true))
                            {
                                d.setLat(lastLat);
                                d.setLon(lastLon);
                            }
                            FragmentHelper.showAddDocToProjectDialog(d, getSupportFragmentManager(), MainActivity.this, MainActivity.this, false, null, ((MainGridAdapter) mainGrid.getAdapter()).getAllItems(), false, false);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        break;
                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * From Android M on, only the permissions still missing among audio recording, external
     * storage write and phone state are requested; if all are held, the recorder starts at once.
     * Below M the recorder starts directly. A request is answered in onRequestPermissionsResult
     * under REQUEST_CODE_ASK_AUDIO_PERMISSON.
     */
    private void useAudioRecorder()
    {
        if(Util.isAndroidMOrHigher())
        {
            ArrayList<String> permissionsToRequest = new ArrayList<String>();
            if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED)
            {
                permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
            }

            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
            {
                permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if(checkSelfPermission(Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED)
            {
                permissionsToRequest.add(Manifest.permission.READ_PHONE_STATE);
            }

            if(permissionsToRequest.size()>0)
            {
                requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), Util.REQUEST_CODE_ASK_AUDIO_PERMISSON);
            }
            else
            {
                startAudioRecorderActivity();
            }
        }
        else
        {
            startAudioRecorderActivity();
        }
    }

    private void startAudioRecorderActivity()
    {
        // The recorder's result comes back in onActivityResult under REQUEST_CODE_RECORD_AUDIO,
        // with the Doc in the new_audio_doc extra.
        Intent i = new Intent(MainActivity.this, AudioRecorderActivity.class);
        startActivityForResult(i, Util.REQUEST_CODE_RECORD_AUDIO);
    }

    /**
     * Follows the same permission flow as useAudioRecorder. Photos need camera and storage write;
     * video also needs phone state and audio recording. The request code chosen tells
     * onRequestPermissionsResult whether to start photo or video capture after a grant.
     */
    private void useCam(boolean useVideo)
    {
        if(Util.isAndroidMOrHigher())
        {
            ArrayList<String> permissionsToRequest  = new ArrayList<String>();
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                permissionsToRequest.add(Manifest.permission.CAMERA);
            }

            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
            {
                permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if(useVideo)
            {
                if(checkSelfPermission(Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED)
                {
                    permissionsToRequest.add(Manifest.permission.READ_PHONE_STATE);
                }

                if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED)
                {
                    permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
                }
            }

            if (permissionsToRequest.size() > 0)
            {
                if(useVideo)
                {
                    requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), Util.REQUEST_CODE_ASK_VID_PERMISSION);
                }
                else
                {
                    requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), Util.REQUEST_CODE_ASK_PHOTO_PERMISSION);
                }
            }
            else
            {
                if(useVideo)
                {
                    startVideoActivity();
                }
                else
                {
                    startPhotoActivity();
                }
            }
        }
        else
        {
            if(useVideo)
            {
                startVideoActivity();
            }
            else
            {
                startPhotoActivity();
            }
        }
    }

    private void startVideoActivity()
    {
        // The location snapshot is taken before leaving the activity, so the document gets the
        // position from when recording started, not from when the result arrives.
        if(lastKnownLocation!=null)
        {
            lastLat = lastKnownLocation.latitude;
            lastLon = lastKnownLocation.longitude;
        }

        Intent i = new Intent(MainActivity.this, VideoRecorderActivity.class);
        startActivityForResult(i, Util.REQUEST_CODE_RECORD_VIDEO);
    }

    private void startPhotoActivity()
    {
        if(lastKnownLocation!=null)
        {
            lastLat = lastKnownLocation.latitude;
            lastLon = lastKnownLocation.longitude;
        }

        // Delegates to an external camera app. When no app can handle ACTION_IMAGE_CAPTURE,
        // resolveActivity returns null and nothing happens.
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (i.resolveActivity(getPackageManager()) != null)
        {
            // The file Uri in EXTRA_OUTPUT tells the camera app to write the full image to
            // tempPhoto.
            Uri imageUri = Uri.fromFile(tempPhoto);
            i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(i, Util.REQUEST_CODE_TAKE_PICTURE);
        }
    }

    /**
     * Each branch folds grantResults the same way. granted ends true only if every result is
     * PERMISSION_GRANTED, and the loop stops at the first denial; for example, granted, denied,
     * granted gives false. An empty array leaves granted true. On success the action that asked is
     * resumed; on denial a message explains the consequence.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode==Util.REQUEST_CODE_ASK_LOC_PERMISSION)
        {
            boolean granted=true;
            for(int i=0;i<grantResults.length;i++)
            {
                if(grantResults[i]== PackageManager.PERMISSION_GRANTED)
                {
                    granted=true;
                }
                else
                {
                    granted=false;
                }

                if(!granted)
                {
                    break;
                }
            }

            if(granted)
            {
                setupLocationClient();
            }
            else
            {
                // A denied location permission also turns pref_location off, so onStart does not
                // ask again on the next start.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(R.string.pref_location), false).commit();
                AtlasDialog.showMessageDialog(this, "", "The location of created documents will not be stored. You can add locations later if you want to.");
            }
        }
        else if(requestCode==Util.REQUEST_CODE_ASK_PHOTO_PERMISSION)
        {
            boolean granted=true;
            for(int i=0;i<grantResults.length;i++)
            {
                if(grantResults[i]==PackageManager.PERMISSION_GRANTED)
                {
                    granted=true;
                }
                else
                {
                    granted=false;
                }

                if(!granted)
                {
                    break;
                }
            }

            if(granted)
            {
                startPhotoActivity();
            }
            else
            {
                AtlasDialog.showMessageDialog(this, "", "This permission is required to create new image or video documents. You can also use another camera app to take pictures or videos, and then import those.");
            }
        }
        else if(requestCode==Util.REQUEST_CODE_ASK_VID_PERMISSION)
        {
            boolean granted=true;
            for(int i=0;i<grantResults.length;i++)
            {
                if(grantResults[i]==PackageManager.PERMISSION_GRANTED)
                {
                    granted=true;
                }
                else
                {
                    granted=false;
                }

                if(!granted)
                {
                    break;
                }
            }

            if(granted)
            {
                startVideoActivity();
            }
            else
            {
                AtlasDialog.showMessageDialog(this, "", "This permission is required to create new image or video documents. You can also use another camera app to take pictures or videos, and then import those.\n\nThe Phone permission is required, so we can handle incoming calls during a recording.");
            }
        }
        else if(requestCode == Util.REQUEST_CODE_ASK_AUDIO_PERMISSON)
        {
            boolean granted=true;
            for(int i=0;i<grantResults.length;i++)
            {
                if(grantResults[i]==PackageManager.PERMISSION_GRANTED)
                {
                    granted=true;
                }
                else
                {
                    granted=false;
                }

                if(!granted)
                {
                    break;
                }
            }

            if(granted)
            {
                startAudioRecorderActivity();
            }
            else
            {
                AtlasDialog.showMessageDialog(this, "", "This permission is required to create new audio documents. You can also use another app to record sound, and then import the file. The Phone permission is required, so we can handle incoming calls during a recording.");
            }
        }
        else if(requestCode == Util.REQUEST_CODE_ASK_IMPORT_IMG_PERMISSON || requestCode==Util.REQUEST_CODE_ASK_IMPORT_TXT_PERMISSON
                || requestCode==Util.REQUEST_CODE_ASK_IMPORT_AUDIO_PERMISSON || requestCode==Util.REQUEST_CODE_ASK_IMPORT_VID_PERMISSON)
        {
            boolean granted=true;
            for(int i=0;i<grantResults.length;i++)
            {
                if(grantResults[i]==PackageManager.PERMISSION_GRANTED)
                {
                    granted=true;
                }
                else
                {
                    granted=false;
                }

                if(!granted)
                {
                    break;
                }
            }

            if(granted)
            {
                // requestCode is one of the four import permission codes, which doImport maps to a
                // file chooser.
                doImport(requestCode);

            }
            else
            {
                AtlasDialog.showMessageDialog(this, "", "This permission is required to import documents.");
            }
        }
    }

    /**
     * Imports only need the external storage write permission. The type argument doubles as the
     * permission request code, so the grant can be routed back to doImport.
     */
    private synchronized void useImport(int type)
    {
        if(Util.isAndroidMOrHigher())
        {
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            else
            {
                doImport(type);
            }
        }
        else
        {
            doImport(type);
        }
    }

    /**
     * Maps an import permission code to a chooser MIME filter and to the result code that
     * onActivityResult later passes to ImportDocTask. Any other value does nothing.
     */
    private void doImport(int type)
    {
        switch(type)
        {
            case Util.REQUEST_CODE_ASK_IMPORT_IMG_PERMISSON:
                FragmentHelper.showFileChooser(this,"image/*", Util.REQUEST_CODE_IMPORT_PICTURE);
                break;
            case Util.REQUEST_CODE_ASK_IMPORT_AUDIO_PERMISSON:
                FragmentHelper.showFileChooser(this,"audio/*",Util.REQUEST_CODE_IMPORT_AUDIO);
                break;
            case Util.REQUEST_CODE_ASK_IMPORT_TXT_PERMISSON:
                FragmentHelper.showFileChooser(this, "text/plain", Util.REQUEST_CODE_IMPORT_TEXT);
                break;
            case Util.REQUEST_CODE_ASK_IMPORT_VID_PERMISSON:
                FragmentHelper.showFileChooser(this,"video/*",Util.REQUEST_CODE_IMPORT_VIDEO);
                break;
        }
    }

    /**
     * On Android M and later, fine location is asked for first. The answer arrives in
     * onRequestPermissionsResult under REQUEST_CODE_ASK_LOC_PERMISSION, which calls
     * setupLocationClient on a grant.
     */
    private synchronized void useLocation()
    {
        if(Util.isAndroidMOrHigher())
        {
            if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Util.REQUEST_CODE_ASK_LOC_PERMISSION);
            }
            else
            {
                setupLocationClient();
            }
        }
        else
        {
            setupLocationClient();
        }
    }

    /**
     * Builds a Play services client for the location API and connects it. A connection suspension
     * or failure reaches empty callbacks and leaves lastKnownLocation as it was.
     */
    private void setupLocationClient()
    {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
                {

                    @Override
                    public void onConnected(Bundle bundle)
                    {
                        // getLocation checks isConnected, so it is started from this callback,
                        // once the connection is up.
                        getLocation(new LocationListener()
                        {
                            @Override
                            public void onLocationChanged(Location location)
                            {
                                handleLocation(location);
                            }
                        });
                    }

                    @Override
                    public void onConnectionSuspended(int i)
                    {

                    }
                }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
                {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult)
                    {

                    }
                }).addApi(LocationServices.API)
                .build();

        googleApiClient.connect();
    }

    private void handleLocation(Location location)
    {
        // Only the coordinates are kept; accuracy and time of the fix are dropped.
        lastKnownLocation = new LatLng(location.getLatitude(),location.getLongitude());
    }

    /**
     * Requests a single fix at balanced power accuracy, with the interval set to the request's own
     * fastest interval. The device location settings are checked first. SUCCESS starts the request
     * with the given listener, and RESOLUTION_REQUIRED opens the system dialog whose answer
     * returns to onActivityResult as REQUEST_CHANGE_LOCATION_SETTINGS. If the client is not
     * connected, nothing happens.
     */
    private void getLocation(final LocationListener listener)
    {
        final LocationRequest locReq = LocationRequest.create();
        locReq.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // setNumUpdates(1) ends the request after the first delivered location.
        locReq.setNumUpdates(1).setInterval(locReq.getFastestInterval());
        try
        {
            if (googleApiClient.isConnected())
            {
                LocationSettingsRequest.Builder locSettingsBuilder = new LocationSettingsRequest.Builder().addLocationRequest(locReq).setAlwaysShow(true);

                PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, locSettingsBuilder.build());
                result.setResultCallback(new ResultCallback<LocationSettingsResult>()
                {
                    @Override
                    public void onResult(@NonNull LocationSettingsResult result)
                    {
                        final com.google.android.gms.common.api.Status status = result.getStatus();
                        switch (status.getStatusCode())
                        {
                            case LocationSettingsStatusCodes.SUCCESS:
                                // All location settings are satisfied. The client can initialize location
                                // requests here.
                                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locReq, listener);
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            {
                                try
                                {
                                    // Show the dialog by calling startResolutionForResult(),
                                    // and check the result in onActivityResult().
                                    status.startResolutionForResult(MainActivity.this, Util.REQUEST_CHANGE_LOCATION_SETTINGS);
                                }
                                catch (IntentSender.SendIntentException e)
                                {
                                    //Ignore the error.
                                }
                                break;
                            }
                        }
                    }
                });
            }
        }
        catch(Exception e)
        {
            // Exceptions thrown while building or sending the settings check are only logged, so a
            // missing fix leaves lastLat and lastLon at their previous values.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept for ImportDocTask's progress view and passed to DBUtil calls. Before this runs,
        // refreshView is null.
        refreshView = menu.findItem(R.id.action_refresh);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        if(!importingDocInProgress)
        {
            // Menu actions run only when no import is in progress; otherwise a toast is shown and
            // the item is consumed.
            switch (item.getItemId())
            {
                case R.id.sub_action_import_pic:
                    useImport(Util.REQUEST_CODE_ASK_IMPORT_IMG_PERMISSON);
                    break;
                case R.id.sub_action_take_pic:
                    useCam(false);
                    break;
                case R.id.sub_action_import_sound:
                    useImport(Util.REQUEST_CODE_ASK_IMPORT_AUDIO_PERMISSON);
                    break;
                case R.id.sub_action_record_sound:
                    useAudioRecorder();
                    break;
                case R.id.sub_action_import_video:
                    useImport(Util.REQUEST_CODE_ASK_IMPORT_VID_PERMISSON);
                    break;
                case R.id.sub_action_record_video:
                    useCam(true);
                    break;
                case R.id.sub_action_import_text:
                    useImport(Util.REQUEST_CODE_ASK_IMPORT_TXT_PERMISSON);
                    // The text items return true here, while the other handled items fall through
                    // to super.onOptionsItemSelected at the end.
                    return true;
                case R.id.sub_action_create_text:
                    try
                    {
                        // Performs the same steps as the create-text entry of the floating
                        // button's popup.
                        if(lastKnownLocation!=null)
                        {
                            lastLat = lastKnownLocation.latitude;
                            lastLon = lastKnownLocation.longitude;
                        }
                        File f = new File(Util.getProjectsFolder(MainActivity.this)+"seldavik_temp.txt");
                        if(f.exists())
                        {
                            f.delete();
                        }
                        f.createNewFile();
                        Doc d = new Doc(Util.getProjectsFolder(MainActivity.this)+"seldavik_temp.txt","text/plain");
                        String author = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString(getString(R.string.pref_author), Util.getDeviceName());
                        d.setAuthor(author);

                        if(lastLat!=-1 && lastLon!=-1 && PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean(getString(R.string.pref_location), true))
                        {
                            d.setLat(lastLat);
                            d.setLon(lastLon);
                        }
                        FragmentHelper.showAddDocToProjectDialog(d, getSupportFragmentManager(), MainActivity.this, MainActivity.this, false, null, ((MainGridAdapter) mainGrid.getAdapter()).getAllItems(), false, false);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    return true;
                case R.id.action_help:
                    FragmentHelper.showInfoDialog(this,getSupportFragmentManager(), DialogInfo.INFO_TYPE_HELP_MAIN);
                    break;
                case R.id.action_settings:
                    // Settings may change pref_location, which is read again in the next onStart.
                    Intent i = new Intent(this, SettingsActivity.class);
                    startActivity(i);
                    break;
                case R.id.action_about:
                    FragmentHelper.showAboutDialog(this, getSupportFragmentManager());
                    break;
            }
        }
        else
        {
            Toast.makeText(MainActivity.this, R.string.wait_while_doc_is_importing, Toast.LENGTH_LONG).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the whole adapter list for onCreate. putParcelableArrayList requires the Project
        // items to be Parcelable.
        outState.putParcelableArrayList(EXTRA_STORED_PROJECTS, projectAdapter.getAllItems());
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Chooser results for the four import codes go to ImportDocTask, which resolves the Uri to
        // a path in doInBackground, off the main thread. Canceled results, or results without
        // data, are skipped. The switch below has no case for these codes.
        if((requestCode==Util.REQUEST_CODE_IMPORT_PICTURE || requestCode==Util.REQUEST_CODE_IMPORT_VIDEO ||
                requestCode==Util.REQUEST_CODE_IMPORT_AUDIO || requestCode == Util.REQUEST_CODE_IMPORT_TEXT)
                && resultCode==Activity.RESULT_OK && data!=null)
        {
            new ImportDocTask(requestCode,resultCode,data.getData(),data.getType()).execute(0);
        }

        switch(requestCode)
        {
            case Util.REQUEST_CODE_TAKE_PICTURE:
                if(resultCode==Activity.RESULT_OK)
                {
                    // The photo's MIME type is looked up from tempPhoto's path, with image/jpeg as
                    // the fallback.
                    String mime = Util.getMimeType(this,tempPhoto.getAbsolutePath());
                    if(mime==null)
                    {
                        mime = "image/jpeg";
                    }
                    Doc d = new Doc(tempPhoto.getAbsolutePath(),mime);
                    String author = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString(getString(R.string.pref_author), Util.getDeviceName());
                    d.setAuthor(author);

                    // The location comes from the snapshot taken in startPhotoActivity, and is set
                    // only while pref_location is on (default true).
                    if(lastLat!=-1 && lastLon!=-1 && PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean(getString(R.string.pref_location), true))
                    {
                        d.setLat(lastLat);
                        d.setLon(lastLon);
                    }

                    FragmentHelper.showAddDocToProjectDialog(d, getSupportFragmentManager(), this, this, false, null, ((MainGridAdapter) mainGrid.getAdapter()).getAllItems(), true, false);
                }
                else if(resultCode == Util.RESULT_FAILED_TO_CONNECT_TO_CAM)
                {
                    Toast.makeText(this, R.string.couldn_t_connect_to_camera, Toast.LENGTH_SHORT).show();
                }
                break;

            case Util.REQUEST_CODE_RECORD_VIDEO:
                if(resultCode==Activity.RESULT_OK)
                {
                    // The video recorder returns the finished Doc as a Parcelable extra; only the
                    // location is added here.
                    Doc d = data.getParcelableExtra("new_video_doc");
                    if(lastLat!=-1 && lastLon!=-1 && PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean(getString(R.string.pref_location), true))
                    {
                        d.setLat(lastLat);
                        d.setLon(lastLon);
                    }
                    FragmentHelper.showAddDocToProjectDialog(d, getSupportFragmentManager(), this, this, false, null, ((MainGridAdapter) mainGrid.getAdapter()).getAllItems(), true, false);
                }
                else if(resultCode == Util.RESULT_FAILED_TO_CONNECT_TO_CAM)
                {
                    Toast.makeText(this, R.string.couldn_t_connect_to_camera, Toast.LENGTH_SHORT).show();
                }
                else if(resultCode==Util.RESULT_INTERRUPTED)
                {
                    // An interrupted recording can still carry a Doc in its data. It is offered
                    // without a location and with true as the last argument.
                    if(data!=null)
                    {
                        Doc d = data.getParcelableExtra("new_video_doc");
                        FragmentHelper.showAddDocToProjectDialog(d, getSupportFragmentManager(), this, this, false, null, ((MainGridAdapter) mainGrid.getAdapter()).getAllItems(), true, true);
                    }
                }
                break;

            case Util.REQUEST_CODE_RECORD_AUDIO:
                if(resultCode==Activity.RESULT_OK)
                {
                    Doc d = data.getParcelableExtra("new_audio_doc");
                    if(lastLat!=-1 && lastLon!=-1 && PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean(getString(R.string.pref_location), true))
                    {
                        d.setLat(lastLat);
                        d.setLon(lastLon);
                    }
                    FragmentHelper.showAddDocToProjectDialog(d, getSupportFragmentManager(), this, this, false, null, ((MainGridAdapter) mainGrid.getAdapter()).getAllItems(), true, false);
                }
                else if(resultCode == Activity.RESULT_CANCELED)
                {
                    //nothing to do
                }
                else if(resultCode == Util.RESULT_INTERRUPTED)
                {
                    if(data!=null)
                    {
                        Doc d = data.getParcelableExtra("new_audio_doc");
                        FragmentHelper.showAddDocToProjectDialog(d, getSupportFragmentManager(), this, this, false, null, ((MainGridAdapter) mainGrid.getAdapter()).getAllItems(), true, true);
                    }
                }
                break;

            // Answer to the location settings dialog opened by getLocation. OK retries the
            // single-fix request; cancel explains that new documents get no location.
            case Util.REQUEST_CHANGE_LOCATION_SETTINGS:
                switch(resultCode)
                {
                    case Activity.RESULT_OK:
                        getLocation(new LocationListener()
                        {
                            @Override
                            public void onLocationChanged(Location location)
                            {
                                handleLocation(location);
                            }
                        });
                        break;
                    case Activity.RESULT_CANCELED:
                        AtlasDialog.showMessageDialog(this, "Location not available", "The location will not be stored with newly created documents. You can manually set a location afterwards by clicking 'Add Location' in the document view.");
                        break;
                }
                break;

            // ProjectActivity, started by startProjectActivity, reports back with RESULT_UPDATE,
            // RESULT_DELETE_PROJECT or RESULT_EXPORT_PROJECT.
            case Util.REQUEST_CODE_DATA_CHANGED:
                if(resultCode==Util.RESULT_UPDATE)
                {
                    if(data!=null)
                    {
                        // The returned project is matched by UUID. The adapter replaces its entry,
                        // and when the returned copy asks for a new thumbnail, the flag is copied
                        // onto the listed item before ThumbnailFactory refreshes it. Without data,
                        // the whole list is reloaded.
                        Project toUpdate = data.getParcelableExtra("atlas_project");
                        ArrayList<Project> ps = ((MainGridAdapter)mainGrid.getAdapter()).getAllItems();
                        if(ps!=null)
                        {
                            for(int i=0;i<ps.size();i++)
                            {
                                if(ps.get(i).getUuid().equals(toUpdate.getUuid()))
                                {
                                    ((MainGridAdapter) mainGrid.getAdapter()).updateProject(toUpdate);
                                    if(toUpdate.requestThumbUpdate)
                                    {
                                        ps.get(i).requestThumbUpdate=true;
                                        new ThumbnailFactory(this).updateProjectThumb(ps.get(i),this);
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        DBUtil.loadAllProjects(this, MainActivity.this, refreshView);
                    }
                }
                else if(resultCode==Util.RESULT_DELETE_PROJECT)
                {
                    //delete
                    if(data!=null)
                    {
                        // Projects to delete are matched by name, not UUID, and each match gets
                        // its own confirmation dialog.
                        Project toDelete = data.getParcelableExtra("atlas_project");
                        ArrayList<Project> ps = ((MainGridAdapter)mainGrid.getAdapter()).getAllItems();
                        if(ps!=null)
                        {
                            for(int i=0;i<ps.size();i++)
                            {
                                if(ps.get(i).getName().equals(toDelete.getName()))
                                {
                                    confirmDeleteProject(ps.get(i));
                                }
                            }
                        }
                    }
                }
                else if(resultCode==Util.RESULT_EXPORT_PROJECT)
                {
                    //export
                    if(data!=null)
                    {
                        Project toExport = data.getParcelableExtra("atlas_project");
                        if(toExport!=null)
                        {
                            confirmExportProject(toExport);
                        }
                    }
                }
                break;
        }
    }

    /**
     * The project travels as a Parcelable extra. REQUEST_CODE_DATA_CHANGED routes the result to
     * the update, delete and export handling in onActivityResult.
     */
    private void startProjectActivity(Project p)
    {
        Intent i = new Intent(this, ProjectActivity.class);
        i.putExtra("atlas_project", p);
        startActivityForResult(i, Util.REQUEST_CODE_DATA_CHANGED);
    }

    /**
     * Removes any add-project dialog already attached under the same tag before showing a new one,
     * so only one is shown. The dialog gets the existing projects and answers through
     * newProjectConfirmed or newProjectCanceled.
     */
    private void showAddProjectDialog()
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(getString(R.string.add_pro_dialog_fragment_tag));
        if (prev != null)
        {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragment newFragment = DialogAddProject.newInstance(this, projectAdapter.getAllItems());
        newFragment.show(ft, getString(R.string.add_pro_dialog_fragment_tag));
    }

    /**
     * Builds an unsaved Project stamped with the author preference (device name as fallback), the
     * storage choice and the current time in milliseconds. Callers hand it to DBUtil to store.
     */
    private Project createProject(String name, boolean useExternalSd)
    {
        Project p = new Project(name,this);
        String author = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString(getString(R.string.pref_author), Util.getDeviceName());
        p.setAuthor(author);
        p.setUseExternalSD(useExternalSd);
        p.setcDate(System.currentTimeMillis());
        return p;
    }

    /**
     * The anchor view's tag must be an Integer position into projectAdapter, and each action
     * resolves its project from it. Comment and rename open a text dialog whose result comes back
     * through onTextUpdated with the matching type.
     */
    public void showPopup(final View v)
    {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.projects_popup, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                switch (item.getItemId())
                {
                    case R.id.action_delete:
                        confirmDeleteProject(projectAdapter.getItem((Integer) v.getTag()));
                        break;
                    case R.id.action_comment:
                        Project p = projectAdapter.getItem((Integer) v.getTag());
                        FragmentHelper.showEditText(MainActivity.this, getSupportFragmentManager(), null, MainActivity.this, p.getComment(), DialogEditText.TYPE_CHANGE_COMMENT, p, false);
                        break;
                    case R.id.action_rename:
                        Project pro = projectAdapter.getItem((Integer) v.getTag());
                        FragmentHelper.showEditText(MainActivity.this, getSupportFragmentManager(), null, MainActivity.this, pro.getName(), DialogEditText.TYPE_CHANGE_P_NAME, pro, false);
                        break;
                    case R.id.action_export:
                        Project prok = projectAdapter.getItem((Integer) v.getTag());
                        confirmExportProject(prok);
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    @Override
    public void newProjectConfirmed(String projectName, ArrayList<Code> initialCodes, boolean useExternalSd, DialogAddProject dialog)
    {
        Project p = createProject(projectName,useExternalSd);
        // This activity is passed as the DBCallback, and projectAdded puts the new project in the
        // grid and opens it.
        DBUtil.addProject(this, this, p, initialCodes, refreshView);
        dialog.dismiss();
    }

    @Override
    public void newProjectCanceled(DialogAddProject dialog)
    {
        dialog.getDialog().cancel();
    }

    @Override
    public void addDocCanceled(DialogAddDocToProject dialog)
    {
        try
        {
            // The cancel is wrapped so that an exception from the dialog is only logged.
            dialog.getDialog().cancel();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void createProjectFromAddDocDialog(String projectName, Doc d, DialogAddDocToProject dialog)
    {
        Project p = createProject(projectName,false);
        // Creates the project and stores the document with it. Results come back through this
        // activity's DBCallback methods, such as docAddedtoProject.
        DBUtil.addProjectAndAddDoc(this,this,p,d,dialog, refreshView);
    }

    @Override
    public void projectSelectedToAddDoc(Project p, Doc d, DialogAddDocToProject dialog)
    {
        // The dialog is passed along, and the outcome is reported to this activity's DBCallback
        // methods.
        DBUtil.addDocToProject(d, p, this, this, refreshView, dialog);
    }

    /**
     * A confirmed export starts ExportService with the project as the atlas_project extra; cancel
     * just closes the dialog.
     */
    private void confirmExportProject(final Project p)
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(MainActivity.this, ExportService.class);
                        i.putExtra("atlas_project", p);
                        startService(i);
                        dialog.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        dialog.cancel();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.confirm_export_project_title) + "'" + p.getName() + "'").setMessage(R.string.confirm_export_project_txt).setPositiveButton(R.string.cont, dialogClickListener)
                .setNegativeButton(R.string.cancel, dialogClickListener).show();
    }

    /**
     * A confirmed delete goes to DBUtil with this activity as the callback. projectDeleted then
     * updates the grid and the caches.
     */
    private void confirmDeleteProject(final Project p)
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        DBUtil.deleteProject(MainActivity.this, p, MainActivity.this, refreshView);
                        dialog.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        dialog.cancel();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.delete) + "'" + p.getName() + "'").setMessage(R.string.confirm_delete).setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.cancel, dialogClickListener).show();
    }

    @Override
    public void onOneProjectThumbnailReady(Project p)
    {
        // Any finished project thumbnail just redraws the whole grid.
        projectAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAllDone(ArrayList<Project> ps){}

    @Override
    public void onError(String message)
    {
        Log.d("atlas.ti","Error loading thumbnail: "+message);
    }

    @Override
    public void onOneDocThumbnailReady(Doc d){}

    @Override
    public void onHeaderReady(Bitmap bmp){}

    /**
     * For an existing project, the adapter entry and its thumbnail are refreshed. A project
     * created from the add-doc dialog is added to the grid, gets a thumbnail only if it requested
     * one, and is opened at once.
     */
    @Override
    public void docAddedtoProject(Doc d, Project p, boolean isNewProject)
    {
        if(!isNewProject)
        {
            ((MainGridAdapter) mainGrid.getAdapter()).updateProject(p);
            new ThumbnailFactory(this).updateProjectThumb(p,this);
        }
        else
        {
            ((MainGridAdapter) mainGrid.getAdapter()).add(p);
            if(p.requestThumbUpdate)
            {
                new ThumbnailFactory(this).updateProjectThumb(p,this);
            }
            startProjectActivity(p);
        }
    }

    @Override
    public void addDocFailed(int reason, Doc d, Project p)
    {
        // Reopens the add-doc dialog for the same Doc, with the failed project and a message.
        // Reason -3 shows file_already_exists; any other reason shows a generic error. The project
        // list argument is null here.
        if(reason==-3)
        {
            //project already contains this doc
            FragmentHelper.showAddDocToProjectDialog(d, getSupportFragmentManager(), this, this, false,p,null,false,false,getString(R.string.file_already_exists));
        }
        else
        {
            FragmentHelper.showAddDocToProjectDialog(d, getSupportFragmentManager(), this, this, false,p,null,false,false,getString(R.string.msg_unknown_error_adding_doc));
        }
    }

    @Override
    public void projectRenamed(Project p)
    {
        // Reloads the renamed project from the database by its new name, and updates the grid
        // entry right away with the object at hand.
        DBUtil.loadProject(this,this,p.getName(), refreshView);
        ((MainGridAdapter) mainGrid.getAdapter()).updateProject(p);
    }

    @Override
    public void projectDeleted(Project p)
    {
        // With more than one entry the project is removed; otherwise the adapter gets an empty
        // list instead of removing its last entry.
        if(((MainGridAdapter) mainGrid.getAdapter()).getCount()>1)
        {
            ((MainGridAdapter) mainGrid.getAdapter()).remove(p);
        }
        else
        {
            ((MainGridAdapter) mainGrid.getAdapter()).swapData(new ArrayList<Project>());
        }

        // After the grid update, the project's documents and then the project itself are evicted
        // from the static caches.
        ArrayList<Doc> ds = p.getPrimDocs();
        if(ds!=null)
        {
            for(int i=0;i<ds.size();i++)
            {
                Doc.removeFromCache(ds.get(i));
            }
        }
        Project.removeFromCache(p);
    }

    @Override
    public void projectAdded(Project p)
    {
        ((MainGridAdapter) mainGrid.getAdapter()).add(p);
        // A newly added project is opened immediately after it is placed in the grid.
        startProjectActivity(p);
    }

    @Override
    public void allProjectsLoaded(ArrayList<Project> ps)
    {
        ((MainGridAdapter) mainGrid.getAdapter()).swapData(ps);
        // Replaces the grid contents, and starts thumbnail loading only when the list has a
        // non-null first entry.
        if(ps!=null && ps.size()>0 && ps.get(0)!=null)
        {
            new ThumbnailFactory(this).getAllThumbs(ps,this);
        }

        if(handleIntentAfterProjectsLoaded)
        {
            // The flag is cleared before handleIntent runs, so a later load does not process the
            // same intent again.
            handleIntentAfterProjectsLoaded=false;
            handleIntent();
        }
    }

    @Override
    public void documentDeleted(Doc d)
    {
        // Evicts the deleted document from the static Doc cache; the grid is not touched.
        Doc.removeFromCache(d);
    }

    /**
     * The empty callbacks below report events that do not change the project grid.
     */
    @Override
    public void documentRenamed(Doc d, String oldName){}

    @Override
    public void commentEdited(Commentable p){}

    @Override
    public void projectUpdated(Project p)
    {
        ((MainGridAdapter)mainGrid.getAdapter()).updateProject(p);
    }

    @Override
    public void quotationAdded(Doc d, Quotation q){}

    @Override
    public void quotationRenamed(Quotation q){}

    @Override
    public void onCancelEditText(){}

    @Override
    public void codeAdded(Code c, Quotation q, boolean newlyCreated){}

    @Override
    public void codesSwapped(Quotation q, boolean newlyCreated){}

    @Override
    public void codesImported(Project p, ArrayList<Code> newCodes){}

    @Override
    public void codeRenamed(Code c){}

    @Override
    public void allCodesLoaded(ArrayList<Code> cs){}

    @Override
    public void docLocationEdited(Doc result){}

    @Override
    public void memoAddedtoProject(Memo m, Project p){}

    @Override
    public void memoUpdated(Memo m){}

    @Override
    public void memoDeleted(Project p){}

    @Override
    public void quotationDeleted(Quotation q, Doc d){}

    @Override
    public void codeDeleted(Code c){}

    @Override
    public void quotationPosEdited(Quotation q){}

    @Override
    public void codeColorUpdated(Code c){}

    @Override
    public void onTextUpdated(int type, String newText, Commentable toChange)
    {
        // Routes the text dialog's result by type. Comment edits go to DBUtil.updateComment and
        // project renames go to DBUtil.renameProject; any other type is ignored.
        switch(type)
        {
            case DialogEditText.TYPE_CHANGE_COMMENT:
                DBUtil.updateComment(this,toChange,this,newText, refreshView);
                break;
            case DialogEditText.TYPE_CHANGE_P_NAME:
                DBUtil.renameProject(this,this,(Project)toChange,newText, refreshView);
                break;
        }
    }

    /**
     * Turns a chosen or shared Uri into a file path on a background thread, then offers it as a
     * new Doc through the add-doc dialog. While running, it blocks other actions through the
     * static importingDocInProgress flag and shows a progress layout in the refresh item.
     */
    private class ImportDocTask extends AsyncTask<Integer,Integer,String>
    {
        /**
         * Import request code; it picks the default MIME type in doInBackground and the branch in
         * onPostExecute.
         */
        int requestCode;
        /**
         * Result code from the caller; onPostExecute builds a Doc only for RESULT_OK.
         */
        int resultCode;
        Uri uri;
        /**
         * MIME type from the intent, filled in doInBackground when null.
         */
        String type;

        public ImportDocTask(int requestCode, int resultCode, Uri uri, String type)
        {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.uri = uri;
            this.type = type;
        }

        @Override
        protected void onPreExecute()
        {
            // Set before the background work starts, so grid taps and menu actions are blocked for
            // the whole import.
            importingDocInProgress=true;
            Toast.makeText(MainActivity.this,R.string.toast_importing_file, Toast.LENGTH_LONG).show();

            if(refreshView!=null)
            {
                refreshView.setActionView(R.layout.seldavik_progress_actionitem);
            }

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params)
        {
            if(type==null)
            {
                if (requestCode == Util.REQUEST_CODE_IMPORT_PICTURE)
                {
                    type = "image/*";
                } else if (requestCode == Util.REQUEST_CODE_IMPORT_VIDEO)
                {
                    type = "video/*";
                } else if (requestCode == Util.REQUEST_CODE_IMPORT_AUDIO)
                {
                    type = "audio/*";
                } else if (requestCode == Util.REQUEST_CODE_IMPORT_TEXT)
                {
                    type = "text/plain";
                }
            }

            // FileUtils resolves the Uri to a local path. A null result leads onPostExecute to
            // show a generic error toast.
            return FileUtils.getPath(MainActivity.this,uri,type);
        }

        @Override
        protected void onPostExecute(String filePath) {

            // The progress view and the busy flag are reset before any branch, so an import that
            // fails does not leave the screen blocked.
            if(refreshView!=null)
            {
                refreshView.setActionView(null);
            }

            importingDocInProgress=false;

            if (filePath != null)
            {
                switch (requestCode)
                {
                    case Util.REQUEST_CODE_IMPORT_PICTURE:
                        if (resultCode == Activity.RESULT_OK)
                        {
                            if(type==null)
                            {
                                String mime = Util.getMimeType(MainActivity.this,filePath);
                                if(mime==null)
                                {
                                    if(filePath.endsWith(".jpg"))
                                    {
                                        type = "image/jpeg";
                                    }
                                    else
                                    {
                                        type="image/*";
                                    }
                                }
                                else
                                {
                                    type = mime;
                                }
                            }

                            Doc newDoc = new Doc(filePath, type);

                            //get location data
                            try
                            {
                                // Reads the image's EXIF tags. getLonLat puts longitude at index 0
                                // and latitude at index 1, with -1 meaning missing. If the file
                                // cannot be read, the location is skipped and the Doc is still
                                // offered.
                                ExifInterface exif = new ExifInterface(filePath);
                                float[] loc = Util.getLonLat(exif);
                                //lat y-axis, lon is x-axis
                                if (loc[0]!=-1 && loc[1]!=-1  && PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean(getString(R.string.pref_location), true))
                                {
                                    newDoc.setLat(loc[1]);
                                    newDoc.setLon(loc[0]);
                                }
                            }
                            catch (IOException e) { }

                            FragmentHelper.showAddDocToProjectDialog(newDoc, getSupportFragmentManager(), MainActivity.this, MainActivity.this, false, null, ((MainGridAdapter) mainGrid.getAdapter()).getAllItems(), false,false);
                        } else if (resultCode != Activity.RESULT_CANCELED)
                        {
                            Toast.makeText(MainActivity.this, R.string.couldn_t_import_file, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case Util.REQUEST_CODE_IMPORT_VIDEO:
                        if (resultCode == Activity.RESULT_OK)
                        {
                            if(type==null)
                            {
                                String mime = Util.getMimeType(MainActivity.this,filePath);
                                if (mime == null)
                                {
                                    if(filePath.endsWith(".mp4"))
                                    {
                                        type="video/mp4";
                                    }
                                    else
                                    {
                                        type="video/*";
                                    }
                                }
                                else
                                {
                                    type = mime;
                                }
                            }

                            FragmentHelper.showAddDocToProjectDialog(new Doc(filePath, type), getSupportFragmentManager(), MainActivity.this, MainActivity.this, false, null, ((MainGridAdapter) mainGrid.getAdapter()).getAllItems(), false,false);
                        } else if (resultCode != Activity.RESULT_CANCELED)
                        {
                            Toast.makeText(MainActivity.this, R.string.couldn_t_import_file, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case Util.REQUEST_CODE_IMPORT_AUDIO:
                        if (resultCode == Activity.RESULT_OK)
                        {
                            if(type==null)
                            {
                                String mime = Util.getMimeType(MainActivity.this,filePath);
                                if (mime == null)
                                {
                                    //audio/ogg  .oga, .ogg or .opus
                                    //audio/mpeg    .mp3
                                    //x-mpeg3   .mp3
                                    if(filePath.endsWith(".mp3"))
                                    {
                                        type = "audio/mpeg3";
                                    }
                                    else
                                    {
                                        type = "audio/*";
                                    }
                                }
                                else
                                {
                                    type = mime;
                                }
                            }

                            FragmentHelper.showAddDocToProjectDialog(new Doc(filePath, type), getSupportFragmentManager(), MainActivity.this, MainActivity.this, false, null, ((MainGridAdapter) mainGrid.getAdapter()).getAllItems(), false,false);
                        } else if (resultCode != Activity.RESULT_CANCELED)
                        {
                            Toast.makeText(MainActivity.this, R.string.couldn_t_import_file, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case Util.REQUEST_CODE_IMPORT_TEXT:
                        if (resultCode == Activity.RESULT_OK)
                        {
                            // Text falls back straight to text/plain when the MIME lookup finds
                            // nothing.
                            if(type==null)
                            {
                                String mime = Util.getMimeType(MainActivity.this,filePath);
                                if(mime==null)
                                {
                                    type = "text/plain";
                                }
                                else
                                {
                                    type = mime;
                                }
                            }
                            FragmentHelper.showAddDocToProjectDialog(new Doc(filePath, type), getSupportFragmentManager(), MainActivity.this, MainActivity.this, false, null, ((MainGridAdapter) mainGrid.getAdapter()).getAllItems(), false,false);
                        }
                        else if(resultCode != Activity.RESULT_CANCELED)
                        {
                            Toast.makeText(MainActivity.this, R.string.couldn_t_import_file, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            } else
            {
                // Shown when FileUtils could not turn the Uri into a path; no dialog opens.
                Toast.makeText(MainActivity.this, R.string.unknown_error_message,Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(filePath);
        }
    }
}
