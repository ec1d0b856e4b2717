/*
 * Shows one text document of a project in a live text fragment beside a document info panel, and
 * sends every edit made there (new quotations, renames, comments, code colours, code links,
 * location) to DBUtil. DBUtil then reports back through the DBCallback methods at the end, which
 * refresh whichever fragments are attached. Fragments are found again by their tags
 * ("txt_live_view_tag", "doc_info_main", "quotation_details_fragment", "code_details_fragment",
 * "add_code_dialog"), so those tags are shared state between this activity and FragmentHelper. Two
 * action-mode callbacks take turns: customTxtActionModeCallback offers "Q+" for a plain text
 * selection, and the activity itself handles the bar for selected quotations, with
 * isQSelectionMode deciding which one builds a menu. The fields selectedQuotationPos and
 * lastSelectedTab carry the chosen quotation and info tab from the intent or saved state into
 * initViews and showInfoView.
 */
package com.seldavik.atlastimobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.seldavik.atlastimobile.db.DBCallback;
import com.seldavik.atlastimobile.db.DBUtil;
import com.seldavik.atlastimobile.fragments.CodeDetailsFragment;
import com.seldavik.atlastimobile.fragments.DocInfoMainFragment;
import com.seldavik.atlastimobile.fragments.DocMapFragment;
import com.seldavik.atlastimobile.fragments.QuotationsDetailsFragment;
import com.seldavik.atlastimobile.fragments.TxtLiveFragment;
import com.seldavik.atlastimobile.fragments.dialogs.ColorPickerFragment;
import com.seldavik.atlastimobile.fragments.dialogs.DialogEditCodes;
import com.seldavik.atlastimobile.fragments.dialogs.DialogEditText;
import com.seldavik.atlastimobile.fragments.dialogs.DialogInfo;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Commentable;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Locatable;
import com.seldavik.atlastimobile.model.Memo;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.util.FragmentHelper;
import com.seldavik.atlastimobile.util.Util;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Viewer for a text document: a live text fragment plus a side info panel, with quotation
 * selection driven through a contextual action mode. Every successful data change calls
 * setResult(Util.RESULT_UPDATE) so the caller knows to reload.
 */
