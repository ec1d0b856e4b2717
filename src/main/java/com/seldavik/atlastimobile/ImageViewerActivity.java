/*
 * Runs the viewer for an image document. An ImageLiveFragment shows the image and its quotations,
 * and a side container holds either the document info fragment or, in wide landscape layouts, the
 * quotation details fragment; in other layouts details open as dialogs. Taps, popups and edits
 * start in those fragments and dialogs and reach this activity through listener callbacks, which
 * open details, start an action mode or pass changes to DBUtil along with this activity and the
 * refresh menu item. The DBCallback methods react to finished changes: they find the other
 * fragments by tag, refresh each attached one and set Util.RESULT_UPDATE as the activity result.
 * The selected quotation, the open tab, the fullscreen flag and whether details were open survive
 * recreation through the saved-state bundle, and initViews runs only after they are read so it can
 * restore them.
 */
package com.seldavik.atlastimobile;

import android.app.AlertDialog;
import android.content.Context;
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
import com.seldavik.atlastimobile.fragments.ImageLiveFragment;
import com.seldavik.atlastimobile.fragments.QuotationsDetailsFragment;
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
import com.seldavik.atlastimobile.views.ImageLiveView;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;

/**
 * To Initialize the component of Image viewer activity.
 */
public class ImageViewerActivity extends DocViewer implements DBCallback, ImageLiveView.ImageLiveViewListener, DialogEditText.ChangeTextListener,
  ActionMode.Callback, ColorPickerFragment.ColorPickerListener, DocMapFragment.DocLocationListener {

  /**
   * True while the side container is hidden. Only toggleFullscreen flips it, showInfoView clears
   * it, and it is saved across recreation under isFullscreen.
   */
  boolean isFullscreen = false;

  /**
   * Index into d.getQuotations() of the quotation shown in the live view, or -1 for none. It comes
   * from the intent or saved state, is set by showQuotation, and goes back to -1 when the
   * selection becomes empty.
   */
  int selectedQuotationPos = -1;
  /**
   * Copy of the starting quotation position, kept only when no tab position was restored.
   * showInfoView uses it once to open the info fragment on tab 1 and then resets it to -1.
   */
  int selectedQFromList = -1;
  /**
   * Needed only for document renames in onTextUpdated; it stays null when p is null.
   */
  String projectFolder = null;


  // view components
  LinearLayout infoFragmentContainer;

  /**
   * When true, the starting quotation also opens with its details. showQuotation clears it after
   * the first detailed show, so later selections don't reopen details on their own.
   */
  boolean showQDetails = false;
  ImageLiveFragment imgLiveFragment = null;
  DocInfoMainFragment docInfoFragment = null;
  /**
   * Non-null while the quotation-selection action mode is running. onQuotationSelectionChanged
   * uses null to decide between starting a new mode and updating the current one, and
   * onDestroyActionMode sets it back to null.
   */
  ActionMode mActionMode;

  /**
   * The refresh menu item, passed to every DBUtil call. It is null until onCreateOptionsMenu has
   * run.
   */
  MenuItem refreshView = null;


  /**
   * Stays null if Util.getDocPath throws.
   */
  String imgPath = null;
  /**
   * Tab to restore in the info fragment, or -1 for none. Each consumer reads it once and then sets
   * it back to -1, so a later rebuild of the info view does not apply an old tab again.
   */
  int lastSelectedTab = -1;
  /**
   * Restored from saved state, where true means the info fragment was not attached when the state
   * was saved.
   */
  boolean wasGalleryView = false;
  /**
   * Pending fullscreen restore; initViews applies it once and then clears it.
   */
  boolean wasFullScreen = false;

  /*-------------------------
      Activity lifecycle
  -------------------------*/
//region Activity lifecycle
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_image_viewer);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // Both extras are expected, because d.getName() and p.getName() are read further down.
    p = getIntent().getParcelableExtra("atlas_project");
    d = getIntent().getParcelableExtra("atlas_document");

    // The intent values come first. If a saved-state bundle exists, its values replace them below.
    selectedQuotationPos = getIntent().getIntExtra("atlas_quotation_pos", -1);
    showQDetails = getIntent().getBooleanExtra("atlas_open_details", false);

    if(savedInstanceState != null) {
      // getInt with no default returns 0 when the key is missing. The key is missing when the info
      // fragment was not attached at save time, so that case restores tab 0.
      lastSelectedTab = savedInstanceState.getInt("atlas_extra_tab_pos");
      wasGalleryView = savedInstanceState.getBoolean("wasGalleryView", false);
      wasFullScreen = savedInstanceState.getBoolean("isFullscreen");
      selectedQuotationPos = savedInstanceState.getInt("atlas_quotation_pos", -1);
      showQDetails = savedInstanceState.getBoolean("atlas_open_details", false);
    }

    // On a fresh launch with atlas_quotation_pos 3, lastSelectedTab is still -1, so
    // selectedQFromList becomes 3 and showInfoView will open tab 1. After recreation,
    // lastSelectedTab is at least 0 and the saved tab wins instead.
    if(lastSelectedTab < 0) selectedQFromList = selectedQuotationPos;

    if(p != null) projectFolder = p.getProjectFolder();

    setTitle(d.getName());
    ActionBar bar = getSupportActionBar();
    bar.setSubtitle("in " + p.getName());

    // Resolved before initViews because ImageLiveFragment.newInstance takes the path.
    try {
      imgPath = Util.getDocPath(this, d);
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Must run after the intent and saved state are read, because it restores the quotation, the
    // tab and fullscreen from those fields.
    initViews();

    // First-open hint. On the first launch the counter reads 0, so 1 is written and the info
    // dialog is shown. Every later launch reads 1 and skips it. commit writes synchronously before
    // the dialog appears.
    SharedPreferences sp = getSharedPreferences("atlas_shared_prefs", Context.MODE_PRIVATE);
    int docsOpenedCount = sp.getInt("atlas_docs_opened", 0);

    if(docsOpenedCount < 1) {
      sp.edit().putInt("atlas_docs_opened", 1).commit();
      FragmentHelper.showInfoDialog(this, getSupportFragmentManager(), DialogInfo.INFO_TYPE_INITIAL_DOC);
    }

  }//onCreate

  @Override
  protected void onResume() {
    super.onResume();
  }//onResume

  /**
   * Builds the live view and the side panel from the restored state. The order matters: the info
   * view goes in first, then the quotation is selected, and fullscreen is re-applied last, because
   * showInfoView resets isFullscreen.
   */
  @Override
  protected void initViews() {
    super.initViews();

    infoFragmentContainer = (LinearLayout) findViewById(R.id.imageViewerMainFragmentContainer);

    // Looks the fragment up by tag first, so after recreation the instance the FragmentManager
    // restored is reused instead of being replaced by a new one.
    imgLiveFragment = (ImageLiveFragment) getSupportFragmentManager().findFragmentByTag("image_live_view_tag");
    // Instantiate an ImageLiveFragment
    if (imgLiveFragment == null) {
      imgLiveFragment = ImageLiveFragment.newInstance(d, selectedQuotationPos, this, imgPath);
      // Add the ImageLiveFragment to its container
      getSupportFragmentManager().beginTransaction().replace(R.id.imageViewerLiveFragmentContainer, imgLiveFragment, "image_live_view_tag").commit();
    }

    // A new info fragment is built on every call, carrying the restored tab. It is not attached
    // yet, so showInfoView adds it.
    docInfoFragment = DocInfoMainFragment.newInstance(d, lastSelectedTab, this);

    // Consumed by newInstance, so showInfoView must not apply it again unless selectedQFromList
    // sets it anew.
    lastSelectedTab = -1;

    // Both branches put the info view in the container. With a starting quotation, showQuotation
    // then selects it and, if showQDetails is set, opens its details.
    if (infoFragmentContainer != null) {
      if (selectedQuotationPos >= 0) {
        showInfoView(false);
        showQuotation(selectedQuotationPos, false, showQDetails, true);
      } else {
        showInfoView(false);
      }
    }

    // Re-applied after showInfoView, which always clears isFullscreen.
    if(wasFullScreen && !isFullscreen) {
      toggleFullscreen();
      wasFullScreen = false;
    }


  }

