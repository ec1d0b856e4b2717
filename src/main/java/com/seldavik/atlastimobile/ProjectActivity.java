/*
 * Runs the project screen: a five-page ViewPager whose pages are fragments built from the
 * in-memory Project p, plus a preview player, detail dialogs, popup menus and confirmation dialogs
 * that all send their actions back to this activity. User actions become DBUtil calls that pass
 * this activity as the DBCallback. The callbacks then either patch p in memory and push it to the
 * pages through refreshPages, or call reloadProject to read it again, after which projectUpdated
 * swaps in the new instance. Each callback that reports a change calls markChanged, so the
 * activity result always holds the latest p. Pages are found through tags that the pager adapter
 * records in pageTags, so a page lookup returns null until that position has been instantiated.
 */
package com.seldavik.atlastimobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.seldavik.atlastimobile.db.DBCallback;
import com.seldavik.atlastimobile.db.DBUtil;
import com.seldavik.atlastimobile.fragments.CodeDetailsFragment;
import com.seldavik.atlastimobile.fragments.CodesListFragment;
import com.seldavik.atlastimobile.fragments.DocDetailsFragment;
import com.seldavik.atlastimobile.fragments.DocsListFragment;
import com.seldavik.atlastimobile.fragments.MemosListFragment;
import com.seldavik.atlastimobile.fragments.PreviewPlayFragment;
import com.seldavik.atlastimobile.fragments.ProjectInfoDetailsFragment;
import com.seldavik.atlastimobile.fragments.ProjectMapFragment;
import com.seldavik.atlastimobile.fragments.QuotationsDetailsFragment;
import com.seldavik.atlastimobile.fragments.QuotationsListFragment;
import com.seldavik.atlastimobile.fragments.dialogs.ColorPickerFragment;
import com.seldavik.atlastimobile.fragments.dialogs.DialogEditCodes;
import com.seldavik.atlastimobile.fragments.dialogs.DialogEditText;
import com.seldavik.atlastimobile.fragments.dialogs.DialogImportCodes;
import com.seldavik.atlastimobile.fragments.dialogs.DialogInfo;
import com.seldavik.atlastimobile.listener.FragmentPagerTagListener;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Commentable;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Locatable;
import com.seldavik.atlastimobile.model.Memo;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.util.FragmentHelper;
import com.seldavik.atlastimobile.util.Util;

import java.util.ArrayList;

/**
 * Project screen: a pager with the project's info, documents, quotations, codes and memos. It
 * opens the viewers, keeps the pages in step with the database and answers MainActivity with
 * 10001 (updated), 10003 (delete) or 10006 (export) and the project in "atlas_project".
 */
