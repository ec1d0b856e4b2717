/*
 * Hosts an ImageLiveView that shows a document's image with its quotations. The view is given the
 * quotations, the listener, the image path and a quotation to select first. After re-creation it
 * also gets the zoom scale and image centre it had before. The selected index, scale and centre
 * are saved from the view and read back when the view is rebuilt. The view is recycled on pause
 * only when the activity is changing configuration or finishing. A popup lets the user pick one of
 * several quotations. Most public setters forward straight to the view, and the fullscreen icon
 * state can be requested before the view exists.
 */
package com.seldavik.atlastimobile.fragments;

import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.views.ImageLiveView;

import java.util.ArrayList;

public class ImageLiveFragment extends Fragment{
    public static final String FRAGMENT_TAG = "image_live_view_tag";

    Doc d;
    ImageLiveView.ImageLiveViewListener listener;
    ImageLiveView lv;
    /**
     * Index of the quotation to select; -1 means none. It is handed to the view in onCreateView
     * and then reset to -1.
     */
    int selectedQuotation = -1;
    int initialSelectedQ = -1;
    String imgPath;
    View popupAnchor;
    ImageButton toggleFullscreenButton;
    /**
     * Records a fullscreen request made before the button existed.
     */
    boolean setFullscreenButtonAfterViewCreated = false;