//endregion

  /*-------------------------
      Option Menu
  -------------------------*/
  //region Option Menu

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.image_viewer_menu, menu);
    // Kept so DBUtil calls can be given the refresh item.
    refreshView = menu.findItem(R.id.action_refresh);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The titles reflect the current state. Handlers that change that state call
    // supportInvalidateOptionsMenu, which runs this method again.
    MenuItem toggleShowQuotationsItem = menu.findItem(R.id.action_show_hide_quotation);
    if (imgLiveFragment.isShowQuotations()) toggleShowQuotationsItem.setTitle(R.string.hide_quotations);
    else toggleShowQuotationsItem.setTitle(R.string.show_quotations);

    MenuItem toggleDynamicQList = menu.findItem(R.id.action_toggle_dynamic_qlist);
    // The info fragment may be missing, for example when details replaced it. In that case the
    // dynamic-list title is left as inflated.
    DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");

    if(f != null) {
      if(f.isDynamicQList) toggleDynamicQList.setTitle(R.string.turn_off_dynamic_quotations_list);
      else toggleDynamicQList.setTitle(R.string.turn_on_dynamic_quotations_list);
    }


    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
      case R.id.action_toggle_dynamic_qlist:
        DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
        if(f != null) {
          // After the mode changes, the live fragment is asked to update its quotation list, so
          // visible quotations are pushed again through onUpdateVisibleQuotations.
          f.toggleDynamicQList();

          // update list
          if(imgLiveFragment != null) imgLiveFragment.updateQList();
        }
        // Re-runs onPrepareOptionsMenu so the item title matches the new mode.
        supportInvalidateOptionsMenu();
        break;
      case R.id.action_help:
        FragmentHelper.showInfoDialog(this, getSupportFragmentManager(), DialogInfo.INFO_TYPE_HELP_DOC_IMG);
        break;
      case R.id.action_show_hide_quotation:
        imgLiveFragment.toggleShowQuotations();
        supportInvalidateOptionsMenu();
        break;
      default:
        result = super.onOptionsItemSelected(item);

    }
    return result;
  }

  @Override
  public void onBackPressed() {
    // Back first leaves fullscreen. Otherwise the attached fragments get a chance to handle it,
    // and only when none of them does is the activity's default back behaviour used.
    if(isFullscreen) toggleFullscreen();
    else if(!notifyAllFragmentsBackPressed()) super.onBackPressed();
  }

  /**
   * To notify fragment back press.
   *
   * @return True if one of the fragments handled the back press.
   */
  private boolean notifyAllFragmentsBackPressed() {
    // The fragments are asked in order: info, quotation details, code details. Because of the
    // handled || check, once one of them consumes the press, the later ones are not asked.
    boolean handled = false;
    DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");

    if(f != null && f.isAdded()) {
      if(handled || f.backPressed()) handled = true;
    }

    QuotationsDetailsFragment qdf = (QuotationsDetailsFragment) getSupportFragmentManager().findFragmentByTag("quotation_details_fragment");

    if(qdf != null && qdf.isAdded()) {
      if(handled || qdf.notifyBackPressed()) handled = true;
    }

    CodeDetailsFragment cdf = (CodeDetailsFragment) getSupportFragmentManager().findFragmentByTag("code_details_fragment");

    if(cdf != null && cdf.isAdded()) {
      if(handled || cdf.notifyBackPressed()) handled = true;
    }

    return handled;
  }