public class TextViewerActivity extends DocViewer implements DBCallback,
		TxtLiveFragment.TxtViewerListener, DialogEditText.ChangeTextListener,
		ActionMode.Callback, ColorPickerFragment.ColorPickerListener,
		DocMapFragment.DocLocationListener {
	/**
	 * Quotations currently selected in the live view, as last reported by
	 * onQuotationSelectionChanged; the contextual-bar handlers treat element 0 as the quotation to
	 * act on.
	 */
	private ArrayList<Quotation> selectedQs;
	/**
	 * Non-null only while the quotation contextual bar is open; onQuotationSelectionChanged uses
	 * null to decide between starting a new mode and updating the running one.
	 */
	ActionMode mActionMode;
	/**
	 * UUID of the first selected quotation, compared in isQSelected so list rows can mark it;
	 * cleared when the contextual bar is destroyed.
	 */
	String selectedQUuid;
	LinearLayout infoFragmentContainer;
	/**
	 * True while the info container is hidden and the text view fills the screen; toggleFullscreen
	 * and showInfoView keep it in step with the container's visibility.
	 */
	boolean isFullscreen = false;
	/**
	 * Index into d.getQuotations() of the quotation marked as selected, or -1 for none; it starts
	 * from the "atlas_quotation_pos" extra.
	 */
	int selectedQuotationPos = -1;
	/**
	 * Holds the requested quotation position only long enough to choose the quotations tab on
	 * first load, then goes back to -1.
	 */
	int selectedQFromList = -1;
	int docPosition = -1;
	String projectFolder = null;
	boolean showQDetails = false;
	DocInfoMainFragment docInfoFragment = null;
	TxtLiveFragment txtLiveFragment = null;
	MenuItem refreshView = null;
	/**
	 * Path of the text file from Util.getDocPath; stays null if that lookup throws, and is passed
	 * on to the live fragment as it is.
	 */
	String txtPath = null;
	/**
	 * Info-panel tab to open, or -1 for no preference; it is reset to -1 as soon as it has been
	 * handed to DocInfoMainFragment.
	 */
	int lastSelectedTab = -1;
	/**
	 * Fullscreen state saved before a recreation; initViews reapplies it once and then clears it.
	 */
	boolean wasFullScreen = false;
	/**
	 * Set just before this activity starts its own contextual mode so that both action-mode
	 * callbacks know which menu to build; cleared when that mode is destroyed.
	 */
	boolean isQSelectionMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_viewer);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// get intent extras
		p = getIntent().getParcelableExtra("atlas_project");
		d = getIntent().getParcelableExtra("atlas_document");
		selectedQuotationPos = getIntent().getIntExtra(
				"atlas_quotation_pos", -1);
		showQDetails = getIntent().getBooleanExtra(
				"atlas_open_details", false);
		if (savedInstanceState != null) {
			// Bundle.getInt returns 0 when the key is absent, so any recreation leaves
			// lastSelectedTab at 0 or more and skips the preselection below.
			lastSelectedTab = savedInstanceState
					.getInt("atlas_extra_tab_pos");
			wasFullScreen = savedInstanceState
					.getBoolean("isFullscreen");
		}
		// a quotation preselected from the list only applies the first time the view is loaded
		if (lastSelectedTab < 0) {
			selectedQFromList = selectedQuotationPos;
		}
		// A quotation named by the intent opens the info panel on tab 1; for example position 3
		// with no saved state copies 3 here, then sets lastSelectedTab to 1 and selectedQFromList
		// back to -1.
		if (selectedQFromList > -1) {
			selectedQFromList = -1;
			lastSelectedTab = 1;
		}
		// The tab is passed to newInstance and then cleared, so showInfoView does not apply the
		// same tab a second time through gotoTab.
		docInfoFragment = DocInfoMainFragment.newInstance(d, lastSelectedTab,
				this);
		lastSelectedTab = -1;
		if (p != null) {
			projectFolder = p.getProjectFolder();
		}
		setTitle(d.getName());
		ActionBar bar = getSupportActionBar();
		String subtitle = "in " + p.getName();
		bar.setSubtitle(subtitle);
		// If the path lookup throws, the stack trace is printed and the view is still built, with
		// txtPath left null.
		try {
			txtPath = Util.getDocPath(this, d);
		} catch (IOException e) {
			e.printStackTrace();
		}
		initViews();
		// The counter in the private "atlas_shared_prefs" file is set to 1 the first time this
		// runs, so the initial document help dialog is shown only while the stored value is below
		// 1; commit() writes it synchronously before the dialog appears.
		SharedPreferences sp = getSharedPreferences("atlas_shared_prefs",
				MODE_PRIVATE);
		int docsOpenedCount = sp.getInt("atlas_docs_opened", 0);
		if (docsOpenedCount < 1) {
			sp.edit().putInt("atlas_docs_opened", 1).commit();
			FragmentHelper.showInfoDialog(this, getSupportFragmentManager(), DialogInfo.INFO_TYPE_INITIAL_DOC);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void initViews() {
		super.initViews();

		infoFragmentContainer = (LinearLayout) findViewById(R.id.imageViewerMainFragmentContainer);
		// After a configuration change the fragment manager has already restored the live fragment
		// under its tag, so a new one is created and added only when the lookup finds none, which
		// keeps the restored view state.
		txtLiveFragment = (TxtLiveFragment) getSupportFragmentManager()
				.findFragmentByTag("txt_live_view_tag");
		if (txtLiveFragment == null) {
			txtLiveFragment = TxtLiveFragment.newInstance(d,
					selectedQuotationPos, this, txtPath,
					customTxtActionModeCallback, p);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.imageViewerLiveFragmentContainer,
							txtLiveFragment, "txt_live_view_tag").commit();
		}
		// Only layouts that contain the info container get the side panel; both branches below
		// call showInfoView.
		if (infoFragmentContainer != null) {
			if (selectedQFromList > -1) {
				selectedQFromList = -1;
				lastSelectedTab = 1;
			}
			if (selectedQuotationPos >= 0) {
				showInfoView();
			} else {
				showInfoView();
			}
		}
		// Reapplies fullscreen after a recreation; the isFullscreen test keeps the toggle from
		// switching it back off when it is already on.
		if (wasFullScreen && !isFullscreen) {
			toggleFullscreen();
			wasFullScreen = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.text_viewer_menu, menu);
		refreshView = menu.findItem(R.id.action_refresh);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Titles and icons are recomputed from the fragments every time the menu is prepared,
		// which is why each toggle in onOptionsItemSelected calls supportInvalidateOptionsMenu.
		MenuItem toggleShowQuotationsItem = menu
				.findItem(R.id.action_show_hide_quotation);
		if (txtLiveFragment.isShowQuotations()) {
			toggleShowQuotationsItem.setTitle(R.string.hide_quotations);
		} else {
			toggleShowQuotationsItem.setTitle(R.string.show_quotations);
		}

		MenuItem toggleDynamicQList = menu
				.findItem(R.id.action_toggle_dynamic_qlist);
		DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		// The dynamic-list title is only adjusted while the info fragment exists; otherwise it
		// keeps the title from the menu resource.
		if (f != null) {
			if (f.isDynamicQList) {
				toggleDynamicQList
						.setTitle(R.string.turn_off_dynamic_quotations_list);
			} else {
				toggleDynamicQList
						.setTitle(R.string.turn_on_dynamic_quotations_list);
			}

		}

		MenuItem toggleEditMode = menu
				.findItem(R.id.action_toggle_edit);
		if (txtLiveFragment.isInEditMode()) {
			toggleEditMode
					.setIcon(
							R.drawable.navigation_accept);
		} else {
			toggleEditMode
					.setIcon(R.drawable.content_edit);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {

		case android.R.id.home:
			// This is called when the Home (Up) button is pressed
			// in the Action Bar.
			finish();
			break;
		case R.id.action_toggle_dynamic_qlist:
			// After the info list changes mode, the live fragment is asked to update its quotation
			// list so both panels follow the new mode.
			DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager()
					.findFragmentByTag("doc_info_main");
			if (f != null) {
				f.toggleDynamicQList();
				if (txtLiveFragment != null) {
					txtLiveFragment.updateQList();
				}
			}
			supportInvalidateOptionsMenu();
			break;

		case R.id.action_help:
			FragmentHelper.showInfoDialog(this, getSupportFragmentManager(), DialogInfo.INFO_TYPE_HELP_DOC_TXT);
			break;
		case R.id.action_show_hide_quotation:
			txtLiveFragment.toggleShowQuotations();
			supportInvalidateOptionsMenu();
			break;
		case R.id.action_toggle_edit:
			txtLiveFragment.toggleEditMode();
			supportInvalidateOptionsMenu();
			break;
		// Ids not handled here are passed to DocViewer, and its answer is returned.
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onBackPressed() {

		// Back unwinds one layer at a time: first fullscreen, then edit mode, then the info
		// panel's own navigation; the activity finishes only when the info fragment reports that
		// it did not consume the press.
		if (isFullscreen) {
			toggleFullscreen();
		} else if (txtLiveFragment.isInEditMode()) {
			txtLiveFragment.toggleEditMode();
			supportInvalidateOptionsMenu();
		} else if (docInfoFragment != null && docInfoFragment.isAdded()) {
			if (!docInfoFragment.backPressed()) {
				finish();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("atlas_project", p);
		outState.putParcelable("atlas_document", d);
		outState.putInt("atlas_quotation_pos", -1);
		outState.putBoolean("isFullscreen", isFullscreen);
		DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		// The tab is saved only while the info fragment is attached; without it, onCreate reads
		// the default 0 from the bundle.
		if (f != null && f.isAdded()) {
			outState.putInt("atlas_extra_tab_pos",
					f.getCurrentSelectedTabPos());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}

	/**
	 * Marks quotation pos as selected in the live view, and with showDetails shows its details: an
	 * attached details fragment is simply switched to it; otherwise landscape screens whose info
	 * container is wider than 300 dp replace the side panel with a details fragment on the back
	 * stack, and other layouts get a dialog. Without showDetails, an attached details fragment is
	 * still switched, else the info panel is shown. pos must be a valid index into
	 * d.getQuotations(), because the list lookup comes first.
	 */
	void showQuotation(int pos, boolean addToBackStack, boolean showDetails,
			boolean selectionMode) {
		Quotation q = d.getQuotations().get(pos);

		selectedQuotationPos = pos;
		txtLiveFragment.setSelectedQuotation(selectedQuotationPos, true);
		if (showDetails) {
			QuotationsDetailsFragment f = (QuotationsDetailsFragment) getSupportFragmentManager()
					.findFragmentByTag("quotation_details_fragment");
			if (f != null && f.isAdded()) {
				f.changeQ(q);
			} else {
				// The width is converted to dp so the threshold does not depend on screen density;
				// a container of exactly 300 dp still gets the dialog, because the test is
				// strictly greater than 300.
				float infoFragmentWidth = Util.convertPixelsToDp(
						infoFragmentContainer.getWidth(), this);
				// landscape with enough room: show details in the side container
				if (Util.getOrientation(this) == Configuration.ORIENTATION_LANDSCAPE
						&& infoFragmentWidth > 300) {
					f = QuotationsDetailsFragment.newInstance(q, d, this);
					FragmentTransaction ft = getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.imageViewerMainFragmentContainer, f,
									"quotation_details_fragment")
							.addToBackStack(null);
					ft.commit();
				} else {
					FragmentHelper.showQuotationDetailsDialog(
							getSupportFragmentManager(), q, d, addToBackStack,
							this);
				}
			}
			showQDetails = false;
		} else {
			QuotationsDetailsFragment f = (QuotationsDetailsFragment) getSupportFragmentManager()
					.findFragmentByTag("quotation_details_fragment");
			if (f != null && f.isAdded()) {
				f.changeQ(q);
			} else if (infoFragmentContainer != null) {
				showInfoView();
			}
		}
	}

	/**
	 * Attaches the info fragment to the side container when it is not already added, creating it
	 * first when it is null. A fresh instance receives lastSelectedTab through newInstance, while
	 * an existing one is moved to that tab with gotoTab after the commit. It always ends by making
	 * the container visible and clearing isFullscreen, so every call returns to the split view.
	 */
	void showInfoView() {
		if (docInfoFragment == null || !docInfoFragment.isAdded()) {
			boolean tabSelected = false;
			if (docInfoFragment == null) {
				tabSelected = true;
				docInfoFragment = DocInfoMainFragment.newInstance(d,
						lastSelectedTab, this);
				lastSelectedTab = -1;
			}
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.imageViewerMainFragmentContainer,
							docInfoFragment, "doc_info_main");
			ft.commit();
			// tabSelected is true only when the tab was already given to newInstance, so the same
			// tab is never applied twice.
			if (!tabSelected && lastSelectedTab > -1) {
				docInfoFragment.gotoTab(lastSelectedTab);
				lastSelectedTab = -1;
			}
		}
		supportInvalidateOptionsMenu();
		infoFragmentContainer.setVisibility(View.VISIBLE);
		isFullscreen = false;
	}

	/**
	 * Flips between hiding and showing the info container, and keeps the live fragment's
	 * fullscreen button in step only while that fragment is attached.
	 */
	void toggleFullscreen() {
		if (isFullscreen) {
			infoFragmentContainer.setVisibility(View.VISIBLE);
			isFullscreen = false;
		} else {
			infoFragmentContainer.setVisibility(View.GONE);
			isFullscreen = true;
		}
		if (txtLiveFragment != null && txtLiveFragment.isAdded()) {
			txtLiveFragment.setFullScreenButtonState(isFullscreen);
		}
	}

	private void showCodeDetails(Code c) {
		FragmentHelper.showCodeDetailsDialog(getSupportFragmentManager(), c, d,
				this);
	}

	/**
	 * Closes the quotation and code detail fragments only when they are showing as dialogs;
	 * getDialog() is null when the same fragment class is embedded in the side container, so an
	 * embedded details panel stays in place.
	 */
	private void dismissAllDialogs() {
		QuotationsDetailsFragment f = (QuotationsDetailsFragment) getSupportFragmentManager()
				.findFragmentByTag("quotation_details_fragment");
		if (f != null && f.isAdded() && f.getDialog() != null) {
			f.dismiss();
		}

		CodeDetailsFragment fc = (CodeDetailsFragment) getSupportFragmentManager()
				.findFragmentByTag("code_details_fragment");
		if (fc != null && fc.isAdded() && fc.getDialog() != null) {
			fc.dismiss();
		}
	}

	/**
	 * Asks before deleting; the removal itself runs in DBUtil.deleteQuotation, and its outcome
	 * reaches the views later through quotationDeleted.
	 */
	private void confirmDeleteQuotation(final Quotation q) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					DBUtil.deleteQuotation(TextViewerActivity.this, q,
							d, TextViewerActivity.this,
							refreshView);
					dialog.dismiss();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					dialog.cancel();
					break;
				}
			}
		};
		String qName = q.getName();
		String msg = getString(R.string.confirm_delete_quotation);
		// A named quotation gets a message ending with its name, e.g. a quotation named "Intro"
		// appends "Intro'?" to the resource text; a null or empty name uses the generic message.
		if (qName != null && qName.length() > 0) {
			msg = getString(R.string.confirm_delete_quotation_with_name)
					+ qName + "'?";
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.confirm_delete_quotation_title)
				.setMessage(msg)

				.setPositiveButton(R.string.yes, dialogClickListener)
				.setNegativeButton(R.string.cancel, dialogClickListener).show();
	}

	/**
	 * The parameter d shadows the field: this.d is the open document and d is the target named in
	 * the message.
	 */
	private void confirmSwitchDocument(final Doc d, final int pos) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					switchToDocument(d, pos);
					dialog.dismiss();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					dialog.cancel();
					break;
				}
			}
		};
		new AlertDialog.Builder(this)
				.setTitle("Leave document")
				.setMessage(
						"Do you want to leave the current document '"
								+ this.d.getName() + "' and open '"
								+ d.getName() + "'")
				.setPositiveButton(R.string.yes, dialogClickListener)
				.setNegativeButton(R.string.cancel, dialogClickListener).show();
	}

	/**
	 * Picks the viewer by a substring match on the MIME type, tested in the order audio, video,
	 * image, text; e.g. "text/plain" opens a new TextViewerActivity at pos.
	 * FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target to the new viewer before
	 * finish() closes this one, so the caller gets the new viewer's result. A type that matches
	 * none of the four leaves this viewer open. Only the video branch closes detail dialogs first.
	 */
	private void switchToDocument(final Doc d, final int pos) {
		if (d.getDataSource().getMime().contains("audio")) {
			Intent i = new Intent(this, AudioViewerActivity.class);
			i.putExtra("atlas_document", d);
			i.putExtra("atlas_project", p);
			i.putExtra("atlas_quotation_pos", pos);
			startActivity(i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
			finish();
		} else if (d.getDataSource().getMime().contains("video")) {
			Intent i = new Intent(this, VideoViewerActivity.class);
			i.putExtra("atlas_quotation_pos", pos);
			i.putExtra("atlas_document", d);
			i.putExtra("atlas_project", p);
			dismissAllDialogs();
			startActivity(i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
			finish();
		} else if (d.getDataSource().getMime().contains("image")) {
			Intent i = new Intent(this, ImageViewerActivity.class);
			i.putExtra("atlas_document", d);
			i.putExtra("atlas_project", p);
			i.putExtra("atlas_quotation_pos", pos);
			startActivity(i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
			finish();
		} else if (d.getDataSource().getMime().contains("text")) {
			Intent i = new Intent(this, TextViewerActivity.class);
			i.putExtra("atlas_quotation_pos", pos);
			i.putExtra("atlas_document", d);
			i.putExtra("atlas_project", p);
			startActivity(i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
			finish();
		}
	}

	/**
	 * The activity is the callback for the quotation-selection bar, which gets its menu only when
	 * onQuotationSelectionChanged has set isQSelectionMode; returning true lets the mode start
	 * either way.
	 */
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// called when action mode is first created
		if (isQSelectionMode) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.txt_live_view_context_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// called each time action mode is shown
		// return false since nothing changed
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// contextual menu item has been clicked
		boolean handled = false;
		switch (item.getItemId()) {
		// Showing details and deleting both act only on the first selected quotation.
		case R.id.action_show_details:
			if (selectedQs != null && selectedQs.size() > 0) {
				showQuotation(Util.getQuotationPos(selectedQs.get(0), d), true,
						true, true);
			}
			handled = true;
			break;
		case R.id.action_delete:
			confirmDeleteQuotation(selectedQs.get(0));
			// The bar is closed at once; the confirmation dialog stays up on its own and deletes
			// only on the positive button.
			mode.finish();
			handled = true;
			break;
		default:
			// don't consume event
			break;
		}
		return handled;
	}

	/**
	 * Clears the selection state, lets the info list redraw without the mark, and deselects in the
	 * live view unless isResizing() reports true, then goes back to the split view unless
	 * fullscreen is on.
	 */
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// contextual mode destroyed
		mActionMode = null;
		isQSelectionMode = false;
		selectedQUuid = null;
		DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		if (f != null) {
			f.notifyQuotationDataSetChanged();
		}
		// unselect the old selection in view
		if (txtLiveFragment != null && !txtLiveFragment.isResizing()) {
			txtLiveFragment.setSelectedQuotation(-1, false);
		}
		if (!isFullscreen) {
			showInfoView();
		}
	}

	/**
	 * Copies a code swap into the project's own copy of this document, found by document position
	 * and then quotation position. Any exception during that lookup or the swap is caught and
	 * ignored, and the project copy is then left as it was.
	 */
	private void updateProject(final ArrayList<Code> cs, final Quotation q) {
		int docPos = Util.getDocPos(d, p);
		try {
			p.getPrimDocs().get(docPos).getQuotations()
					.get(Util.getQuotationPos(q, d)).swapCodes(cs);
		} catch (Exception e) {

		}
	}

	/**
	 * Popup for one quotation; "edit in doc" goes through onShowQInDocFromQList without details,
	 * so it selects the quotation in the text view.
	 */
	private void showQuotationPopup(View v, final Quotation q,
			final Doc d) {
		PopupMenu popup = new PopupMenu(this, v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.image_quotation_popup, popup.getMenu());

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.action_show_details:
					showQuotation(
							Util.getQuotationPos(q, d), true, true,
							true);
					break;
				case R.id.action_delete:
					confirmDeleteQuotation(q);
					break;
				case R.id.action_comment:
					FragmentHelper.showEditText(TextViewerActivity.this,
							getSupportFragmentManager(), null,
							TextViewerActivity.this, q.getComment(),
							DialogEditText.TYPE_CHANGE_COMMENT, q,
							false);
					break;
				case R.id.action_rename:
					FragmentHelper.showEditText(TextViewerActivity.this,
							getSupportFragmentManager(), null,
							TextViewerActivity.this, q.getName(),
							DialogEditText.TYPE_CHANGE_Q_NAME, q, false);
					break;

				case R.id.action_edit_in_doc:
					onShowQInDocFromQList(q, d, false);
					break;
				default:
					break;
				}
				return true;
			}
		});
		// The popup is shown only when a document is given; with a null d nothing appears.
		if (d != null) {
			popup.show();
		}
	}

	/**
	 * Builds one of two menus: from the document, the full set including details and
	 * show-in-document; from the link-codes dialog, a smaller set whose colour picker uses a
	 * one-off listener that saves through DBUtil.changeCodeColor, just as onColorPicked does.
	 */
	private void showCodePopup(View v, final Code c,
			boolean fromLinkCodesDialog) {

		PopupMenu popup = new PopupMenu(this, v);
		MenuInflater inflater = popup.getMenuInflater();
		if (!fromLinkCodesDialog) {
			inflater.inflate(R.menu.code_popup_in_doc, popup.getMenu());

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
					case R.id.action_show_details:
						showCodeDetails(c);
						break;
					case R.id.action_comment:
						FragmentHelper.showEditText(TextViewerActivity.this,
								getSupportFragmentManager(), null,
								TextViewerActivity.this, c.getComment(), DialogEditText.TYPE_CHANGE_COMMENT, c,
								false);
						break;
					case R.id.action_rename:
						FragmentHelper.showEditText(TextViewerActivity.this,
								getSupportFragmentManager(), null,
								TextViewerActivity.this, c.getName(),
								DialogEditText.TYPE_CHANGE_C_NAME, c, false);
						break;
					case R.id.action_pick_color:
						FragmentHelper.showColorPickerDialog(
								TextViewerActivity.this,
								getSupportFragmentManager(), c,
								TextViewerActivity.this);
						break;
					case R.id.action_show_in_doc:
						showCodeInDoc(c);
						break;
					default:
						break;
					}
					return true;
				}
			});
		} else {
			inflater.inflate(R.menu.code_popup_in_coding_dialog, popup.getMenu());

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
					
					case R.id.action_comment:
						FragmentHelper.showEditText(TextViewerActivity.this,
								getSupportFragmentManager(), null,
								TextViewerActivity.this, c.getComment(), DialogEditText.TYPE_CHANGE_COMMENT, c,
								false);
						break;
					case R.id.action_rename:
						FragmentHelper.showEditText(TextViewerActivity.this,
								getSupportFragmentManager(), null,
								TextViewerActivity.this, c.getName(),
								DialogEditText.TYPE_CHANGE_C_NAME, c, false);
						break;
					case R.id.action_pick_color:
						FragmentHelper.showColorPickerDialog(
								TextViewerActivity.this,
								getSupportFragmentManager(), c,
								new ColorPickerFragment.ColorPickerListener() {

									@Override
									public void onColorPicked(int color, Code c) {
										DBUtil.changeCodeColor(
												TextViewerActivity.this,
												TextViewerActivity.this, c,
												color, refreshView);
									}
								});
						break;
					
					default:
						break;
					}
					return true;
				}
			});
		}
		popup.show();
	}

	private void showCodeInDoc(Code c) {
		if (txtLiveFragment != null) {
			// The live view is told which code to highlight by name, not by the Code object.
			txtLiveFragment.setSelectedCode(c.getName());
		}
	}

	// ----------------------LISTENERS--------------------------------------
	@Override
	public void onCodeListElementClicked(Code c, boolean addToBackStack) {
		showCodeInDoc(c);
		// Detail dialogs are closed after highlighting so that the marked text is not covered.
		dismissAllDialogs();
	}

	@Override
	public void onAboutCodeClicked(Code c) {
		showCodeDetails(c);

	}

	@Override
	public void onAddCodeClicked(Code c) {

	}

	

	@Override
	public void toggleLiveViewFullscreen() {
		toggleFullscreen();
	}

	@Override
	public void onDeleteQuotationFromEditText(Quotation q, Doc d) {
		DBUtil.deleteQuotation(this, q, d, this, refreshView);
	}

	@Override
	public void onUpdateVisibleQuotations(ArrayList<Quotation> visibleQs) {
		// The live view reports which quotations are on screen; the info list follows them only
		// while its dynamic mode is on.
		DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		if (f != null && f.isDynamicQList) {
			f.notifyVisibleQuotationsChanged(visibleQs);
		}
	}

	@Override
	public boolean isDynamicQList() {
		DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		return f != null ? f.isDynamicQList : false;
	}

	
	@Override
	public void setLiveViewFullscreen(boolean fullscreen) {
		// Sets an absolute state by way of the toggle, so repeated calls with the same value do
		// nothing.
		if (fullscreen != isFullscreen) {
			toggleFullscreen();
		}
	}

	@Override
	public ActionMode.Callback requestingAmCallback() {
		return customTxtActionModeCallback;
	}

	/**
	 * Callback given to the live fragment for plain text selection. While the quotation bar is
	 * active, onCreateActionMode returns false, which cancels the text-selection mode, so the two
	 * bars never show at the same time.
	 */
	ActionMode.Callback customTxtActionModeCallback = new ActionMode.Callback() {

		// Called when the action mode is created;
		// startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Show Add Quotation menu option for a text selection
			if (!isQSelectionMode) {
				// A string resource id serves as the item id, and onActionItemClicked compares
				// against the same value.
				menu.add(0, R.string.add_q_action_id, 0, "Q+")
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			return !isQSelectionMode;
		}

		// Called each time the action mode is shown.
		// Always called after onCreateActionMode, but
		// may be called multiple times if the mode is
		// invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean used = false;
			if (item.getItemId() == R.string.add_q_action_id) {
				used = true;
				// The fragment is looked up again by tag and stored in the field before it is
				// asked to create the quotation.
				txtLiveFragment = (TxtLiveFragment) getSupportFragmentManager()
						.findFragmentByTag("txt_live_view_tag");
				if (txtLiveFragment != null) {
					txtLiveFragment.createQuotation();
				}
			}
			return used;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {

		}
	};

	@Override
	public void onTextSelectionChanged(int start, int end) {
		// Any range with end greater than start shows the add-quotation button; an empty range
		// such as 5 to 5 hides it, and so does a reversed one with end below start.
		if ((end - start) > 0) {
			txtLiveFragment = (TxtLiveFragment) getSupportFragmentManager()
					.findFragmentByTag("txt_live_view_tag");
			if (txtLiveFragment != null) {
				txtLiveFragment.showAddQButton();
			}
		} else {
			txtLiveFragment = (TxtLiveFragment) getSupportFragmentManager()
					.findFragmentByTag("txt_live_view_tag");
			if (txtLiveFragment != null) {
				txtLiveFragment.hideAddQButton();
			}
		}
	}

	@Override
	public void onQuotationSelectionChanged(ArrayList<Quotation> selectedQs) {
		this.selectedQs = selectedQs;

		if (selectedQs != null && selectedQs.size() > 0) {
			selectedQUuid = selectedQs.get(0).getUuid();
			DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager()
					.findFragmentByTag("doc_info_main");
			if (f != null) {
				f.notifyQuotationDataSetChanged();
			}
		}
		if (mActionMode == null) {
			if (selectedQs != null && selectedQs.size() > 0) {
				// Start the CAB using this activity as ActionMode.Callback
				isQSelectionMode = true;
				mActionMode = startActionMode(this);
				// if this is a single selection put the quotation's name into
				// the title
				if (selectedQs.size() == 1) {
					String name = selectedQs.get(0).getName();
					if (name == null || name.length() < 1) {
						name = getString(R.string.unnamed_quotation);
					}
					mActionMode.setTitle(name);
					String subtitle = "Codes: "
							+ selectedQs.get(0).getCodes().size();
					mActionMode.setSubtitle(subtitle);
				} else {
					mActionMode.setTitle("Select");
					mActionMode.setSubtitle("" + selectedQs.size());
				}

			}
		} else {
			if (selectedQs != null && selectedQs.size() != 0) {
				if (selectedQs.size() == 1) {
					String name = selectedQs.get(0).getName();
					if (name == null || name.length() < 1) {
						name = getString(R.string.unnamed_quotation);
					}
					mActionMode.setTitle(name);
					String subtitle = "Codes: "
							+ selectedQs.get(0).getCodes().size();
					mActionMode.setSubtitle(subtitle);
					// While a details panel is attached, a new single selection switches it to
					// that quotation, without selection mode.
					QuotationsDetailsFragment f = (QuotationsDetailsFragment) getSupportFragmentManager()
							.findFragmentByTag("quotation_details_fragment");
					if (f != null && f.isAdded()) {
						showQuotation(
								Util.getQuotationPos(selectedQs.get(0), d),
								true, true, false);
					}
				} else {
					mActionMode.setTitle("Selected");
					mActionMode.setSubtitle("" + selectedQs.size());
				}

			} else {
				mActionMode.finish();
			}

		}
	}

	@Override
	public void onShowQInDocFromQList(Quotation q, Doc d, boolean showDetails) {
		if (d == null) {
			d = Util.getDocOfQ(p, q);
		}
		int qPos = Util.getQuotationPos(q, d);
		if (d != null) {
			// Documents are compared by name, not by object identity.
			if (this.d.getName().equals(d.getName())) {
				dismissAllDialogs();

				// When qPos already equals selectedQuotationPos nothing is redrawn, and details
				// are not shown either.
				if (selectedQuotationPos != qPos) {
					selectedQuotationPos = Util.getQuotationPos(q, d);
					dismissAllDialogs();
					showQuotation(qPos, false, false, true);
					if (showDetails) {
						showQuotation(qPos, true, true, true);
					}
				}

			} else {
				confirmSwitchDocument(d, qPos);
			}
		} else {
			// If no document was found, the quotation is still shown here when its parent document
			// name matches this document and it is present in its list.
			if (this.d.getName().equals(q.getParentDocument()) && Util.getQuotationPos(q, this.d) > -1) {
				dismissAllDialogs();
				selectedQuotationPos = qPos = Util.getQuotationPos(q, this.d);
				dismissAllDialogs();
				showQuotation(qPos, false, showDetails, true);
			} else if (d != null) {
				confirmSwitchDocument(d, qPos);
			}

		}
	}

	@Override
	public void onShowQuotationPopup(View v, Quotation q, Doc d) {
		showQuotationPopup(v, q, d);
	}

	@Override
	public void onPlayQuotation(Quotation q) {

	}

	@Override
	public boolean isQSelected(Quotation q) {
		// Compares by UUID; before any selection selectedQUuid is null and equals returns false.
		return q.getUuid().equals(selectedQUuid);
	}

	@Override
	public void onEditQuotationComment(Quotation q) {
		FragmentHelper.showEditText(this, getSupportFragmentManager(), null,
				this, q.getComment(), DialogEditText.TYPE_CHANGE_COMMENT, q, false);
	}

	@Override
	public void onEditQuotationName(Quotation q) {
		FragmentHelper.showEditText(this, getSupportFragmentManager(), null,
				this, q.getName(), DialogEditText.TYPE_CHANGE_Q_NAME, q, false);
	}

	@Override
	public void onShowQInDocFromQDetails(final Doc d, final int qPos) {
	}

	/**
	 * Handles the editor's result by type. Only a comment change pops "edit_txt_fragment" here.
	 * Document and code renames refuse empty text by showing a toast and reopening the editor with
	 * the current name, while quotation names and comments are passed on even when empty.
	 */
	@Override
	public void onTextUpdated(int type, String newText, Commentable toChange) {

		switch (type) {
		case DialogEditText.TYPE_CHANGE_COMMENT:
			DBUtil.updateComment(this, toChange, this, newText, refreshView);
			// The inclusive flag removes the editor entry itself from the back stack as well.
			getSupportFragmentManager().popBackStack("edit_txt_fragment",
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
			break;
		case DialogEditText.TYPE_CHANGE_Q_NAME:
			DBUtil.renameQuotation(this, this, (Quotation) toChange, newText,
					refreshView);
			break;
		case DialogEditText.TYPE_CHANGE_D_NAME:
			if (newText != null && newText.length() > 0) {
				DBUtil.renameDoc(this, this, (Doc) toChange, newText,
						projectFolder, refreshView);
			} else {
				Toast.makeText(this, "Please enter a name", Toast.LENGTH_LONG)
						.show();
				// The editor is reopened for the open document this.d, with its current name.
				FragmentHelper.showEditText(this, getSupportFragmentManager(),
						null, this, d.getName(), DialogEditText.TYPE_CHANGE_D_NAME, d,
						false);
			}
			break;
		case DialogEditText.TYPE_CHANGE_C_NAME:
			if (newText != null && newText.length() > 0) {
				DBUtil.renameCode(this, this, (Code) toChange, newText,
						refreshView);
			} else {
				Toast.makeText(this, "Please enter a name", Toast.LENGTH_LONG)
						.show();
				FragmentHelper.showEditText(this, getSupportFragmentManager(),
						null, this, ((Code) toChange).getName(),
						DialogEditText.TYPE_CHANGE_C_NAME, toChange, false);
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void onCancelEditText() {
		// Popping by name with the inclusive flag removes that entry along with anything pushed
		// above it.
		getSupportFragmentManager().popBackStack("edit_txt_fragment",
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Override
	public void onColorPicked(int color, Code c) {
		DBUtil.changeCodeColor(this, this, c, color, refreshView);
	}

	@Override
	public void onDeleteDocFromDetails(Doc d) {
	}

	@Override
	public void onOpenDocFromDocDetails(Doc d) {
	}

	@Override
	public void onMapClicked(Locatable l) {
		FragmentHelper.showMapDialog(this, getSupportFragmentManager(), l,
				this, null);
	}

	@Override
	public void onDeleteQuotationFromDetails(Quotation q, Doc d) {
		confirmDeleteQuotation(q);
	}

	/**
	 * Finds current by id and shows the following quotation with details, wrapping from the last
	 * to index 0; e.g. with 4 quotations and current at index 3, index 0 is shown. When current is
	 * not in the list nothing happens.
	 */
	@Override
	public void onShowNextQ(Quotation current, Doc d) {
		ArrayList<Quotation> qs = d.getQuotations();
		if (qs != null) {
			for (int i = 0; i < qs.size(); i++) {
				if (current.getId() == qs.get(i).getId()) {
					if (qs.size() > (i + 1)) {
						showQuotation(i + 1, false, true, true);
						return;
					} else {
						showQuotation(0, false, true, true);
					}
					break;
				}
			}
		}
	}

	/**
	 * Shows the previous quotation the same way, wrapping from index 0 to the last; e.g. with 4
	 * quotations, index 0 goes to index 3.
	 */
	@Override
	public void onShowPrevQ(Quotation current, Doc d) {
		ArrayList<Quotation> qs = d.getQuotations();
		if (qs != null) {
			for (int i = 0; i < qs.size(); i++) {
				if (current.getId() == qs.get(i).getId()) {
					if (i > 0) {
						showQuotation(i - 1, false, true, true);
						return;
					} else {
						showQuotation(qs.size() - 1, false, true, true);
					}
					break;
				}
			}
		}
	}

	@Override
	public void onPlayQ(Quotation current, Doc d) {
	}

	@Override
	public void onDeleteCodeFromDetails(Code c) {

	}

	@Override
	public void onCodeColorChanged(int color, Code c) {
		DBUtil.changeCodeColor(this, this, c, color, refreshView);
	}

	@Override
	public void logDebug(String msg) {
		Log.d("atlas.ti", msg);
	}

	@Override
	public void onShowCodePopup(View v, Code c, boolean fromQDetails) {
		showCodePopup(v, c, false);
	}

	/**
	 * Opens the link-codes dialog over all project codes; the chosen set replaces the quotation's
	 * codes through DBUtil.swapCodesForQuotation, which later answers through codesSwapped.
	 * Without a project only a debug line is logged.
	 */
	@Override
	public void onShowEditCodes(Quotation q) {
		if (p != null) {
			FragmentHelper.showAddCodeToQuotationDialog(TextViewerActivity.this,
					getSupportFragmentManager(), q, p.getCodes(),
					new DialogEditCodes.EditCodesDialogListener() {

						@Override
						public void onSwapCodes(ArrayList<Code> codes,
								Quotation q) {
							DBUtil.swapCodesForQuotation(TextViewerActivity.this,
									TextViewerActivity.this, q, codes,
									refreshView);
						}

						@Override
						public void onShowLinkCodePopup(View v, Code c) {
							showCodePopup(v, c, true);
						}
					}, this);
		} else {
			Log.d("atlas.ti", "Couldn't open add code dialog. Project is null");
		}
	}

	@Override
	public void onQuotationAdded(Quotation q) {
		DBUtil.addQuotationToDoc(TextViewerActivity.this, this, d, q, refreshView);
	}

	@Override
	public void onQuotationPosEdited(Quotation q) {
		DBUtil.editQuotationPos(this, this, q, refreshView);
	}

	@Override
	public void onShowQuotationDetails(Quotation q, boolean addToBackStack) {
		showQuotation(Util.getQuotationPos(q, d), true, true, true);
	}

	@Override
	public void onShowMultipleQuotationSelectedPopup(
			ArrayList<Quotation> affectedQs, ArrayList<Integer> positions) {
		txtLiveFragment.showMultipleQsPopup(affectedQs, positions);
	}

	// ----------------------LISTENERS--------------------------------------

	@Override
	public void docAddedtoProject(Doc d, Project p, boolean doOpenProject) {

	}

	@Override
	public void addDocFailed(int reason, Doc d, Project p) {

	}

	@Override
	public void projectRenamed(Project p) {

	}

	@Override
	public void projectDeleted(Project p) {

	}

	@Override
	public void projectAdded(Project p) {

	}

	@Override
	public void allProjectsLoaded(ArrayList<Project> allProjects) {

	}

	@Override
	public void documentDeleted(Doc d) {
	}

	@Override
	public void documentRenamed(Doc d, String oldName) {
		DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		if (f != null && f.isAdded()) {
			f.setName(d);
		}
		// The new name is shown only in the info fragment; the action bar title set in onCreate
		// keeps the old name.
		setResult(Util.RESULT_UPDATE);
	}

	@Override
	public void commentEdited(Commentable c) {
		if (c instanceof Doc) {
			d.setComment(c.getComment());
			DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager()
					.findFragmentByTag("doc_info_main");
			if (f != null && f.isAdded()) {
				f.setComment(c);
			}
		} else if (c instanceof Quotation) {
			QuotationsDetailsFragment f = (QuotationsDetailsFragment) getSupportFragmentManager()
					.findFragmentByTag("quotation_details_fragment");
			if (f != null && f.isAdded()) {
				f.updateComment(c.getComment());
			}
		} else if (c instanceof Code) {
			CodeDetailsFragment f = (CodeDetailsFragment) getSupportFragmentManager()
					.findFragmentByTag("code_details_fragment");
			if (f != null && f.isAdded()) {
				f.updateComment(c.getComment());
			}
		}
		setResult(Util.RESULT_UPDATE);
	}

	@Override
	public void projectUpdated(Project p) {

	}

	@Override
	public void quotationAdded(Doc d, Quotation q) {
		this.d = d;
		txtLiveFragment.quotationAdded(d, q);
		DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		if (f != null && f.isAdded()) {
			f.notifyQuotationAdded(d);
		}
		setResult(Util.RESULT_UPDATE);
	}

	@Override
	public void quotationRenamed(Quotation q) {
		QuotationsDetailsFragment f = (QuotationsDetailsFragment) getSupportFragmentManager()
				.findFragmentByTag("quotation_details_fragment");
		if (f != null) {
			f.updateName(q.getName());
		}
		DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		if (f2 != null && f2.isAdded()) {
			f2.notifyQuotationChanged(d);
		}
		setResult(Util.RESULT_UPDATE);
	}

	@Override
	public void codeAdded(Code c, Quotation q, boolean isPrimDocQ) {
		QuotationsDetailsFragment qdf = (QuotationsDetailsFragment) getSupportFragmentManager()
				.findFragmentByTag("quotation_details_fragment");
		if (qdf != null && qdf.isAdded()) {
			qdf.notifyUpdate();
		}
		DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		if (f2 != null && f2.isAdded()) {
			f2.notifyQuotationChanged(d);
		}
		setResult(Util.RESULT_UPDATE);
	}

	@Override
	public void codesSwapped(Quotation q, boolean isPrimDocQ) {
		QuotationsDetailsFragment qdf = (QuotationsDetailsFragment) getSupportFragmentManager()
				.findFragmentByTag("quotation_details_fragment");
		if (qdf != null && qdf.isAdded()) {
			qdf.notifyUpdate();
		}
		DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		if (f2 != null && f2.isAdded()) {
			f2.notifyQuotationChanged(d);
		}
		if (isPrimDocQ) {
			updateProject(q.getCodes(), q);
		}
		setResult(Util.RESULT_UPDATE);
	}

	@Override
	public void codesImported(Project p, ArrayList<Code> toInsert) {

	}

	@Override
	public void codeRenamed(Code c) {
		CodeDetailsFragment cdf = (CodeDetailsFragment) getSupportFragmentManager()
				.findFragmentByTag("code_details_fragment");
		if (cdf != null && cdf.isAdded()) {
			cdf.updateName(c.getName());
		}
		QuotationsDetailsFragment qdf = (QuotationsDetailsFragment) getSupportFragmentManager()
				.findFragmentByTag("quotation_details_fragment");
		if (qdf != null && qdf.isAdded()) {
			qdf.notifyUpdate();
		}
		DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		if (f2 != null && f2.isAdded()) {
			f2.notifyCodeChanged();
		}

		DialogEditCodes ecd = (DialogEditCodes) getSupportFragmentManager()
				.findFragmentByTag("add_code_dialog");
		if (ecd != null && ecd.isAdded()) {
			ecd.notifyChange();
		}
		setResult(Util.RESULT_UPDATE);
	}

	@Override
	public void allCodesLoaded(ArrayList<Code> allCodes) {

	}

	@Override
	public void docLocationEdited(Doc result) {
		d = result;
		DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		if (f != null && f.isAdded()) {
			f.updateLocation(d);
		}
		setResult(Util.RESULT_UPDATE);
	}

	@Override
	public void memoAddedtoProject(Memo m, Project p) {

	}

	@Override
	public void memoUpdated(Memo m) {

	}

	@Override
	public void memoDeleted(Project p) {

	}

	@Override
	public void codeColorUpdated(Code c) {
		QuotationsDetailsFragment qdf = (QuotationsDetailsFragment) getSupportFragmentManager()
				.findFragmentByTag("quotation_details_fragment");
		if (qdf != null && qdf.isAdded()) {
			qdf.notifyUpdate();
		}
		CodeDetailsFragment cdf = (CodeDetailsFragment) getSupportFragmentManager()
				.findFragmentByTag("code_details_fragment");
		if (cdf != null && cdf.isAdded()) {
			cdf.notifyQuotationChanged();
		}
		DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		if (f2 != null && f2.isAdded()) {
			f2.notifyQuotationChanged(d);
		}

		DialogEditCodes ecd = (DialogEditCodes) getSupportFragmentManager()
				.findFragmentByTag("add_code_dialog");
		if (ecd != null && ecd.isAdded()) {
			ecd.notifyChange();
		}
		setResult(Util.RESULT_UPDATE);
	}

	@Override
	public void quotationPosEdited(Quotation q) {
		setResult(Util.RESULT_UPDATE);
		Quotation
				.removeFromCache(q);
		q.requestThumbUpdate = true;

		DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		if (f2 != null && f2.isAdded()) {
			f2.notifyQuotationChanged(d);
		}

	}

	@Override
	public void quotationDeleted(Quotation q, Doc d) {
		this.d = d;
		dismissAllDialogs();
		txtLiveFragment.quotationDeleted(d);
		DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		if (f != null && f.isAdded()) {
			f.notifyQuotationDeleted(d);
		}
		setResult(Util.RESULT_UPDATE);
	}

	@Override
	public void codeDeleted(Code c) {

	}

	@Override
	public void onUpdateLocation(LatLng newLoc) {
		DBUtil.updateDocLocation(this, d, this, newLoc, refreshView);
	}

}