public class ProjectActivity extends AppCompatActivity implements DBCallback, FragmentPagerTagListener,
        DocsListFragment.DocsListListener, MemosListFragment.MemosListListener,
        ProjectInfoDetailsFragment.ProjectDetailsListener, DocDetailsFragment.DocDetailsListener,
        QuotationsDetailsFragment.QuotationDetailsListener, CodeDetailsFragment.CodeDetailsListener,
        DialogImportCodes.ImportCodesListener, PreviewPlayFragment.PreviewPlayListener {

    /**
     * Page positions index both pageTags and the adapter, so the getItem switch and the titles
     * array must keep this same order.
     */
    static final int PAGE_INFO = 0;
    static final int PAGE_DOCS = 1;
    static final int PAGE_QUOTATIONS = 2;
    static final int PAGE_CODES = 3;
    static final int PAGE_MEMOS = 4;

    /**
     * The project on screen. projectUpdated and docAddedtoProject replace it with a new instance,
     * so a list or object taken from an earlier instance no longer reflects later changes.
     */
    Project p;
    ViewPager pager;
    /**
     * The refresh menu item handed to every DBUtil call. It stays null until onCreateOptionsMenu
     * runs, so a call made before the menu exists passes null.
     */
    MenuItem refreshView = null;

    /**
     * Tags of the pager pages by position, reported by the pager adapter.
     */
    String[] pageTags = new String[5];

    /**
     * Set once anything of the project changed, so MainActivity gets 10001 with the project.
     */
    boolean changed = false;

    /**
     * Kept apart from the project because a reload from the database clears the project's own flag.
     */
    boolean thumbUpdateRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // When the activity is not being restored, the intent must carry the project, because
        // setTitle(p.getName()) below reads it unconditionally.
        p = getIntent().getParcelableExtra("atlas_project");

        if (savedInstanceState != null) {
            // The saved project holds the changes made before the recreation.
            Project saved = savedInstanceState.getParcelable("atlas_project");
            if (saved != null) {
                p = saved;
            }
            // This flag is restored before markChanged runs, so markChanged copies the saved
            // request back into p.requestThumbUpdate.
            thumbUpdateRequested = savedInstanceState.getBoolean("thumb_update_requested", false);
            // markChanged is used rather than only setting the flag, because the recreated
            // activity is a new instance and must set its result again.
            if (savedInstanceState.getBoolean("project_changed", false)) {
                markChanged();
            }

            // These fragments cannot restore their listeners, so they are closed instead.
            FragmentManager fm = getSupportFragmentManager();
            PreviewPlayFragment pp = (PreviewPlayFragment) fm.findFragmentByTag(PreviewPlayFragment.FRAGMENT_TAG);
            if (pp != null) {
                // The player is released before the fragment is removed, so its resources do not
                // outlive the fragment.
                pp.releasePP();
                fm.beginTransaction().remove(pp).commit();
            }
            dismissDialog(DialogImportCodes.FRAGMENT_TAG);
            dismissDialog("add_code_dialog");
            dismissDialog("color_picker_fragment");
        }

        setTitle(p.getName());

        pager = (ViewPager) findViewById(R.id.pager);
        // All five pages stay alive, so every refresh reaches every page.
        pager.setOffscreenPageLimit(4);
        // After a recreation, FragmentPagerAdapter reuses the fragments the manager restored
        // instead of calling getItem, and instantiateItem records their tags either way.
        pager.setAdapter(new ProjectPagerAdapter(getSupportFragmentManager()));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving p keeps the in-memory patches, such as a removed document, across a recreation,
        // without having to read the database again.
        outState.putParcelable("atlas_project", p);
        outState.putBoolean("project_changed", changed);
        outState.putBoolean("thumb_update_requested", thumbUpdateRequested);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is released only when the activity is really finishing. On a recreation it is
        // left alone here, and onCreate removes it afterwards.
        if (isFinishing()) {
            PreviewPlayFragment pp = getPreviewPlay();
            if (pp != null) {
                pp.releasePP();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_project_activity, menu);
        // Kept so later DBUtil calls can pass the refresh item.
        refreshView = menu.findItem(R.id.action_refresh);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the default case asks the superclass; every listed item counts as handled.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The preview is closed first, so it does not keep playing after the screen is
                // gone.
                closePreviewPlay();
                finish();
                break;
            case R.id.action_rename:
                // The dialog reports back through onTextUpdated with p as the object to change,
                // and TYPE_CHANGE_P_NAME routes it to DBUtil.renameProject.
                FragmentHelper.showEditText(this, getSupportFragmentManager(), null, this, p.getName(), DialogEditText.TYPE_CHANGE_P_NAME, p, false);
                break;
            case R.id.action_comment:
                FragmentHelper.showEditText(this, getSupportFragmentManager(), null, this, p.getComment(), DialogEditText.TYPE_CHANGE_COMMENT, p, false);
                break;
            case R.id.action_delete:
                // MainActivity asks for confirmation and deletes the project.
                finishWithProject(Util.RESULT_DELETE_PROJECT);
                break;
            case R.id.action_export:
                // Export, like delete, is left to MainActivity, which receives the code together
                // with the project.
                finishWithProject(Util.RESULT_EXPORT_PROJECT);
                break;
            case R.id.action_import_codes:
                // Without a list the dialog loads the projects itself and leaves this one out.
                DialogImportCodes.newInstance(this, null, p).show(getSupportFragmentManager(), DialogImportCodes.FRAGMENT_TAG);
                break;
            case R.id.action_help:
                FragmentHelper.showInfoDialog(this, getSupportFragmentManager(), DialogInfo.INFO_TYPE_HELP_PROJECT_ACTIVITY);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open inline edit on the info page.
        ProjectInfoDetailsFragment info = getInfoPage();
        // A page without a view cannot handle the key. notifyBackPressed returns true when it used
        // the press itself, and then nothing else happens.
        if (info != null && info.getView() != null && info.notifyBackPressed()) {
            return;
        }
        // The preview is stopped before the default back action may finish the activity.
        closePreviewPlay();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Util.REQUEST_CODE_EDIT_MEMO:
                // MemoViewerActivity only answers when the name or content changed.
                if (resultCode == Util.RESULT_UPDATE && data != null) {
                    Memo m = data.getParcelableExtra("atlas_memo");
                    if (m != null) {
                        // Any result arrives later in memoUpdated.
                        DBUtil.editMemo(m, p, this, this, refreshView);
                    }
                }
                break;
            case Util.REQUEST_CODE_SHOW_IMAGE:
            case Util.REQUEST_CODE_SHOW_VIDEO:
            case Util.REQUEST_CODE_SHOW_AUDIO:
            case Util.REQUEST_CODE_SHOW_TEXT:
                // A viewer that switched documents hands on only the first viewer's result, so the
                // project is reloaded after every return.
                final Doc next = (resultCode == Util.RESULT_OPEN_DOC && data != null) ? data.getParcelableExtra("atlas_open_doc") : null;
                if (next != null) {
                    // The listener form waits for the reload, then looks the document up in the
                    // fresh p, so the next viewer gets the current instance. If the document is
                    // not found (position -1), or the load fails, it opens the document the viewer
                    // returned.
                    DBUtil.loadProject(this, this, p.getName(), refreshView, new DBUtil.LoadProjectListener() {
                        @Override
                        public void onLoadProjectDone() {
                            int pos = Util.getDocPos(next, p);
                            openDoc(pos > -1 ? p.getPrimDocs().get(pos) : next, -1, -1, false, false);
                        }

                        @Override
                        public void onLoadProjectFailed() {
                            openDoc(next, -1, -1, false, false);
                        }
                    });
                } else {
                    // A plain reload, so changes made inside the viewer reach the pages.
                    DBUtil.loadProject(this, this, p.getName(), refreshView);
                }
                break;
        }
    }

    /*-------------------------
        Result and helpers
    -------------------------*/

    /**
     * Sets result 10001 with the current project, so the grid tile can be replaced.
     */
    private void markChanged() {
        // The thumbnail request is latched: once any instance of p asked for it, every later
        // instance gets it too. For example, documentDeleted sets p.requestThumbUpdate = true,
        // which turns this flag on; a later reload brings a p with false, and this line writes
        // true back into it.
        changed = true;
        if (p.requestThumbUpdate) {
            thumbUpdateRequested = true;
        }
        p.requestThumbUpdate = thumbUpdateRequested;
        // The result intent is rebuilt on each call, because p may be a new instance since the
        // last call.
        Intent data = new Intent();
        data.putExtra("atlas_project", p);
        setResult(Util.RESULT_UPDATE, data);
    }

    /**
     * This replaces any earlier RESULT_UPDATE result, yet still hands over the latest p.
     */
    private void finishWithProject(int resultCode) {
        closePreviewPlay();
        Intent data = new Intent();
        data.putExtra("atlas_project", p);
        setResult(resultCode, data);
        finish();
    }

    private void reloadProject() {
        // The project is loaded by p.getName(), so p must already carry the name that the database
        // uses.
        DBUtil.loadProject(this, this, p.getName(), refreshView);
    }

    /**
     * Pushes the current project into every page.
     */
    private void refreshPages() {
        // Each page getter returns null for a page the adapter has not instantiated yet, and that
        // page is skipped. Such a page gets p from getItem when it is created.
        ProjectInfoDetailsFragment info = getInfoPage();
        if (info != null) {
            info.updateInfo(p);
        }
        DocsListFragment docs = getDocsPage();
        if (docs != null) {
            docs.notifyChange(p);
        }
        QuotationsListFragment qs = getQuotationsPage();
        if (qs != null) {
            qs.notifyChange(p);
        }
        CodesListFragment cs = getCodesPage();
        if (cs != null) {
            cs.notifyDataChanged(p);
        }
        MemosListFragment ms = getMemosPage();
        if (ms != null) {
            ms.notifyDataChanged(p);
        }
    }

    private Fragment getPage(int pos) {
        // This returns null while no tag has been reported for that position, and also when the
        // manager no longer holds the fragment.
        return pageTags[pos] != null ? getSupportFragmentManager().findFragmentByTag(pageTags[pos]) : null;
    }

    private ProjectInfoDetailsFragment getInfoPage() {
        return (ProjectInfoDetailsFragment) getPage(PAGE_INFO);
    }

    private DocsListFragment getDocsPage() {
        return (DocsListFragment) getPage(PAGE_DOCS);
    }

    private QuotationsListFragment getQuotationsPage() {
        return (QuotationsListFragment) getPage(PAGE_QUOTATIONS);
    }

    private CodesListFragment getCodesPage() {
        return (CodesListFragment) getPage(PAGE_CODES);
    }

    private MemosListFragment getMemosPage() {
        return (MemosListFragment) getPage(PAGE_MEMOS);
    }

    private PreviewPlayFragment getPreviewPlay() {
        return (PreviewPlayFragment) getSupportFragmentManager().findFragmentByTag(PreviewPlayFragment.FRAGMENT_TAG);
    }

    private QuotationsDetailsFragment getQuotationDetails() {
        QuotationsDetailsFragment f = (QuotationsDetailsFragment) getSupportFragmentManager().findFragmentByTag(QuotationsDetailsFragment.FRAGMENT_TAG);
        // These detail getters return null unless the dialog is attached and has a view, so
        // callers can push updates without further lifecycle checks.
        return (f != null && f.isAdded() && f.getView() != null) ? f : null;
    }

    private CodeDetailsFragment getCodeDetails() {
        CodeDetailsFragment f = (CodeDetailsFragment) getSupportFragmentManager().findFragmentByTag(CodeDetailsFragment.FRAGMENT_TAG);
        return (f != null && f.isAdded() && f.getView() != null) ? f : null;
    }

    private DocDetailsFragment getDocDetails() {
        DocDetailsFragment f = (DocDetailsFragment) getSupportFragmentManager().findFragmentByTag(DocDetailsFragment.FRAGMENT_TAG);
        return (f != null && f.isAdded() && f.getView() != null) ? f : null;
    }

    private void dismissDialog(String tag) {
        Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
        // The instanceof test also covers a null lookup, so an absent tag is silently ignored.
        if (f instanceof DialogFragment && f.isAdded()) {
            ((DialogFragment) f).dismiss();
        }
    }

    /**
     * This closes any detail dialog that may be open before a viewer starts from the quotation
     * list.
     */
    private void dismissDetailsDialogs() {
        dismissDialog(QuotationsDetailsFragment.FRAGMENT_TAG);
        dismissDialog(CodeDetailsFragment.FRAGMENT_TAG);
        dismissDialog(DocDetailsFragment.FRAGMENT_TAG);
    }

    /**
     * Returns the instance of d kept in the project, matched by name, so memory updates reach it.
     */
    private Doc docInProject(Doc d) {
        int pos = Util.getDocPos(d, p);
        // If no document of that name is found (pos -1), the given instance is returned unchanged.
        return pos > -1 ? p.getPrimDocs().get(pos) : d;
    }

    /**
     * Opens the viewer that fits the document's MIME type (audio, video, image, text).
     */
    private void openDoc(Doc d, int quotationPos, int customStartTime, boolean openDetails, boolean playQuotation) {
        // Any preview is closed first, so it does not keep playing under the viewer.
        closePreviewPlay();
        String mime = d.getDataSource().getMime();
        Class<?> viewer;
        int requestCode;
        // The first matching substring wins, for example "video/mp4" opens VideoViewerActivity and
        // "image/png" opens ImageViewerActivity. A type matching none of the four, such as
        // "application/pdf", returns without opening anything.
        if (mime.contains("audio")) {
            viewer = AudioViewerActivity.class;
            requestCode = Util.REQUEST_CODE_SHOW_AUDIO;
        } else if (mime.contains("video")) {
            viewer = VideoViewerActivity.class;
            requestCode = Util.REQUEST_CODE_SHOW_VIDEO;
        } else if (mime.contains("image")) {
            viewer = ImageViewerActivity.class;
            requestCode = Util.REQUEST_CODE_SHOW_IMAGE;
        } else if (mime.contains("text")) {
            viewer = TextViewerActivity.class;
            requestCode = Util.REQUEST_CODE_SHOW_TEXT;
        } else {
            return;
        }
        Intent i = new Intent(this, viewer);
        i.putExtra("atlas_document", d);
        i.putExtra("atlas_project", p);
        // Callers pass -1 for the quotation position and the start time when they have none.
        i.putExtra("atlas_quotation_pos", quotationPos);
        i.putExtra("atlas_custom_starttime", customStartTime);
        i.putExtra("atlas_open_details", openDetails);
        i.putExtra("atlas_play_quotation", playQuotation);
        // Every request code used here leads to a project reload in onActivityResult when the
        // viewer returns.
        startActivityForResult(i, requestCode);
    }

    private void closePreviewPlay() {
        PreviewPlayFragment pp = getPreviewPlay();
        if (pp != null) {
            pp.stopPP();
            pp.releasePP();
            // The removal runs synchronously and is allowed after the state was saved, so the
            // player is gone before the list redraws and before a finish() that may follow. The
            // docs list then redraws its play markers.
            getSupportFragmentManager().beginTransaction().remove(pp).commitNowAllowingStateLoss();
            DocsListFragment docs = getDocsPage();
            if (docs != null) {
                docs.notifyChange();
            }
        }
    }

    private void showCodeDetails(Code c) {
        FragmentHelper.showCodeDetailsDialog(getSupportFragmentManager(), c, null, this);
    }

    private String getAuthor() {
        // The author comes from the default shared preferences; when none is set, the device name
        // is used.
        return PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_author), Util.getDeviceName());
    }

    /*-------------------------
        Confirmation dialogs
    -------------------------*/

    private void confirm(String title, String message, DialogInterface.OnClickListener onYes) {
        // Only the positive button runs onYes; the negative button just cancels the dialog.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.yes, onYes)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    private void confirmDeleteDoc(final Doc d) {
        confirm(getString(R.string.delete) + "'" + d.getName() + "'", getString(R.string.project_confirm_delete_doc), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The outcome arrives in documentDeleted, which removes the document from p in
                // memory.
                DBUtil.deleteDoc(ProjectActivity.this, d, p, ProjectActivity.this, refreshView);
                dialog.dismiss();
            }
        });
    }

    /**
     * d must be the document instance inside the project, because DBUtil removes q from it.
     */
    private void confirmDeleteQuotation(final Quotation q, final Doc d) {
        String qName = q.getName();
        String msg = getString(R.string.confirm_delete_quotation);
        // A quotation with no name gets the generic message. One named "Intro" gets the with-name
        // text followed by "Intro'?".
        if (qName != null && qName.length() > 0) {
            msg = getString(R.string.confirm_delete_quotation_with_name) + qName + "'?";
        }
        confirm(getString(R.string.confirm_delete_quotation_title), msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DBUtil.deleteQuotation(ProjectActivity.this, q, d, ProjectActivity.this, refreshView);
                dialog.dismiss();
            }
        });
    }

    private void confirmDeleteCode(final Code c) {
        confirm(getString(R.string.delete) + "'" + c.getName() + "'", getString(R.string.project_confirm_delete_code), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The code is deleted under the project's name rather than the project object, and
                // codeDeleted then reloads the whole project.
                DBUtil.deleteCode(ProjectActivity.this, c, p.getName(), ProjectActivity.this, refreshView);
                dialog.dismiss();
            }
        });
    }

    private void confirmDeleteMemo(final Memo m) {
        confirm(getString(R.string.project_delete_memo_title), getString(R.string.project_confirm_delete_memo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DBUtil.deleteMemo(ProjectActivity.this, m, p, ProjectActivity.this, refreshView);
                dialog.dismiss();
            }
        });
    }

    /*-------------------------
        Popup menus
    -------------------------*/

    private void showCodePopup(View v, final Code c, boolean fromLinkCodesDialog) {
        PopupMenu popup = new PopupMenu(this, v);
        // Inside the link-codes dialog the popup offers no details and no delete.
        popup.getMenuInflater().inflate(fromLinkCodesDialog ? R.menu.code_popup_in_coding_dialog : R.menu.menu_project_code_popup, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_show_details:
                        showCodeDetails(c);
                        break;
                    case R.id.action_comment:
                        FragmentHelper.showEditText(ProjectActivity.this, getSupportFragmentManager(), null, ProjectActivity.this, c.getComment(), DialogEditText.TYPE_CHANGE_COMMENT, c, false);
                        break;
                    case R.id.action_rename:
                        FragmentHelper.showEditText(ProjectActivity.this, getSupportFragmentManager(), null, ProjectActivity.this, c.getName(), DialogEditText.TYPE_CHANGE_C_NAME, c, false);
                        break;
                    case R.id.action_pick_color:
                        // The picker reports the code back as its own parameter c, which shadows
                        // the outer c, and that reported code is the one recolored.
                        FragmentHelper.showColorPickerDialog(ProjectActivity.this, getSupportFragmentManager(), c, new ColorPickerFragment.ColorPickerListener() {
                            @Override
                            public void onColorPicked(int color, Code c) {
                                DBUtil.changeCodeColor(ProjectActivity.this, ProjectActivity.this, c, color, refreshView);
                            }
                        });
                        break;
                    case R.id.action_delete:
                        confirmDeleteCode(c);
                        break;
                }
                // Returning true for every item, including unhandled ones, tells PopupMenu the
                // click was consumed.
                return true;
            }
        });
        popup.show();
    }

    /*-------------------------
        Pager
    -------------------------*/

    @Override
    public void setFragmentTagForPos(int pos, String tag) {
        // This is also called by the adapter's instantiateItem; pos must stay within 0 to 4 to fit
        // pageTags.
        pageTags[pos] = tag;
    }

    /**
     * Builds the five pages and reports the tag of each page, also of pages the fragment manager
     * restored after a recreation.
     */
    private class ProjectPagerAdapter extends FragmentPagerAdapter {

        /**
         * The length of this array sets getCount, so it must stay equal to the five slots of
         * pageTags.
         */
        int[] titles = new int[] {
                R.string.pager_title_info,
                R.string.project_tab_docs,
                R.string.pager_title_quotations,
                R.string.pager_title_codes,
                R.string.project_tab_memos
        };

        ProjectPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int pos) {
            // Each page gets the p current at the time it is created. Later changes reach it only
            // through refreshPages and the other update calls. The default branch builds
            // PAGE_MEMOS.
            switch (pos) {
                case PAGE_INFO:
                    return ProjectInfoDetailsFragment.newInstance(p, ProjectActivity.this);
                case PAGE_DOCS:
                    return DocsListFragment.newInstance(ProjectActivity.this, p);
                case PAGE_QUOTATIONS:
                    return QuotationsListFragment.newInstance(ProjectActivity.this, ProjectActivity.this, p);
                case PAGE_CODES:
                    return CodesListFragment.newInstance(ProjectActivity.this, ProjectActivity.this, p);
                default:
                    return MemosListFragment.newInstance(ProjectActivity.this, p);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int pos) {
            // The superclass returns the fragment the manager already holds for this position, or
            // a new one from getItem. Either way its tag is recorded, so lookups work after a
            // recreation too.
            Object o = super.instantiateItem(container, pos);
            setFragmentTagForPos(pos, ((Fragment) o).getTag());
            return o;
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            // Titles come from string resources in page order.
            return getString(titles[pos]);
        }
    }

    /*-------------------------
        Project info page
    -------------------------*/

    @Override
    public void onGoToDocs() {
        // The info page's shortcuts just switch the pager to the matching page.
        pager.setCurrentItem(PAGE_DOCS);
    }

    @Override
    public void onGoToQs() {
        pager.setCurrentItem(PAGE_QUOTATIONS);
    }

    @Override
    public void onGoToCs() {
        pager.setCurrentItem(PAGE_CODES);
    }

    @Override
    public void onGoToMemos() {
        pager.setCurrentItem(PAGE_MEMOS);
    }

    /**
     * Only the project has a map on this screen.
     */
    @Override
    public void onMapClicked(Locatable locatable) {
        // Any other Locatable passed in is ignored.
        if (locatable instanceof Project) {
            FragmentHelper.showMapDialog(this, getSupportFragmentManager(), p, null, this);
        }
    }

    @Override
    public void onOpenDocFromProjectMap(Doc d) {
        // The map dialog is closed first, and the document is mapped to the project's own instance
        // before the viewer opens.
        dismissDialog(ProjectMapFragment.FRAGMENT_TAG);
        openDoc(docInProject(d), -1, -1, false, false);
    }

    /*-------------------------
        Text edits
    -------------------------*/

    /**
     * Type codes as in DialogEditText: 1 comment, 2 quotation name, 3 project name, 4 document
     * name, 5 code name.
     */
    @Override
    public void onTextUpdated(int type, String newText, Commentable toChange) {
        // Only the comment case pops the "edit_txt_fragment" back stack entry here; the rename
        // cases leave the back stack as it is.
        switch (type) {
            case DialogEditText.TYPE_CHANGE_COMMENT:
                DBUtil.updateComment(this, toChange, this, newText, refreshView);
                getSupportFragmentManager().popBackStack("edit_txt_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            case DialogEditText.TYPE_CHANGE_Q_NAME:
                DBUtil.renameQuotation(this, this, (Quotation) toChange, newText, refreshView);
                break;
            case DialogEditText.TYPE_CHANGE_P_NAME:
                DBUtil.renameProject(this, this, (Project) toChange, newText, refreshView);
                break;
            case DialogEditText.TYPE_CHANGE_D_NAME:
                // An empty or null document name is rejected: a toast is shown and the dialog
                // reopens with the old name, so the user can try again. Code names follow the same
                // rule below.
                if (newText != null && newText.length() > 0) {
                    DBUtil.renameDoc(this, this, (Doc) toChange, newText, p.getProjectFolder(), refreshView);
                } else {
                    Toast.makeText(this, "Please enter a name", Toast.LENGTH_LONG).show();
                    FragmentHelper.showEditText(this, getSupportFragmentManager(), null, this, ((Doc) toChange).getName(), DialogEditText.TYPE_CHANGE_D_NAME, toChange, false);
                }
                break;
            case DialogEditText.TYPE_CHANGE_C_NAME:
                if (newText != null && newText.length() > 0) {
                    DBUtil.renameCode(this, this, (Code) toChange, newText, refreshView);
                } else {
                    Toast.makeText(this, "Please enter a name", Toast.LENGTH_LONG).show();
                    FragmentHelper.showEditText(this, getSupportFragmentManager(), null, this, ((Code) toChange).getName(), DialogEditText.TYPE_CHANGE_C_NAME, toChange, false);
                }
                break;
        }
    }

    @Override
    public void onCancelEditText() {
        getSupportFragmentManager().popBackStack("edit_txt_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /*-------------------------
        Documents page
    -------------------------*/

    @Override
    public void onOpenDocFromDocList(Doc d) {
        openDoc(d, -1, -1, false, false);
    }

    @Override
    public void onShowDocDetails(Doc d, int position) {
        // Shown under DocDetailsFragment.FRAGMENT_TAG, which is the tag that getDocDetails and
        // dismissDialog look up.
        DocDetailsFragment.newInstance(d, p, true, this, false, -1, false).show(getSupportFragmentManager(), DocDetailsFragment.FRAGMENT_TAG);
    }

    @Override
    public void onShowDocPopup(View v, final Doc d) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(R.menu.menu_project_doc_popup, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_open:
                        openDoc(d, -1, -1, false, false);
                        break;
                    case R.id.action_show_details:
                        // The position is looked up in p, and is -1 when the document is not in
                        // the project.
                        onShowDocDetails(d, Util.getDocPos(d, p));
                        break;
                    case R.id.action_rename:
                        // The rename result comes back through onTextUpdated, which rejects an
                        // empty name.
                        FragmentHelper.showEditText(ProjectActivity.this, getSupportFragmentManager(), null, ProjectActivity.this, d.getName(), DialogEditText.TYPE_CHANGE_D_NAME, d, false);
                        break;
                    case R.id.action_comment:
                        FragmentHelper.showEditText(ProjectActivity.this, getSupportFragmentManager(), null, ProjectActivity.this, d.getComment(), DialogEditText.TYPE_CHANGE_COMMENT, d, false);
                        break;
                    case R.id.action_delete:
                        confirmDeleteDoc(d);
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    @Override
    public boolean isPreviewPlaying(Doc d) {
        PreviewPlayFragment pp = getPreviewPlay();
        // A preview still being prepared counts as playing, because the list is redrawn before
        // the player is ready and nothing redraws it when playback starts.
        return pp != null && pp.isCurrentDoc(d) && (pp.isPlaying() || !pp.isPlayerPrepared);
    }

    /**
     * Starts the preview player for d, stops it when d is playing, or switches it to d.
     */
    @Override
    public void onTogglePreviewPlay(Doc d) {
        // There are three cases: with no player, one is created for d; with d already loaded, it
        // is closed if playing or restarted from 0 otherwise; with another document loaded, the
        // player switches to d.
        PreviewPlayFragment pp = getPreviewPlay();
        if (pp == null) {
            pp = new PreviewPlayFragment();
            // The listener and document are set before the fragment is added, so the fragment has
            // both when it attaches.
            pp.setListener(this);
            pp.setDoc(d);
            // Added at once, so the player exists before it starts.
            getSupportFragmentManager().beginTransaction().add(R.id.previewPlayContainer, pp, PreviewPlayFragment.FRAGMENT_TAG).commitNow();
            pp.startPP(0);
        } else if (pp.isCurrentDoc(d)) {
            if (isPreviewPlaying(d)) {
                closePreviewPlay();
            } else {
                pp.stopPP();
                pp.setDoc(d);
                pp.startPP(0);
            }
        } else {
            pp.switchDocs(d);
        }
        // The list redraws after every toggle, and asks isPreviewPlaying to decide each row's
        // state.
        DocsListFragment docs = getDocsPage();
        if (docs != null) {
            docs.notifyChange();
        }
    }

    /*-------------------------
        Preview player
    -------------------------*/

    @Override
    public void onClosePreviewPlay() {
        closePreviewPlay();
    }

    @Override
    public void onPreviewPlayerSeek(int loadPosition) {
        // The player seeks by itself; nothing to follow here.
    }

    @Override
    public void onPreviewPlayFinished() {
        // The list redraws so the finished document no longer shows as playing.
        DocsListFragment docs = getDocsPage();
        if (docs != null) {
            docs.notifyChange();
        }
    }

    @Override
    public void onPreviewPlayFailed(int what, int extra) {
        Toast.makeText(this, R.string.project_preview_play_failed, Toast.LENGTH_LONG).show();
        // The player reports completion right after the error, so it is closed afterwards.
        pager.post(new Runnable() {
            @Override
            public void run() {
                closePreviewPlay();
            }
        });
    }

    @Override
    public void openPreviewedDoc(Doc doc, int timePlayedSoFar) {
        // The time already played becomes the viewer's custom start time, so playback continues
        // where the preview stopped.
        openDoc(docInProject(doc), -1, timePlayedSoFar, false, false);
    }

    /*-------------------------
        Document details
    -------------------------*/

    @Override
    public void onDeleteDocFromDetails(Doc d) {
        // Deletion from the details dialog goes through the same confirmation; documentDeleted
        // then closes the dialog.
        confirmDeleteDoc(d);
    }

    @Override
    public void onOpenDocFromDocDetails(Doc d) {
        // The details dialog is closed before the viewer opens.
        dismissDialog(DocDetailsFragment.FRAGMENT_TAG);
        openDoc(d, -1, -1, false, false);
    }

    /*-------------------------
        Quotations
    -------------------------*/

    @Override
    public void onPlayQuotation(Quotation q) {
        // A quotation whose document is not found in p does nothing. Otherwise the viewer opens at
        // that quotation with playback requested.
        Doc d = Util.getDocOfQ(p, q);
        if (d != null) {
            openDoc(d, Util.getQuotationPos(q, d), -1, false, true);
        }
    }

    @Override
    public void onShowQuotationPopup(View v, final Quotation q, final Doc d) {
        // Without a document no popup is shown, because the menu depends on its MIME type.
        if (d == null) {
            return;
        }
        String mime = d.getDataSource().getMime();
        PopupMenu popup = new PopupMenu(this, v);
        // Audio and video quotations can also be played.
        popup.getMenuInflater().inflate(mime.contains("audio") || mime.contains("video") ? R.menu.audio_quotation_popup : R.menu.image_quotation_popup, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_show_details:
                        onShowQuotationDetails(q, false);
                        break;
                    case R.id.action_delete:
                        // The project's own document instance is needed here, as
                        // confirmDeleteQuotation requires.
                        confirmDeleteQuotation(q, docInProject(d));
                        break;
                    case R.id.action_comment:
                        onEditQuotationComment(q);
                        break;
                    case R.id.action_rename:
                        onEditQuotationName(q);
                        break;
                    case R.id.action_edit_in_doc:
                        onShowQInDocFromQList(q, d, false);
                        break;
                    case R.id.action_play_in_doc:
                        onPlayQuotation(q);
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    @Override
    public void onShowQuotationDetails(Quotation q, boolean isTouchEvent) {
        // The details dialog is shown only when the quotation's document is found in p.
        Doc d = Util.getDocOfQ(p, q);
        if (d != null) {
            FragmentHelper.showQuotationDetailsDialog(getSupportFragmentManager(), q, d, false, this);
        }
    }

    /**
     * Nothing is selected on this screen.
     */
    @Override
    public boolean isQSelected(Quotation q) {
        return false;
    }

    @Override
    public void onShowQInDocFromQList(Quotation q, Doc d, boolean comingFromSearch) {
        // The list may pass no document, so it is looked up from the quotation.
        if (d == null) {
            d = Util.getDocOfQ(p, q);
        }
        if (d != null) {
            // Detail dialogs are closed so none of them remains above the list when the user
            // returns from the viewer.
            dismissDetailsDialogs();
            openDoc(d, Util.getQuotationPos(q, d), -1, false, false);
        }
    }

    @Override
    public void onEditQuotationName(Quotation q) {
        FragmentHelper.showEditText(this, getSupportFragmentManager(), null, this, q.getName(), DialogEditText.TYPE_CHANGE_Q_NAME, q, false);
    }

    @Override
    public void onEditQuotationComment(Quotation q) {
        FragmentHelper.showEditText(this, getSupportFragmentManager(), null, this, q.getComment(), DialogEditText.TYPE_CHANGE_COMMENT, q, false);
    }

    @Override
    public void onDeleteQuotationFromDetails(Quotation q, Doc d) {
        // The document from the details dialog is mapped to the project's instance before
        // deletion.
        confirmDeleteQuotation(q, docInProject(d));
    }

    @Override
    public void onShowQInDocFromQDetails(Doc d, int qPos) {
        dismissDialog(QuotationsDetailsFragment.FRAGMENT_TAG);
        openDoc(d, qPos, -1, false, false);
    }

    @Override
    public void onPlayQ(Quotation q, Doc doc) {
        // The details dialog is closed before the viewer opens and plays the quotation.
        dismissDialog(QuotationsDetailsFragment.FRAGMENT_TAG);
        openDoc(doc, Util.getQuotationPos(q, doc), -1, false, true);
    }

    @Override
    public void onShowNextQ(Quotation current, Doc doc) {
        showQuotationBeside(current, doc, 1);
    }

    @Override
    public void onShowPrevQ(Quotation current, Doc doc) {
        showQuotationBeside(current, doc, -1);
    }

    /**
     * Shows the quotation step places from current in the open details, wrapping around the
     * document's quotations.
     */
    private void showQuotationBeside(Quotation current, Doc doc, int step) {
        // The step wraps around the list. With n = 5 quotations, i = 0 and step -1 gives (0 - 1 +
        // 5) % 5 = 4, the last one; i = 4 and step 1 gives 0. Adding n keeps the dividend
        // non-negative, since Java's % takes the sign of the dividend. If the quotation is not
        // found or no details dialog is open, nothing happens.
        int i = Util.getQuotationPos(current, doc);
        QuotationsDetailsFragment f = getQuotationDetails();
        if (i > -1 && f != null) {
            // n is at least 1 here, because i > -1 means current was found in this list.
            int n = doc.getQuotations().size();
            f.changeQ(doc.getQuotations().get((i + step + n) % n));
        }
    }

    /*-------------------------
        Codes
    -------------------------*/

    @Override
    public void onAddCodeClicked(Code c) {
        // The outcome arrives in codeAdded, which adds the code to p only if it is not already
        // there.
        DBUtil.addFreeCode(this, this, c, refreshView);
    }

    @Override
    public void onShowEditCodes(Quotation q) {
        // The dialog gets the project's own code list; this is why codeAdded checks for a code
        // that is already present.
        FragmentHelper.showAddCodeToQuotationDialog(this, getSupportFragmentManager(), q, p.getCodes(), new DialogEditCodes.EditCodesDialogListener() {
            @Override
            public void onSwapCodes(ArrayList<Code> codes, Quotation q) {
                DBUtil.swapCodesForQuotation(ProjectActivity.this, ProjectActivity.this, q, codes, refreshView);
            }

            @Override
            public void onShowLinkCodePopup(View v, Code c) {
                showCodePopup(v, c, true);
            }
        }, this);
    }

    @Override
    public void onCodeListElementClicked(Code c, boolean open) {
        // The open flag is ignored; a click always shows the details.
        showCodeDetails(c);
    }

    @Override
    public void onAboutCodeClicked(Code c) {
        showCodeDetails(c);
    }

    @Override
    public void onShowCodePopup(View v, Code c, boolean inQuotationDetails) {
        // The inQuotationDetails flag is ignored, so the full code menu is always offered here.
        showCodePopup(v, c, false);
    }

    @Override
    public void onDeleteCodeFromDetails(Code c) {
        confirmDeleteCode(c);
    }

    @Override
    public void onCodeColorChanged(int color, Code c) {
        DBUtil.changeCodeColor(this, this, c, color, refreshView);
    }

    @Override
    public void importCodes(ArrayList<Code> cs, DialogImportCodes dialog) {
        // The dialog is dismissed as soon as the import starts, not after it finishes; the outcome
        // arrives in codesImported.
        DBUtil.addFreeCodes(this, this, cs, p, refreshView);
        dialog.dismiss();
    }

    @Override
    public void importCanceled(DialogImportCodes dialog) {
        dialog.dismiss();
    }

    /*-------------------------
        Memos
    -------------------------*/

    @Override
    public void onAddMemo(String newMemoContent) {
        // A new memo gets its content and the configured author before DBUtil stores it in p's
        // project.
        Memo m = new Memo();
        m.setContent(newMemoContent);
        m.setAuthor(getAuthor());
        DBUtil.addMemoToProject(m, p, this, this, refreshView);
    }

    @Override
    public void onOpenMemoFromMemoList(Memo memo) {
        Intent i = new Intent(this, MemoViewerActivity.class);
        i.putExtra("atlas_memo", memo);
        i.putExtra("atlas_project", p);
        // Uses the request code that onActivityResult checks for a memo update.
        startActivityForResult(i, Util.REQUEST_CODE_EDIT_MEMO);
    }

    @Override
    public void onShowMemoPopup(View anchor, final Memo memo) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenuInflater().inflate(R.menu.menu_project_memo_popup, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_open:
                        // Opening from the popup goes the same way as a tap in the memo list.
                        onOpenMemoFromMemoList(memo);
                        break;
                    case R.id.action_delete:
                        confirmDeleteMemo(memo);
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    /*-------------------------
        DB callback
    -------------------------*/

    /**
     * A fresh project from the database replaces the one in memory and is pushed into all pages.
     */
    @Override
    public void projectUpdated(Project p) {
        // The parameter p shadows the field. The field is assigned first, because refreshPages and
        // markChanged read the field.
        this.p = p;
        refreshPages();
        // An open quotation details dialog also gets the new instance, so it no longer shows the
        // old objects.
        QuotationsDetailsFragment qdf = getQuotationDetails();
        if (qdf != null) {
            qdf.notifyUpdate(p);
        }
        markChanged();
    }

    /**
     * DBHelper already renamed the project in memory; the reload brings the new name to its parts.
     */
    @Override
    public void projectRenamed(Project p) {
        // The title and the info page show the new name at once, before the reload finishes.
        setTitle(p.getName());
        ProjectInfoDetailsFragment info = getInfoPage();
        if (info != null && info.getView() != null) {
            info.updateName(p.getName());
        }
        markChanged();
        reloadProject();
    }

    @Override
    public void commentEdited(Commentable c) {
        // Only the open view that matches the changed object's type gets the new comment;
        // refreshPages then updates the lists.
        if (c instanceof Project) {
            ProjectInfoDetailsFragment f = getInfoPage();
            if (f != null && f.getView() != null) {
                f.updateComment(c.getComment());
            }
        } else if (c instanceof Doc) {
            DocDetailsFragment f = getDocDetails();
            if (f != null) {
                f.updateComment(c.getComment());
            }
        } else if (c instanceof Quotation) {
            QuotationsDetailsFragment f = getQuotationDetails();
            if (f != null) {
                f.updateComment(c.getComment());
            }
        } else if (c instanceof Code) {
            CodeDetailsFragment f = getCodeDetails();
            if (f != null) {
                f.updateComment(c.getComment());
            }
        }
        refreshPages();
        markChanged();
    }

    @Override
    public void docAddedtoProject(Doc d, Project p, boolean justUpdate) {
        // The project passed in replaces the field, as in projectUpdated.
        this.p = p;
        refreshPages();
        markChanged();
    }

    /**
     * Nothing on this screen adds documents; a failure is still reported.
     */
    @Override
    public void addDocFailed(int nameCheck, Doc d, Project p) {
        // A nameCheck of -3 selects the "file already exists" message; any other value selects the
        // generic error.
        Toast.makeText(this, nameCheck == -3 ? R.string.file_already_exists : R.string.msg_unknown_error_adding_doc, Toast.LENGTH_LONG).show();
    }

    /**
     * DBHelper does not touch memory, so the document is removed from the project here.
     */
    @Override
    public void documentDeleted(Doc d) {
        // The document is matched by UUID and only the first match is removed. The thumbnail
        // request is then set so markChanged latches it.
        ArrayList<Doc> docs = p.getPrimDocs();
        for (int i = 0; i < docs.size(); i++) {
            if (docs.get(i).getUUID().equals(d.getUUID())) {
                docs.remove(i);
                break;
            }
        }
        Doc.removeFromCache(d);
        p.requestThumbUpdate = true;
        // The details dialog is closed, as it shows the deleted document.
        dismissDialog(DocDetailsFragment.FRAGMENT_TAG);
        refreshPages();
        markChanged();
    }

    @Override
    public void documentRenamed(Doc d, String newDocPath) {
        // An open details dialog shows the renamed document right away, before the reload.
        DocDetailsFragment f = getDocDetails();
        if (f != null) {
            f.updateInfo(d);
        }
        markChanged();
        // The quotations refer to their document by name, so the project is read again.
        reloadProject();
    }

    @Override
    public void quotationRenamed(Quotation q) {
        // The open quotation dialog gets the new name, and the document details redraw their
        // quotation list.
        QuotationsDetailsFragment f = getQuotationDetails();
        if (f != null) {
            f.updateName(q.getName());
        }
        DocDetailsFragment ddf = getDocDetails();
        if (ddf != null) {
            ddf.notifyQuotationChanged();
        }
        refreshPages();
        markChanged();
    }

    @Override
    public void quotationDeleted(Quotation q, Doc d) {
        // The quotation details are closed, as they show the deleted quotation.
        dismissDialog(QuotationsDetailsFragment.FRAGMENT_TAG);
        DocDetailsFragment ddf = getDocDetails();
        if (ddf != null) {
            ddf.notifyQuotationChanged();
        }
        refreshPages();
        markChanged();
    }

    @Override
    public void codesSwapped(Quotation q, boolean dontScroll) {
        // An open quotation dialog redraws its codes before the reload brings the new links to the
        // pages.
        QuotationsDetailsFragment f = getQuotationDetails();
        if (f != null) {
            f.notifyUpdate();
        }
        markChanged();
        reloadProject();
    }

    /**
     * The link-codes dialog may already have put the new code into the project's list.
     */
    @Override
    public void codeAdded(Code c, Quotation q, boolean justUpdate) {
        boolean known = false;
        for (Code code : p.getCodes()) {
            // Codes are matched by identity, or by UUID when the listed code has one. A listed
            // code without a UUID matches only by identity.
            if (code == c || (code.getUuid() != null && code.getUuid().equals(c.getUuid()))) {
                known = true;
                break;
            }
        }
        if (!known) {
            p.getCodes().add(c);
        }
        CodesListFragment cs = getCodesPage();
        if (cs != null) {
            cs.notifyDataChanged(p);
        }
        ProjectInfoDetailsFragment info = getInfoPage();
        if (info != null) {
            info.updateInfo(p);
        }
        // An open link-codes dialog is told to redraw, so it shows the added code.
        DialogEditCodes ecd = (DialogEditCodes) getSupportFragmentManager().findFragmentByTag("add_code_dialog");
        if (ecd != null && ecd.isAdded() && ecd.getView() != null) {
            ecd.notifyChange();
        }
        markChanged();
    }

    /**
     * DBUtil already added the imported codes to the project.
     */
    @Override
    public void codesImported(Project p, ArrayList<Code> newCodes) {
        CodesListFragment cs = getCodesPage();
        if (cs != null) {
            // The field this.p is passed, not the parameter p, because the imported codes are
            // already in the field's list.
            cs.notifyDataChanged(this.p);
        }
        ProjectInfoDetailsFragment info = getInfoPage();
        if (info != null) {
            info.updateInfo(this.p);
        }
        markChanged();
    }

    @Override
    public void codeRenamed(Code c) {
        // The open code details and the link-codes dialog show the new name before the reload
        // updates the lists.
        CodeDetailsFragment f = getCodeDetails();
        if (f != null) {
            f.updateName(c.getName());
        }
        DialogEditCodes ecd = (DialogEditCodes) getSupportFragmentManager().findFragmentByTag("add_code_dialog");
        if (ecd != null && ecd.isAdded() && ecd.getView() != null) {
            ecd.notifyChange();
        }
        markChanged();
        reloadProject();
    }

    @Override
    public void codeColorUpdated(Code c) {
        // The open code details redraw their quotations, so the new color shows right away.
        CodeDetailsFragment f = getCodeDetails();
        if (f != null) {
            f.notifyQuotationChanged();
        }
        DialogEditCodes ecd = (DialogEditCodes) getSupportFragmentManager().findFragmentByTag("add_code_dialog");
        if (ecd != null && ecd.isAdded() && ecd.getView() != null) {
            ecd.notifyChange();
        }
        markChanged();
        reloadProject();
    }

    /**
     * DBHelper does not touch memory, so the project is read again.
     */
    @Override
    public void codeDeleted(Code c) {
        // The details dialog is closed, as it shows the deleted code.
        dismissDialog(CodeDetailsFragment.FRAGMENT_TAG);
        markChanged();
        reloadProject();
    }

    @Override
    public void memoAddedtoProject(Memo m, Project p) {
        // The memo changes do not reload the project; they only push p to the pages again and
        // update the result.
        refreshPages();
        markChanged();
    }

    @Override
    public void memoUpdated(Memo m) {
        refreshPages();
        markChanged();
    }

    @Override
    public void memoDeleted(Project p) {
        refreshPages();
        markChanged();
    }

    // Nothing on this screen starts the following database calls.

    @Override
    public void projectAdded(Project p) {
    }

    @Override
    public void allProjectsLoaded(ArrayList<Project> projects) {
    }

    @Override
    public void projectDeleted(Project p) {
    }

    @Override
    public void allCodesLoaded(ArrayList<Code> allCodesForProject) {
    }

    @Override
    public void quotationAdded(Doc d, Quotation q) {
    }

    @Override
    public void quotationPosEdited(Quotation q) {
    }

    @Override
    public void docLocationEdited(Doc d) {
    }
}