//endregion

  /*-------------------------
    Activity Lifecycle
  -------------------------*/
  //region Activity Lifecycle

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putParcelable("atlas_project", p);
    outState.putParcelable("atlas_document", d);
    // Restored in onCreate as wasFullScreen, and initViews re-applies it.
    outState.putBoolean("isFullscreen", isFullscreen);

    DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
    if(f != null && f.isAdded()) {
      // check for tab selections
      outState.putInt("atlas_extra_tab_pos", f.getCurrentSelectedTabPos());
      outState.putBoolean("wasGalleryView", false);
    } else outState.putBoolean("wasGalleryView", true);

    QuotationsDetailsFragment f2 = (QuotationsDetailsFragment) getSupportFragmentManager().findFragmentByTag("quotation_details_fragment");
    if(f2 != null && f2.isAdded()) {
      // Open details are dismissed before saving and recorded as atlas_open_details true. onCreate
      // then reopens them through showQDetails, choosing panel or dialog to suit the new
      // orientation and width.
      f2.dismiss();
      outState.putInt("atlas_quotation_pos", selectedQuotationPos);
      outState.putBoolean("atlas_open_details", true);
    } else {
      outState.putInt("atlas_quotation_pos", selectedQuotationPos);
      outState.putBoolean("atlas_open_details", false);
    }



    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
  }

  /*-------------------------
    View Management
  -------------------------*/
  void showQuotation(int pos, boolean addToBackStack, boolean showDetails, boolean selectionMode) {
    // pos must be a valid index into d.getQuotations(); any other value makes the ArrayList get
    // throw.
    Quotation q = d.getQuotations().get(pos);
    selectedQuotationPos = pos;

    // The live view is told first, passing selectionMode straight through.
    imgLiveFragment.selectQuotation(pos, selectionMode);

    if(showDetails) {

      QuotationsDetailsFragment f = (QuotationsDetailsFragment) getSupportFragmentManager().findFragmentByTag("quotation_details_fragment");

      // A details fragment that is already attached, whether panel or dialog, just switches to the
      // new quotation.
      if(f != null && f.isAdded()) {
        f.changeQ(q);
      } else {
        // The container width is measured in dp. In landscape with the panel visible, a 400 dp
        // container shows details as a panel; 280 dp, portrait or fullscreen falls through to the
        // dialog.
        float infoFragmentWidth = Util.convertPixelsToDp(infoFragmentContainer.getWidth(), this);

        if(Util.getOrientation(this) == Configuration.ORIENTATION_LANDSCAPE
          && !isFullscreen && infoFragmentWidth > 300) { // show as full view..
          // The panel always goes on the back stack, whatever addToBackStack says, so popping the
          // stack brings the info fragment back. Only the dialog path honours the parameter.
          f = QuotationsDetailsFragment.newInstance(q, d, this);
          FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
            .replace(R.id.imageViewerMainFragmentContainer, f, "quotation_details_fragment")
            .addToBackStack(null);
          ft.commit();
        } else { // show as dialog
          showQuotationDetailsDialog(q, addToBackStack);
        }

      }

      // Cleared so the starting request for details is not repeated on later calls.
      showQDetails = false;

    } else {
      // Without details, an attached details fragment still follows the selection. Otherwise the
      // info view is put back when the layout has a side container.
      QuotationsDetailsFragment f = (QuotationsDetailsFragment) getSupportFragmentManager().findFragmentByTag("quotation_details_fragment");

      if(f != null && f.isAdded()) {
        f.changeQ(q);
      } else if(infoFragmentContainer != null) {
        showInfoView(false);
      }
    }
  }

  /**
   * Puts the info fragment into the side container if it isn't attached. A new fragment receives
   * the tab through newInstance; an existing one gets gotoTab after commit. Example on a fresh
   * launch: initViews built the fragment, selectedQFromList is 3, so lastSelectedTab becomes 1,
   * tabSelected stays false, and gotoTab(1) runs.
   */
  void showInfoView(boolean addToBackStack) {
    if(docInfoFragment == null || !docInfoFragment.isAdded()) {
      boolean tabSelected = false;
      if(selectedQFromList > -1) {
        selectedQFromList = -1;
        lastSelectedTab = 1;
      }

      if(docInfoFragment == null) {
        docInfoFragment = DocInfoMainFragment.newInstance(d, lastSelectedTab, this);
        lastSelectedTab = -1;
        tabSelected = true;
      }

      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.replace(R.id.imageViewerMainFragmentContainer, docInfoFragment, "doc_info_main");
      ft.commit();

      // Runs only for a fragment that already existed, since a new one was given the tab through
      // newInstance.
      if(!tabSelected && lastSelectedTab > -1) {
        docInfoFragment.gotoTab(lastSelectedTab);
        lastSelectedTab = -1;
      }
    }

    // Menu titles depend on the info fragment, so they are rebuilt once it is back.
    supportInvalidateOptionsMenu();

    // Showing the container ends fullscreen, so the flag is cleared to match.
    infoFragmentContainer.setVisibility(View.VISIBLE);

    isFullscreen = false;
  }

  /**
   * Flips between hiding and showing the side container. The live fragment's fullscreen button is
   * updated only while that fragment is attached.
   */
  void toggleFullscreen() {
    if (isFullscreen) {
      // show descriptive info fragments
      infoFragmentContainer.setVisibility(View.VISIBLE);
      isFullscreen = false;
    } else {
      // hide descriptive info fragments
      infoFragmentContainer.setVisibility(View.GONE);
      isFullscreen = true;
    }

    // update the fullscreen button appearance
    if(imgLiveFragment != null && imgLiveFragment.isAdded()) imgLiveFragment.setFullScreenButtonState(isFullscreen);
  }

  /*-------------------------
      View Details Management
  -------------------------*/
  private void showCodeDetails(Code c) {
    FragmentHelper.showCodeDetailsDialog(getSupportFragmentManager(), c, d, this);
  }

  /**
   * Only fragments shown as dialogs, meaning getDialog() is non-null, are dismissed. A quotation
   * details fragment embedded as a panel stays in place.
   */
  private void dismissAllDialogs() {
    QuotationsDetailsFragment f = (QuotationsDetailsFragment) getSupportFragmentManager().findFragmentByTag("quotation_details_fragment");

    if(f != null && f.isAdded()) {
      if(f.getDialog() != null) f.dismiss();
    }

    CodeDetailsFragment fc = (CodeDetailsFragment) getSupportFragmentManager().findFragmentByTag("code_details_fragment");

    if(fc != null && fc.isAdded()) {
      if(fc.getDialog() != null) fc.dismiss();
    }
  }