    public static ImageLiveFragment newInstance(Doc d, int selectedQuotation,
                                    ImageLiveView.ImageLiveViewListener listener, String imgPath){
        ImageLiveFragment f = new ImageLiveFragment();
        f.d = d;
        f.selectedQuotation = selectedQuotation;
        f.initialSelectedQ = selectedQuotation;
        f.listener = listener;
        f.imgPath = imgPath;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defaults used without saved state; a scale of 1 means not zoomed.
        float lastScale = 1;
        float lastImgCenterX = 0;
        float lastImgCenterY = 0;
        View v = inflater.inflate(R.layout.fragment_doc_image_live, container, false);

        popupAnchor = v.findViewById(R.id.popupMenuAnchor);

        lv = (ImageLiveView) v.findViewById(R.id.LiveView);
        if (savedInstanceState != null) {
            d = (Doc)savedInstanceState.getParcelable("atlas_document");
            // A selection already requested (non-negative) takes priority over the saved one. For
            // example, selectQuotation(3) called before the view exists keeps 3.
            if (selectedQuotation < 0){
                selectedQuotation = savedInstanceState.getInt("selectedQuotation");
            }
            imgPath = savedInstanceState.getString("imgPath");
            lastScale = savedInstanceState.getFloat("lastScale");
            lastImgCenterX = savedInstanceState.getFloat("last_img_center_x");
            lastImgCenterY = savedInstanceState.getFloat("last_img_center_y");
            // The listener can only come from the activity after re-creation; otherwise the
            // activity is finished.
            if (getActivity() instanceof ImageLiveView.ImageLiveViewListener){
                listener = (ImageLiveView.ImageLiveViewListener) getActivity();
            }
            else{
                getActivity().finish();
            }
        }
        // Requires a non-null document, either from newInstance or from the saved Bundle.
        lv.setQs(d.getQuotations());
        lv.setLiveViewListener(listener);
        lv.initalSelectedQ = selectedQuotation;
        lv.setImgPath(imgPath);
        // Saved zoom and centre are applied only when the image was zoomed in. For example, a
        // scale of 2.5 with centre (400, 300) is restored, while a scale of 1 leaves the view's
        // default.
        if (lastScale > 1) {
            lv.configProofLastScale = lastScale;
            lv.lastCenterImgPointF = new PointF(lastImgCenterX, lastImgCenterY);
        }
        // From here on, the view holds the current selection, and onSaveInstanceState reads it
        // from the view.
        selectedQuotation = -1;

        // fullscreen
        toggleFullscreenButton = (ImageButton)v.findViewById(R.id.toggleFullscreen);
        toggleFullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.toggleLiveViewFullscreen();
            }
        });
        // Applies a fullscreen state requested before the button was created.
        if (setFullscreenButtonAfterViewCreated){
            setFullScreenButtonState(true);
            setFullscreenButtonAfterViewCreated = false;
        }


        return v;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("atlas_document",d);
        outState.putString("imgPath", imgPath);
        // With a view, its live selection, scale and centre are saved; without one, only the
        // pending selection is saved.
        if (lv != null) {
            outState.putInt("selectedQuotation", lv.getCurrentlySelectedQIndec());
            outState.putFloat("lastScale", lv.lastScale);
            outState.putFloat("last_img_center_x", lv.centerImgPointF.x);
            outState.putFloat("last_img_center_y", lv.centerImgPointF.y);
        }
        else
            outState.putInt("selectedQuotation", selectedQuotation);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (lv != null){
            // Only a configuration change or finishing recycles the view, so an ordinary pause
            // keeps its resources for onResume.
            if (getActivity().isChangingConfigurations() || getActivity().isFinishing()) {
                lv.recycleLV();
            }
        }
    }

    /**********************************************************************************************/
     /* POPUP */
    /**********************************************************************************************/

    public void showMultipleQsPopup(ArrayList<Quotation> qs, final ArrayList<Integer> positions){
        PopupMenu popup = new PopupMenu(getActivity(), popupAnchor);

        // Menu item id i indexes both qs and positions; positions gives the index to select in the
        // view. For example, with positions [4, 7], tapping item 1 selects quotation 7.
        for (int i = 0;i< qs.size(); i++){
            String name = qs.get(i).getName();
            if (name != null && !"".equals(name)){
                popup.getMenu().add(0, i, i, name)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (lv != null){
                                    lv.setCurrentQIndex(positions.get(item.getItemId()), true, false);
                                }
                                else{
                                    Toast.makeText(getActivity(),
                                            "An unknown error occured, please try again.",Toast.LENGTH_SHORT).show();
                                }
                                return false;
                            }
                        });
            }
            else{
                // A quotation without a name is labelled by its corners as startX/startY -
                // endX/endY.
                popup.getMenu().add(0, i, i, qs.get(i).getStartX() + "/" + qs.get(i).getStartY()
                        + " - " + qs.get(i).getEndX() + "/" + qs.get(i).getEndY())
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (lv != null){
                                    lv.setCurrentQIndex(positions.get(item.getItemId()), true, false);
                                }
                                else{
                                    Toast.makeText(getActivity(),
                                            "An unknown error occured, please try again.",Toast.LENGTH_SHORT).show();
                                }
                                return false;
                            }
                        });
            }
        }
        popup.show();
    }

    public void selectQuotation(int i, boolean selectionMode){
        // Stored even without a view, so onCreateView can pass it on later.
        selectedQuotation = i;
        if (lv != null)
            lv.setCurrentQIndex(i, selectionMode, true);
    }

    public void quotationDeleted(Doc d){
        if (lv != null){
            // The view receives the document's current quotations before its list is refreshed.
            lv.swapQs(d.getQuotations());
            lv.updateQList();
        }
    }

    public void updateQList(){
        if (lv != null){
            lv.updateQList();
        }
    }

    public void toggleShowQuotations(){
        if (lv != null){
            lv.toggleShowQuotations();
        }
    }

    public boolean isShowQuotations(){
        if (lv != null){
            return lv.isShowQuotations();
        }
        // Reports true while no view exists.
        return true;
    }

    public Doc getDoc() {
        return d;
    }

    public void setDoc(Doc d) {
        this.d = d;
        // Unlike the guarded methods, this and the following setters need the view to exist
        // already.
        lv.setQs(d.getQuotations());
    }

    public int getSelectedQuotation() {
        return selectedQuotation;
    }

    public void setSelectedQuotation(int selectedQuotation) {
        this.selectedQuotation = selectedQuotation;
        lv.setSelectedQuotation(selectedQuotation);
    }

    public void setSelectedCode(String codeName){
        lv.setSelectedCode(codeName);
    }

    public ImageLiveView.ImageLiveViewListener getListener() {
        return listener;
    }

    public void setListener(ImageLiveView.ImageLiveViewListener listener) {
        this.listener = listener;
        lv.setLiveViewListener(listener);
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
        lv.setImgPath(imgPath);
    }

    public void setFullScreenButtonState(boolean isFullscreen){
        if (toggleFullscreenButton != null){
            // The icon shows the return-from-fullscreen image while fullscreen is active, and the
            // enter-fullscreen image otherwise.
            if (isFullscreen){
                toggleFullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.av_return_from_full_screen_bright));
            }
            else {
                toggleFullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.av_full_screen_bright));
            }
        }
        else{
            // Before the view exists, the requested state is remembered; a fullscreen state is
            // applied in onCreateView.
            setFullscreenButtonAfterViewCreated = isFullscreen;
        }
    }

}