//endregion

/*-------------------------
    Confirmation Dialogs
-------------------------*/

  //region Confirmation Dialogs
  /**
   * To confirm the deletion of quotation.
   *
   * @param q Quotation to be deleted.
   */
  private void confirmDeleteQuotation(final Quotation q) {
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which){
          case DialogInterface.BUTTON_POSITIVE:
            // Deletion happens only on Yes. The outcome is handled in quotationDeleted, which
            // swaps in the updated document.
            DBUtil.deleteQuotation(ImageViewerActivity.this, q, d, ImageViewerActivity.this, refreshView);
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

    // With a name such as Roof, the message becomes the named prompt followed by Roof'? and a null
    // or empty name keeps the generic message.
    if(qName != null && qName.length() > 0) msg = getString(R.string.confirm_delete_quotation_with_name) + qName + "'?";

    new AlertDialog.Builder(this).setTitle(R.string.confirm_delete_quotation_title).setMessage(msg).setPositiveButton(R.string.yes, dialogClickListener)
      .setNegativeButton(R.string.cancel, dialogClickListener).show();
  }

  /**
   * Confirm to switch the document.
   *
   * @param d A Document
   * @param pos Position of the quotation to open in the document.
   */
  private void confirmSwitchDocument(final Doc d, final int pos) {
    // The parameter d is the target document and shadows the field. The message uses this.d for
    // the current document and d for the target.
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which){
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

    new AlertDialog.Builder(this).setTitle("Leave document").setMessage("Do you want to leave the current document '" + this.d.getName() + "' and open '" + d.getName() + "'")
      .setPositiveButton(R.string.yes, dialogClickListener)
      .setNegativeButton(R.string.cancel, dialogClickListener).show();
  }

  /**
   * To switch to a new document.
   *
   * @param d A Document
   * @param pos Position of the quotation to open in the document.
   */
  private void switchToDocument(Doc d, int pos) {
    // The viewer is chosen by substring match on the MIME type, checked in the order audio, video,
    // image, text, and the first match wins. A type matching none of these starts nothing and
    // keeps this viewer open.
    if(d.getDataSource().getMime().contains("audio")) {
      // Audio
      Intent i = new Intent(ImageViewerActivity.this, AudioViewerActivity.class);
      i.putExtra("atlas_document", d);
      i.putExtra("atlas_project", p);
      i.putExtra("atlas_quotation_pos", pos);
      startActivity(i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
      // finish() follows the start, so the new viewer replaces this one instead of stacking on top
      // of it, and the caller of this viewer gets the new viewer's result.
      finish();
    } else if(d.getDataSource().getMime().contains("video")) {

      Intent i = new Intent(ImageViewerActivity.this, VideoViewerActivity.class);
      i.putExtra("atlas_quotation_pos", pos);
      i.putExtra("atlas_document", d);
      i.putExtra("atlas_project", p);
      // Only the video branch closes open dialogs before starting the next viewer.
      dismissAllDialogs();
      startActivity(i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
      finish();
    } else if(d.getDataSource().getMime().contains("image")) {
      // image
      Intent i = new Intent(ImageViewerActivity.this, ImageViewerActivity.class);
      i.putExtra("atlas_document", d);
      i.putExtra("atlas_project", p);
      i.putExtra("atlas_quotation_pos", pos);
      startActivity(i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
      finish();
    } else if(d.getDataSource().getMime().contains("text")) {
      // text
      Intent i = new Intent(ImageViewerActivity.this, TextViewerActivity.class);
      i.putExtra("atlas_quotation_pos", pos);
      i.putExtra("atlas_document", d);
      i.putExtra("atlas_project", p);
      startActivity(i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
      finish();
    }
  }

  /**
   * To show the quotation details as a dialog.
   *
   * @param q Quotation to displayed.
   * @param addToBackStack True to add the fragment to activity back stack.
   */
  private void showQuotationDetailsDialog(Quotation q, boolean addToBackStack) {
    FragmentHelper.showQuotationDetailsDialog(getSupportFragmentManager(), q, d, addToBackStack, this);
  }


//endregion

  /*-------------------------
      Action Mode
  -------------------------*/

  //region Action mode
  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    // Runs when startActionMode is called from onQuotationSelectionChanged.
    mode.getMenuInflater().inflate(R.menu.image_live_view_context_menu, menu);
    return true;
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    // Returning false tells the framework the action menu was not changed.
    return false;
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    boolean result = false;
    switch (item.getItemId()) {
      case R.id.action_show_details:
        // Details open only for the first selected quotation, and only when a selection exists.
        if(selectedQs != null && selectedQs.size() > 0) {
          int pos = Util.getQuotationPos(selectedQs.get(0), d);
          showQuotation(pos, true, true, true);
        }
        result = true;
        break;
      case R.id.action_delete:
        // Deletion also works only on the first selected quotation. The mode is finished right
        // away, while the confirmation dialog stays open on its own.
        confirmDeleteQuotation(selectedQs.get(0));
        mode.finish();
        result = true;
        break;
    }
    return result;
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    // Ending the mode clears the live selection and selectedQUuid, so isQSelected returns false
    // for every quotation.
    mActionMode = null;
    imgLiveFragment.selectQuotation(-1, true);
    selectedQUuid = null;

    // pop backstack
    getSupportFragmentManager().popBackStack();

    DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
    if(f != null) f.notifyQuotationDataSetChanged();

    QuotationsDetailsFragment f2 = (QuotationsDetailsFragment) getSupportFragmentManager().findFragmentByTag("quotation_details_fragment");
    // If details are still attached after the pop, they are replaced by the info view.
    if(f2 != null && f2.isAdded()) {
      showInfoView(false); // replace details with info view

    }
  }



  /**
   * Mirrors the swapped codes into the matching quotation in p's own document list, located by
   * document position and quotation position.
   */
  private void updateProject(ArrayList<Code> cs, Quotation q) {
    // update doc in project
    int docPos = Util.getDocPos(d, p);

    try {
      p.getPrimDocs().get(docPos).getQuotations().get(Util.getQuotationPos(q, d)).swapCodes(cs);
    } catch (Exception e) {
      // quotation not found in the project; ignored
    }
  }


//endregion

  /*-------------------------
      Pop Up Menu
  -------------------------*/
  //region Popup menu
  private void showQuotationPopup(View v, final Quotation q, final Doc d) {
    // The parameter d shadows the field, so the menu actions below act on the document passed in.
    // The popup is shown only when that document is non-null.
    PopupMenu popup = new PopupMenu(this, v);
    MenuInflater inflater = popup.getMenuInflater();
    inflater.inflate(R.menu.image_quotation_popup, popup.getMenu());

    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick( MenuItem item) {
        switch (item.getItemId()) {
          case R.id.action_show_details:
            // select the quotation in fragment
            int pos = Util.getQuotationPos(q, d);
            showQuotation(pos, true, true, true);
            break;
          case R.id.action_delete:
            confirmDeleteQuotation(q);
            break;
          case R.id.action_comment:
            FragmentHelper.showEditText(ImageViewerActivity.this, getSupportFragmentManager(), null, ImageViewerActivity.this, q.getComment(), DialogEditText.TYPE_CHANGE_COMMENT, q, false);
            break;
          case R.id.action_rename:
            FragmentHelper.showEditText(ImageViewerActivity.this, getSupportFragmentManager(), null, ImageViewerActivity.this, q.getName(), DialogEditText.TYPE_CHANGE_Q_NAME, q, false);
            break;
          case R.id.action_edit_in_doc:
            // Goes through the same path as the quotation list, selecting the quotation without
            // opening details. For a different document, that path asks before switching.
            onShowQInDocFromQList(q, d, false);
            break;
        }

        return true;
      }
    });

    if(d != null) popup.show();//showing popup menu
  }

  /**
   * Builds one of two menus. The in-document menu can open details and highlight the code in the
   * image. The menu used from the code-linking dialog offers only comment, rename and colour.
   */
  private void showCodePopup(View v, final Code c, boolean fromLinkCodeDialog) {
    PopupMenu popup = new PopupMenu(this, v);
    MenuInflater inflater = popup.getMenuInflater();

    if(!fromLinkCodeDialog) {
      inflater.inflate(R.menu.code_popup_in_doc, popup.getMenu());
      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          switch (item.getItemId()) {
            case R.id.action_show_details:
              showCodeDetails(c);
              break;
            case R.id.action_comment:
              FragmentHelper.showEditText(ImageViewerActivity.this, getSupportFragmentManager(), null, ImageViewerActivity.this, c.getComment(), DialogEditText.TYPE_CHANGE_COMMENT, c, false);
              break;
            case R.id.action_rename:

              FragmentHelper.showEditText(ImageViewerActivity.this, getSupportFragmentManager(), null, ImageViewerActivity.this, c.getName(), DialogEditText.TYPE_CHANGE_C_NAME, c, false);
              break;
            case R.id.action_pick_color:
              FragmentHelper.showColorPickerDialog(ImageViewerActivity.this, getSupportFragmentManager(), c, ImageViewerActivity.this);
              break;
            case R.id.action_show_in_doc:
              showCodeInDoc(c);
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
              FragmentHelper.showEditText(ImageViewerActivity.this, getSupportFragmentManager(), null, ImageViewerActivity.this, c.getComment(), DialogEditText.TYPE_CHANGE_COMMENT, c, false);
              break;
            case R.id.action_rename:

              FragmentHelper.showEditText(ImageViewerActivity.this, getSupportFragmentManager(), null, ImageViewerActivity.this, c.getName(), DialogEditText.TYPE_CHANGE_C_NAME, c, false);
              break;
            case R.id.action_pick_color:
              // Here a separate listener is used, which makes the same DBUtil.changeCodeColor call
              // as onColorPicked.
              FragmentHelper.showColorPickerDialog(ImageViewerActivity.this, getSupportFragmentManager(), c, new ColorPickerFragment.ColorPickerListener() {
                @Override
                public void onColorPicked(int color, Code c) {
                  DBUtil.changeCodeColor(ImageViewerActivity.this, ImageViewerActivity.this, c, color, refreshView);
                }
              });
              break;
          }
          return true;
        }
      });
    }

    popup.show();//showing popup menu
  }




//endregion

  /*-------------------------
    Code Management
  -------------------------*/

  //region Code Management
  private void showCodeInDoc(Code c) {
    // The code is passed to the live fragment by name.
    if(imgLiveFragment != null) imgLiveFragment.setSelectedCode(c.getName());
  }


  //endregion

  /*-------------------------
    Code Actions
  -------------------------*/
  //region CodeListener
  @Override
  public void onCodeListElementClicked(Code c, boolean addToBackStack) {
    // Highlights the code in the image and closes any details dialogs so the image is visible.
    showCodeInDoc(c);
    dismissAllDialogs();
  }

  @Override
  public void onAboutCodeClicked(Code c) {
    showCodeDetails(c);
  }

  @Override
  public void onAddCodeClicked(Code c) {
  }

//endregion

  /*-------------------------
      Quotation Actions
  -------------------------*/

  //region QuotationListener
  @Override
  public void toggleLiveViewFullscreen() {
    toggleFullscreen();
  }

  @Override
  public void onUpdateVisibleQuotations(ArrayList<Quotation> visibleQs) {
    DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
    // Visible quotations are forwarded only while the info fragment is in dynamic-list mode.
    if(f != null && f.isDynamicQList) f.notifyVisibleQuotationsChanged(visibleQs);
  }

  @Override
  public boolean isDynamicQList() {
    DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
    // False when the info fragment is not attached under its tag.
    return f != null ? f.isDynamicQList : false;
  }

  /**
   * Uuid of the first selected quotation, which isQSelected compares against. It is null when
   * nothing is selected.
   */
  String selectedQUuid;
  /**
   * Latest selection reported by the live fragment; the action items read its first element.
   */
  private ArrayList<Quotation> selectedQs;

  @Override
  public void onQuotationSelectionChanged(ArrayList<Quotation> selectedQs) {
    // With no mode running, a non-empty selection starts one, titled with the quotation's name and
    // code count, or with the count when several are selected. An empty selection only resets the
    // position. With a mode running, an empty selection ends it, which triggers
    // onDestroyActionMode.
    this.selectedQs = selectedQs;

    if(selectedQs != null && selectedQs.size() > 0) {

      selectedQUuid = selectedQs.get(0).getUuid();
      DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
      // Refreshes the info list so the row matching selectedQUuid can be shown as selected.
      if(f != null) f.notifyQuotationDataSetChanged();
    }

    if(mActionMode == null) {
      if(selectedQs != null && selectedQs.size() > 0) {
        mActionMode = startActionMode(this);

        if(selectedQs.size() == 1) {
          String name = selectedQs.get(0).getName();
          // A null or empty name shows the unnamed-quotation label instead.
          if(name == null || name.length() < 1) name = getString(R.string.unnamed_quotation);
          mActionMode.setTitle(name);
          mActionMode.setSubtitle("Codes: " + selectedQs.get(0).getCodes().size());
        } else {
          mActionMode.setTitle("Select");
          mActionMode.setSubtitle("" + selectedQs.size());
        }

      } else {
        selectedQuotationPos = -1;
      }
    } else {
      if(selectedQs == null || selectedQs.size() == 0) {
        selectedQuotationPos = -1;
        mActionMode.finish();
      } else {

        if(selectedQs.size() == 1) {
          String name = selectedQs.get(0).getName();
          if(name == null || name.length() < 1) name = getString(R.string.unnamed_quotation);
          mActionMode.setTitle(name);
          mActionMode.setSubtitle("Codes: " + selectedQs.get(0).getCodes().size());

          QuotationsDetailsFragment f = (QuotationsDetailsFragment) getSupportFragmentManager().findFragmentByTag("quotation_details_fragment");
          if(f != null && f.isAdded()) {
            // Attached details follow a new single selection. selectionMode is false here, unlike
            // the other showQuotation callers.
            showQuotation(Util.getQuotationPos(selectedQs.get(0), d), true, true, false);
          }
        } else {
          mActionMode.setTitle("Selected");
          mActionMode.setSubtitle("" + selectedQs.size());
        }
      }
    }
  }

  @Override
  public void onShowQInDocFromQList(Quotation q, Doc d, boolean showDetails) {
    // When no document is given, it is looked up from the project. One given for the current
    // document (same name) replaces it; another document is left to the switch below.
    if(d == null) d = Util.getDocOfQ(p, q);
    else if(this.d.getName().equals(d.getName())) this.d = d; // update document

    // -1 when q is not in d, which sends the flow to the fallback branch below.
    int qPos = Util.getQuotationPos(q, d);

    if(d != null && qPos > -1) {
      // Documents are matched by name.
      if(this.d.getName().equals(d.getName())) {
        dismissAllDialogs();

        // same doc!
        if(selectedQuotationPos != qPos) {
          // When qPos already equals selectedQuotationPos, only the dialogs are dismissed and
          // nothing is shown again.
          selectedQuotationPos = Util.getQuotationPos(q, d);
          // select the quotation in the live view
          showQuotation(qPos, false, showDetails, true);
        }
      } else { // request to switch to a new doc...
        confirmSwitchDocument(d, qPos);
      }
    } else {
      // Fallback when q was not found through d: if q's parent-document name is the current
      // document, q is searched for in this.d instead.
      if(this.d.getName().equals(q.getParentDocument()) && Util.getQuotationPos(q, this.d) > -1) {
        dismissAllDialogs();
        selectedQuotationPos = qPos = Util.getQuotationPos(q, this.d);

        dismissAllDialogs();
        showQuotation(qPos, false, showDetails, true);
      } else if(d != null) {
        // Here qPos is -1, so the target viewer receives atlas_quotation_pos -1, the same as
        // opening it with no quotation.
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
    // With no selection, selectedQUuid is null and equals returns false.
    return q.getUuid().equals(selectedQUuid);
  }

  @Override
  public void onEditQuotationComment(Quotation q) {
    FragmentHelper.showEditText(this, getSupportFragmentManager(), null, this, q.getComment(), DialogEditText.TYPE_CHANGE_COMMENT, q, false);
  }

  @Override
  public void onEditQuotationName(Quotation q) {
    FragmentHelper.showEditText(this, getSupportFragmentManager(), null, this, q.getName(), DialogEditText.TYPE_CHANGE_Q_NAME, q, false);
  }

  @Override
  public void onShowQInDocFromQDetails(Doc d, int pos) {

  }

//endregion

  /*-------------------------
      Text Listener
  -------------------------*/

  //region Text Edited Listener
  @Override
  public void onTextUpdated(int type, String newText, Commentable toChange) {
    // Only comment edits pop the edit_txt_fragment back-stack entry here. Empty code or document
    // names are rejected with a toast, and the dialog reopens with the current name.
    switch (type) {
      case DialogEditText.TYPE_CHANGE_COMMENT:
        DBUtil.updateComment(this, toChange, this, newText, refreshView);
        getSupportFragmentManager().popBackStack("edit_txt_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        break;
      case DialogEditText.TYPE_CHANGE_Q_NAME:
        DBUtil.renameQuotation(this, this, (Quotation) toChange, newText, refreshView);
        break;
      case DialogEditText.TYPE_CHANGE_C_NAME:
        if(newText != null && newText.length() > 0) {
          DBUtil.renameCode(this, this, (Code) toChange, newText, refreshView);
        } else {
          Toast.makeText(this, "Please enter a name", Toast.LENGTH_LONG).show();
          FragmentHelper.showEditText(this, getSupportFragmentManager(), null, this, ((Code) toChange).getName(), DialogEditText.TYPE_CHANGE_C_NAME, toChange, false);
        }
        break;
      case DialogEditText.TYPE_CHANGE_D_NAME:
        if(newText != null && newText.length() > 0) {
          DBUtil.renameDoc(this, this, (Doc) toChange, newText, projectFolder, refreshView);
        } else {
          Toast.makeText(this, "Please enter a name", Toast.LENGTH_LONG).show();
          // The dialog reopens for the field d, not for toChange.
          FragmentHelper.showEditText(this, getSupportFragmentManager(), null, this, d.getName(), DialogEditText.TYPE_CHANGE_D_NAME, d, false);
        }
    }
  }

  @Override
  public void onCancelEditText() {
    // Removes the edit-text entry and everything above it from the back stack.
    getSupportFragmentManager().popBackStack("edit_txt_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
  }

//endregion

  /*-------------------------
      Color Picker
  -------------------------*/

  //region  Color Picker Listener
  @Override
  public void onColorPicked(int color, Code c) {
    DBUtil.changeCodeColor(this, this, c, color, refreshView);
  }


//endregion

  /*-------------------------
      Code Details Listener
  -------------------------*/

  //region code details listener

  @Override
  public void onDeleteDocFromDetails(Doc d) {

  }

  @Override
  public void onOpenDocFromDocDetails(Doc d) {

  }

  @Override
  public void onMapClicked(Locatable l) {
    // This activity is passed as the DocLocationListener, so a location picked on the map arrives
    // in onUpdateLocation.
    FragmentHelper.showMapDialog(this, getSupportFragmentManager(), l, this, null);
  }

  @Override
  public void onDeleteQuotationFromDetails(Quotation q, Doc d) {
    confirmDeleteQuotation(q);
  }

  @Override
  public void onShowNextQ(Quotation current, Doc d) {
    // Finds current by id and shows the next quotation, wrapping around. With 4 quotations, index
    // 3 goes to 0 and index 1 goes to 2. If current is not found, nothing is shown.
    ArrayList<Quotation> qs = d.getQuotations();

    if(qs != null) {
      for(int i = 0; i < qs.size(); i++) {
        if(current.getId() == qs.get(i).getId()) {
          if(qs.size() > i + 1) showQuotation(i + 1, false, true, true);
          else showQuotation(0, false, true, true);
          return;
        }
      }
    }
  }

  @Override
  public void onShowPrevQ(Quotation current, Doc d) {
    // Same search, stepping back: index 0 of 4 goes to 3, and index 2 goes to 1.
    ArrayList<Quotation> qs = d.getQuotations();

    if(qs != null) {
      for(int i = 0; i < qs.size(); i++) {
        if(current.getId() == qs.get(i).getId()) {
          if(i > 0) showQuotation(i - 1, false, true, true);
          else showQuotation(qs.size() - 1, false, true, true);
          return;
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


//endregion

  /*-------------------------
      Generic Methods
  --------------------------*/
  //region Generic Methods

  @Override
  public void logDebug(String msg) {
    // All debug output from this activity uses the atlas.ti tag.
    Log.d("atlas.ti", msg);
  }

  @Override
  public void onShowCodePopup(View v, Code c, boolean fromQDetails) {
    // fromLinkCodeDialog is always false here, so the in-document menu is shown whatever
    // fromQDetails says.
    showCodePopup(v, c, false);

  }

//endregion

  /*-------------------------
      Edit codes for quotation
  -------------------------*/

  //region Edit codes for quotations
  @Override
  public void onShowEditCodes(Quotation q) {
    if(p != null) {
      // Offers every code in p. The swapped set is saved through DBUtil and reported back in
      // codesSwapped. Long-pressing a code opens the linking-dialog popup.
      FragmentHelper.showAddCodeToQuotationDialog(this, getSupportFragmentManager(), q, p.getCodes(), new DialogEditCodes.EditCodesDialogListener() {
        @Override
        public void onSwapCodes(ArrayList<Code> codes, Quotation q) {
          DBUtil.swapCodesForQuotation(ImageViewerActivity.this, ImageViewerActivity.this, q, codes, refreshView);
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

//endregion

  /*-------------------------
      Db Callback
  -------------------------*/

  //region DB Callback
  @Override
  public void onQuotationAdded(Quotation q) {
    // The new quotation is saved against the current d. quotationAdded then receives the updated
    // document.
    DBUtil.addQuotationToDoc(this, this, d, q, refreshView);
  }

  @Override
  public void onQuotationPosEdited(Quotation q) {
    DBUtil.editQuotationPos(this, this, q, refreshView);
  }

  @Override
  public void onShowQuotationDetails(Quotation q, boolean addToBackStack) {
    int pos = Util.getQuotationPos(q, d);
    // Always passes true for addToBackStack, whatever the caller gave.
    showQuotation(pos, true, true, true);
  }

  @Override
  public void onShowMultipleQuotationSelectedPopup(ArrayList<Quotation> qs, ArrayList<Integer> positions) {
    // The multiple-selection popup is drawn by the live fragment itself.
    imgLiveFragment.showMultipleQsPopup(qs, positions);
  }

  @Override
  public void docAddedtoProject(Doc d, Project p, boolean isNewProject) {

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
  public void allProjectsLoaded(ArrayList<Project> ps) {

  }

  @Override
  public void documentDeleted(Doc d) {

  }

  @Override
  public void documentRenamed(Doc d, String oldName) {
    DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
    // The info fragment shows the new name only if it is attached. The result is still marked so
    // the caller can reload.
    if(f != null && f.isAdded()) f.setName(d);
    setResult(Util.RESULT_UPDATE);
  }

  @Override
  public void commentEdited(Commentable c) {
    if(c instanceof Doc) {
      // A document's comment is also copied onto d, so the copy this activity holds matches.
      d.setComment(c.getComment());
      DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
      if(f != null && f.isAdded()) f.setComment(c);
    } else if(c instanceof Quotation) {
      QuotationsDetailsFragment f = (QuotationsDetailsFragment) getSupportFragmentManager().findFragmentByTag("quotation_details_fragment");
      if(f != null && f.isAdded()) f.updateComment(c.getComment());
    } else if(c instanceof Code) {
      CodeDetailsFragment f = (CodeDetailsFragment) getSupportFragmentManager().findFragmentByTag("code_details_fragment");
      if(f != null && f.isAdded()) f.updateComment(c.getComment());
    }
    // Set for every kind, so whichever activity started this one receives Util.RESULT_UPDATE when
    // it finishes.
    setResult(Util.RESULT_UPDATE);
  }

  @Override
  public void projectUpdated(Project p) {

  }

  @Override
  public void quotationAdded(Doc d, Quotation q) {
    // d is replaced before the position lookup, so the new quotation's index comes from the
    // updated list.
    this.d = d;
    imgLiveFragment.selectQuotation(Util.getQuotationPos(q, d), true);


    DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");

    if(f != null && f.isAdded()) {
      f.notifyQuotationAdded(d);
    }
    setResult(Util.RESULT_UPDATE);
  }

  @Override
  public void quotationRenamed(Quotation q) {
    QuotationsDetailsFragment f = (QuotationsDetailsFragment) getSupportFragmentManager().findFragmentByTag("quotation_details_fragment");

    // Checked only for null here, unlike the other callbacks, which also check isAdded.
    if(f != null) f.updateName(q.getName());

    DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");

    if(f2 != null && f2.isAdded()) {
      f2.notifyQuotationChanged(d);
    }
    setResult(Util.RESULT_UPDATE);
  }

  @Override
  public void codeAdded(Code c, Quotation q, boolean newlyCreated) {

    QuotationsDetailsFragment qdf = (QuotationsDetailsFragment) getSupportFragmentManager().findFragmentByTag("quotation_details_fragment");
    if(qdf != null && qdf.isAdded()) qdf.notifyUpdate();

    DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
    if(f2 != null && f2.isAdded()) {
      f2.notifyQuotationChanged(d);
    }
    setResult(Util.RESULT_UPDATE);
  }

  @Override
  public void codesSwapped(Quotation q, boolean newlyCreated) {
    QuotationsDetailsFragment qdf = (QuotationsDetailsFragment) getSupportFragmentManager().findFragmentByTag("quotation_details_fragment");
    if(qdf != null && qdf.isAdded()) qdf.notifyUpdate();

    DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
    if(f2 != null && f2.isAdded()) {
      f2.notifyQuotationChanged(d);
    }
    // For a newly created link, p's copy of the quotation receives the same codes through
    // updateProject.
    if(newlyCreated) updateProject(q.getCodes(), q);
    setResult(Util.RESULT_UPDATE);
  }

  @Override
  public void codesImported(Project p, ArrayList<Code> newCodes) {

  }

  @Override
  public void codeRenamed(Code c) {
    CodeDetailsFragment cdf = (CodeDetailsFragment) getSupportFragmentManager().findFragmentByTag("code_details_fragment");
    if(cdf != null && cdf.isAdded()) cdf.updateName(c.getName());

    QuotationsDetailsFragment qdf = (QuotationsDetailsFragment) getSupportFragmentManager().findFragmentByTag("quotation_details_fragment");
    if(qdf != null && qdf.isAdded()) qdf.notifyUpdate();

    DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
    if(f2 != null && f2.isAdded()) {
      f2.notifyCodeChanged();
    }
    DialogEditCodes ecd = (DialogEditCodes) getSupportFragmentManager().findFragmentByTag("add_code_dialog");
    // The code-editing dialog is refreshed too, so it shows the new name.
    if(ecd != null && ecd.isAdded()) ecd.notifyChange();
    setResult(Util.RESULT_UPDATE);
  }

  @Override
  public void allCodesLoaded(ArrayList<Code> cs) {

  }

  @Override
  public void docLocationEdited(Doc result) {
    // The returned document replaces d, so later location edits start from the saved values.
    d = result;
    DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
    if(f != null && f.isAdded()) f.updateLocation(d);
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
    QuotationsDetailsFragment qdf = (QuotationsDetailsFragment) getSupportFragmentManager().findFragmentByTag("quotation_details_fragment");
    if(qdf != null && qdf.isAdded()) qdf.notifyUpdate();

    CodeDetailsFragment cdf = (CodeDetailsFragment) getSupportFragmentManager().findFragmentByTag("code_details_fragment");
    if(cdf != null && cdf.isAdded()) cdf.notifyQuotationChanged();

    DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
    if(f2 != null && f2.isAdded()) {
      f2.notifyQuotationChanged(d);
    }
    DialogEditCodes ecd = (DialogEditCodes) getSupportFragmentManager().findFragmentByTag("add_code_dialog");
    if(ecd != null && ecd.isAdded()) ecd.notifyChange();
    setResult(Util.RESULT_UPDATE);
  }

  @Override
  public void quotationPosEdited(Quotation q) {
    setResult(Util.RESULT_UPDATE);
    // Set before the info fragment is notified, so the flag is already on the quotation when the
    // list refreshes.
    q.requestThumbUpdate = true;
    DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
    if(f2 != null && f2.isAdded()) {
      f2.notifyQuotationChanged(d);
    }
  }

  @Override
  public void quotationDeleted(Quotation q, Doc d) {
    // The updated document replaces d first. Then dialogs are closed, the live selection is
    // cleared and the live view and info list get the new document, so no stale position points at
    // the removed quotation.
    this.d = d;
    dismissAllDialogs();
    imgLiveFragment.selectQuotation(-1, true);
    imgLiveFragment.quotationDeleted(d);
    DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
    if(f != null && f.isAdded()) {
      f.notifyQuotationDeleted(d);
    }
    setResult(Util.RESULT_UPDATE);
  }

  @Override
  public void codeDeleted(Code c) {

  }

//endregion


  @Override
  public void onUpdateLocation(LatLng newLoc) {
    // Called with the location picked in the map dialog. docLocationEdited handles the saved
    // result.
    DBUtil.updateDocLocation(this, d, this, newLoc, refreshView);
  }
}
